/*
 * Cordova plugin through which the web layer saves or reads two user values, MSISDN and user name,
 * using Storage. The action and the key are matched case-insensitively. For "save", the key and
 * value come from the first two arguments; for "get", only the key is read. Each call builds its
 * own Storage on the activity, so nothing is held between calls.
 */
package com.renvovia.plugins.storage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.jalvarex.util.Storage;

public class StoragePlugin extends CordovaPlugin{
	
	public final String ACTION_SAVE = "save";
	public final String ACTION_GET = "get";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		if(action.equalsIgnoreCase(ACTION_SAVE)){
			try{
				String key = args.getString(0);
				String value = args.getString(1);
				
				Storage store = new Storage(cordova.getActivity());
				if(key.equalsIgnoreCase("MSISDN")){
					// An empty value is not stored but is still answered with OK, so the caller
					// cannot tell it was skipped.
					if(value != null && value.length() > 0)
						store.setUserMSISDN(value);
					callbackContext.sendPluginResult(new PluginResult(Status.OK));
				}
				else if(key.equalsIgnoreCase("USERNAME")){
					if(value != null && value.length() > 0)
						store.setUserName(value);
					callbackContext.sendPluginResult(new PluginResult(Status.OK));
				}
			}catch(Exception ex){
				ex.printStackTrace();
				// Any failure, such as a missing argument or a Storage error, is answered with
				// ERROR, so the action counts as handled.
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR));
			}
		}
		else if(action.equalsIgnoreCase(ACTION_GET)){
			try{
				String key = args.getString(0);
				
				Storage store = new Storage(cordova.getActivity());
				if(key.equalsIgnoreCase("MSISDN")){
					callbackContext.sendPluginResult(new PluginResult(Status.OK,store.getUserMSISDN()));
				}
				else if(key.equalsIgnoreCase("USERNAME")){
					callbackContext.sendPluginResult(new PluginResult(Status.OK,store.getUserName()));
				}
			}catch(Exception ex){
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR));
			}
		}
		
		// An unknown action or key got no answer, and Cordova answers it as an invalid action.
		return callbackContext.isFinished();
	}
}
