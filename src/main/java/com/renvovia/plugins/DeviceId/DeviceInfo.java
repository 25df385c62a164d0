/*
 * Answers the imeiNumber action with the telephony device ID, or with the Wi-Fi MAC address when
 * that ID is null or empty; any other action returns false.
 */
package com.renvovia.plugins.DeviceId;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Returns the device's IMEI to JavaScript, falling back to the Wi-Fi MAC address.
 */
public class DeviceInfo extends CordovaPlugin {

	/**
	 * Kept on the instance, so if reading the device ID throws, the value from an earlier call is
	 * sent.
	 */
	String imei="";
	public String DeviceImeiNumber() {
		TelephonyManager tManager = (TelephonyManager) this.cordova.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		boolean flag = false;
		try {
			if (action.equals("imeiNumber")) {
				try {
					TelephonyManager tManager = (TelephonyManager) this.cordova.getActivity().getSystemService(
							Context.TELEPHONY_SERVICE);

					imei = tManager.getDeviceId();
					
					if (imei == null)
						imei = "";

				} catch (Exception e) {
				}

				try {

					// Errors from either lookup are swallowed, so success is still called,
					// possibly with an empty or null value.
					if (imei.length() < 1) {
						WifiManager wimanager = (WifiManager) this.cordova.getActivity().getSystemService(
								Context.WIFI_SERVICE);

						String macAddress = wimanager.getConnectionInfo().getMacAddress();

						imei = macAddress;
					}

				} catch (Exception e) {
				}

				callbackContext.success(imei);
				flag = true;
			} else {
				flag = false;
			}

		} catch (Exception e) {
		}

		return flag;
	}
}
