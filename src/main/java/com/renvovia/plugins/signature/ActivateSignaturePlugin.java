/*
 * Cordova plugin that opens a signature capture screen and returns its result. It splits the first
 * argument on '^' into four labels and starts the activity for the SIGN intent action with them as
 * extras. When that activity finishes, it answers the stored callback with JSON holding
 * encodedImage and description, or with an error.
 */
package com.renvovia.plugins.signature;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateSignaturePlugin extends CordovaPlugin {

	public static final int REQUEST_CODE = 195543262;
	public CallbackContext callbackContext;
	public String screen;
	public String sanFsoText;
	public String perIdDateText;
	public String locationText;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callback) {
		// Kept in a field because the result only arrives later, in onActivityResult.
		this.callbackContext = callback;

		try {
			// E.g. "Client^SAN 12^ID 3^Depot" fills all four fields. Fewer than four tokens throws
			// at al.get, and then all four become empty strings, even those already set.
			ArrayList<String> al = tokenize(args.getString(0), "^");
			screen = al.get(0);
			sanFsoText = al.get(1);
			perIdDateText = al.get(2);
			locationText = al.get(3);
		} catch (Exception e) {
			screen = "";
			sanFsoText = "";
			perIdDateText = "";
			locationText = "";
		}
		// Parsing runs before this check, so the fields change even for an unknown action, which
		// returns false.
		if (action.equals("Signature")) {
			activateSignature();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any other result, including RESULT_CANCELED from the discard button, is reported as an
		// error.
		if (resultCode == Activity.RESULT_OK) {

			String encodedImage = intent.getStringExtra("ENCODED_SIGN");
			String description = intent.getStringExtra("description");
			JSONObject obj = new JSONObject();

			try {
				obj.put("encodedImage", encodedImage);
				obj.put("description", description);
			} catch (JSONException e) {
				
			}
			callbackContext.success(obj);

		} else {
			callbackContext.error("Unable to capture signature");
		}
	}

	public void activateSignature() {

		Intent intentSign = new Intent("org.jalvarex.plugins.signature.SIGN");
		intentSign.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentSign.putExtra("screen", screen);
		intentSign.putExtra("sanFsoText", sanFsoText);
		intentSign.putExtra("perIdDateText", perIdDateText);
		intentSign.putExtra("locationText", locationText);

		cordova.startActivityForResult(this, intentSign, REQUEST_CODE);

	}

	/**
	 * Tokens before each delimiter are trimmed; the remainder after the last delimiter is not
	 * trimmed and is dropped when empty. E.g. "a ^ b^^c " gives [a, b, "", "c "] and "a^" gives
	 * [a]. Null input is caught and gives an empty list.
	 */
	public static ArrayList<String> tokenize(String input, String delimeter) {

		ArrayList<String> parsed_strings = new ArrayList<String>();

		try {

			int nextIndex = input.indexOf(delimeter);
			while (nextIndex >= 0) {
				String s = input.substring(0, nextIndex);
				parsed_strings.add(s.trim());

				input = input.substring(
						nextIndex + delimeter.length(), input.length());

				nextIndex = input.indexOf(delimeter);
			}
			if (input.length() > 0)
				parsed_strings.add(input);
		} catch (Exception e) {
		}

		return parsed_strings;
	}

}
