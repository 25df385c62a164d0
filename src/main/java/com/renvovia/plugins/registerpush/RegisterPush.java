/*
 * Cordova plugin that makes sure the device has a GCM registration, whatever action or arguments
 * it is called with. With no stored id and no registered flag, it fetches an id on a background
 * thread, stores it and sends it on through GCMUtil. With a stored id but no flag, it only resends
 * the registration info. The JavaScript callback gets OK in every case.
 */
package com.renvovia.plugins.registerpush;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.jalvarex.gcm.GCMUtil;
import org.jalvarex.util.Storage;

public class RegisterPush extends CordovaPlugin {
	     
	public GoogleCloudMessaging gcm;
	public String regId;
	public Context context ;
	

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		
		try {
			
			 context = cordova.getActivity();
			 
			 gcm = GoogleCloudMessaging.getInstance(cordova.getActivity());
			 
			 Storage storage = new Storage(context);
			 regId = storage.getPushRegistrationId();
			 
			 // Empty id and flag set, or id present and flag set: nothing is done.
			 if (TextUtils.isEmpty(regId)) {
				 if (!storage.isRegisteredForPush())
					 registerInBackground();
				} else {
					if (!storage.isRegisteredForPush()) {
						GCMUtil gcmUtil = new GCMUtil();
						gcmUtil.sendRegistrationInfo(context);
					}
				}
			 
			
			 
		} catch (Exception e) {
		}
	


		// Sent before the background registration finishes, so the caller learns nothing of its
		// outcome.
		callbackContext.sendPluginResult(new PluginResult(
				PluginResult.Status.OK));
		return true;
	}

	private void  registerInBackground() {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					// This blocking network call is why registration runs in doInBackground rather
					// than on the UI thread.
					regId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = regId;
					// The new id is put in GCMUtil.deviceid and Storage before
					// sendRegistrationInfo is called.
					GCMUtil.deviceid=regId;
					Storage storage = new Storage(context);
					storage.setPushRegistrationId(regId);
					
					GCMUtil gcmUtil = new GCMUtil();
					gcmUtil.sendRegistrationInfo(context);

				} catch (IOException ex) {
					// On failure nothing is stored and onPostExecute ignores the message, so a
					// later execute call with no stored id tries again.
					msg = "Error :" + ex.getMessage();
				}

				return msg;

			}

			@Override
			protected void onPostExecute(String msg) {

			}
		}.execute(null, null, null);
	}

	

}
