/*
 * Startup activity for the Cordova app. On create it gathers a device identifier, which is the
 * IMEI or, failing that, the Wi-Fi MAC address, along with the IMSI and an app id taken from the
 * package name. It copies these into GCMUtil's statics and into Storage, then loads the local
 * start page. registerGCM returns the GCM registration id cached in private preferences named
 * after this class. When none is cached it starts a background registration, which later saves the
 * id to those preferences and to GCMUtil.deviceid.
 */
package org.jalvarex.gobizmo.AP0000001204;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.cordova.DroidGap;
import org.jalvarex.gcm.GCMUtil;
import org.jalvarex.util.Storage;

public class Main extends DroidGap {
	/**
	 * Written by the background registration thread as well as by registerGCM.
	 */
	String regId;///gcm regisrtration id
	GoogleCloudMessaging gcm;
	Context context;
	
	public static final String REG_ID = "regId";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
	    super.onCreate(savedInstanceState);

	    // registerGCM and the background task use this context, so onCreate must run before them.
	    context =getBaseContext();
	    String imei = "";
		String imsi = "";
		String appid = "";
	    
	    try{
       	TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
               imei = tManager.getDeviceId();
               // A null IMEI becomes empty so that the MAC fallback below applies; a null IMSI
               // becomes "n/a" instead.
               if(imei==null)
               {
               	imei="";
               }
               
               
               imsi = tManager.getSubscriberId();
               if(imsi==null)
               {
               	imsi="n/a";
               }
		}
	    catch (Exception ex)
	    {}
	    
       try{
           // Runs only when no IMEI was found; if this lookup also fails, the device id is stored
           // as an empty string.
           if(imei.length()<1)
           {
           	WifiManager wimanager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
           	String macAddress = wimanager.getConnectionInfo().getMacAddress();

           	imei=macAddress;
           	
           }
 }
       catch(Exception ex) {}
       
	try {
		    // app id is the last segment of the package name
		    String pkgName=context.getPackageName();
        	int loc = pkgName.indexOf(".");
        	// Removes everything up to each dot, so "org.jalvarex.gobizmo.AP0000001204" becomes
        	// "AP0000001204"; a name without dots is kept whole.
        	while(loc>=0)
        	{
        		pkgName=pkgName.substring(loc+1);
        		loc = pkgName.indexOf(".");
        	}
        	
        	appid = pkgName;
	    } 
	    catch (Exception e) 
	    {
	    }				
		
		
		GCMUtil.appid = appid;
		GCMUtil.imei = imei;
		GCMUtil.imsi = imsi;
		Storage store = new Storage(this);
		store.setAppId(appid);
		String appName = getResources().getString(R.string.app_name);
		store.setAppName(appName);
		store.setDeviceId(imei);
		// Spaces become underscores for the folder name, so "Demo App" gives "Demo_App".
		appName = appName.replaceAll(" ", "_");
		store.setAppFolderName(appName);
		
	    super.loadUrl("file:///android_asset/www/index.html",0);
	    
	}
	
	
	public String registerGCM() {
		gcm = GoogleCloudMessaging.getInstance(this);
		regId = getRegistrationId(context);
		// On first use this returns an empty id while registration is still running; the id is
		// only available on a later call.
		if (TextUtils.isEmpty(regId)) {
			registerInBackground();
		}
		return regId;
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(
				Main.class.getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString(REG_ID, "");
		if (registrationId.isEmpty()) {
			registrationId = "";
		}
		return registrationId;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// A blocking network call, which is why it runs inside an AsyncTask.
					regId = gcm.register(GCMUtil.GOOGLE_PROJECT_ID);
					msg = regId;
					GCMUtil.deviceid = regId;
					// Persist the regID - no need to register again.
					storeRegistrationId(context, regId);
				} catch (IOException ex) {
					// On failure regId keeps its earlier value, and nothing is saved to
					// preferences.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);

	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getSharedPreferences(
				Main.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REG_ID, regId);
		// commit writes synchronously, which is acceptable here because this runs on the
		// background thread.
		editor.commit();
	}

}
