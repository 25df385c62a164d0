package com.renvovia.plugins.DeviceIMSIId;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Returns the device's subscriber ID (IMSI) to JavaScript.
 */
public class DeviceIMSIInfo extends CordovaPlugin {

	/**
	 * Reads the subscriber ID through the activity's TelephonyManager and passes it on as
	 * returned.
	 */
	public String DeviceImsiNumber() {
		TelephonyManager tManager = (TelephonyManager) this.cordova.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getSubscriberId();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		// Stays false for another action, so Cordova treats the call as an unknown action.
		boolean flag = false;
		try {
			if (action.equals("imsiNumber")) {

				callbackContext.success(DeviceImsiNumber());
				flag = true;
			} else {
				flag = false;
			}

		} catch (Exception e) {
			// e.g. no phone-state permission: the caller gets the error itself.
			callbackContext.error(e.getMessage());
			flag = true;
		}

		return flag;
	}
}
