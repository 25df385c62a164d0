/*
 * Sends this device's push registration to the app server as an XML body and records success in
 * Storage. The public static fields are shared mutable values that other classes assign, for
 * example Main. sendRegistrationInfo reads all its inputs from Storage, and its local userid and
 * deviceid hide the statics of the same name.
 */
package org.jalvarex.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.renvovia.plugins.registerpush.PushRegistrationResponseParser;

import org.jalvarex.util.HTTPUtil;
import org.jalvarex.util.Storage;

public class GCMUtil {
	
	   public static final String APP_SERVER_URL = "https://notify.example/Notification.asmx/registerdevice";
	   public static final String GOOGLE_PROJECT_ID="YOUR_GOOGLE_PROJECT_ID";
	   public static final String MESSAGE_KEY = "message";
	   public static String imei = "";
	   public static String imsi = "";
	   public static String userid = "";
	   public static String appid = "";
	   public static String msisdn = "";
	   public static String deviceid = "";
	   public static String applictionName = "DemoApp";
	   
	   public boolean sendRegistrationInfo(Context context) {
			boolean res = false;
			try{
				Storage store = new Storage(context);
				
				String userid = store.getUserName();
				String pushkey = store.getPushRegistrationId();
				String deviceid =store.getDeviceId();
				String applicationid =store.getAppId();
				// If any of the four values is missing, it returns false without making a network
				// call.
				if(TextUtils.isEmpty(userid) || TextUtils.isEmpty(pushkey) || TextUtils.isEmpty(deviceid) ||TextUtils.isEmpty(applicationid))
					return res;
				
				// Each value is HTML-encoded so that characters such as < or & cannot break the
				// XML structure.
				String registrationXml = "<gbz><device><userid>"+TextUtils.htmlEncode(userid)+"</userid><pushkey>"+TextUtils.htmlEncode(pushkey)+"</pushkey><deviceid>"+TextUtils.htmlEncode(deviceid)+"</deviceid><applicationid>"+TextUtils.htmlEncode(applicationid)+"</applicationid></device></gbz>";
				
				String response = HTTPUtil.getHTTPUtil().postInBody(APP_SERVER_URL, registrationXml, null);
				System.out.println("API Response: "+ response);
				// Only a response the parser accepts marks the device as registered; otherwise the
				// stored flag stays as it was.
				res = PushRegistrationResponseParser.isPostSuccess(response);
				if(res)
					store.setRegisteredForPush(true);
				
			}catch(Exception ex){}
			
			// Any exception, including one from the network, ends here with false and leaves the
			// registered flag unchanged.
			return res;

		}




}
