/*
 * Prints text on a Bluetooth printer the user picks. execute builds the document from the first
 * argument and, when six arguments are given, wraps it in header and footer text and the current
 * time. It stores the result in the static doc and opens DeviceListActivity. The outcome comes
 * back through static flags: onResume runs when the app's activity is shown again and answers the
 * saved callbackContext once printFinished is set.
 */
package com.renvovia.plugins.bluetoothprint;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class BTPlugin extends CordovaPlugin
{
	/**
	 * Kept from the last execute call so onResume can answer it; a newer print request replaces
	 * it.
	 */
	public CallbackContext callbackContext;
	/**
	 * Static and public, so the finished document outlives this call and DeviceListActivity can
	 * reach it.
	 */
	public static String doc = "";

	/**
	 * Set by DeviceListActivity when an attempt ends; read and cleared in onResume.
	 */
	public static Boolean printSucceeded = false;
	public static Boolean printFinished = false;
	public static Boolean print_1st = false;

	public static boolean check = false;

	private static final int REQUEST_LIST_DEVICE = 1;

	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext)
	{
		try
		{
			this.callbackContext = callbackContext;

			if (action.equals("print"))
			{
				String md = args.getString(0);

				if (md != null && md.length() > 0) 
				{
					doc = md;
				}
				else 
				{
					this.callbackContext.error("Invalid Input");
					return true;
				}

				// Exactly six arguments are document, header mode, footer mode, time pattern,
				// header text and footer text; any other count prints the document alone.
				if (args.length() == 6) {

					String hdr = args.getString(1);
					String ftr = args.getString(2);

					String timeformat = args.getString(3);
					String textHdr = args.getString(4);
					String textFtr = args.getString(5);

					if (hdr == null) hdr = "";
					if (ftr == null) ftr = "";

					if (timeformat == null || timeformat.equals("")) 
					{
						timeformat = "";
					} else {
						try {
							// The pattern formats the current time, and the result is wrapped as
							// newline, time, two newlines; an invalid pattern throws and leaves no
							// time.
							timeformat = new SimpleDateFormat(timeformat).format(new Date());
							timeformat = "\n" + timeformat + "\n\n";
						} catch (Exception e) {
							timeformat = "";
						}
					}
					
					if (textHdr == null) textHdr = "";
					if (textFtr == null) textFtr = "";

					// Header and footer modes accept only Text and Date Time or Text; any other
					// value leaves that end untouched.
					if (hdr.equals("Text and Date Time"))
					{
						doc = textHdr + timeformat + doc;
					}
					else if (hdr.equals("Text"))
					{
						doc = textHdr +  doc;
					}

					if (ftr.equals("Text and Date Time"))
					{
						doc += "\n\n" + textFtr + timeformat;
					}
					else if (ftr.equals("Text"))
					{
						doc += "\n\n" + textFtr;
					}
				}

				doc += "\n\n";
				
				print_1st = false;
				
				Context context = cordova.getActivity().getApplicationContext();
					
				Intent connectIntent = new Intent(context, DeviceListActivity.class);
				
				this.cordova.getActivity().startActivityForResult(connectIntent,
						REQUEST_LIST_DEVICE);
			}
			else {
				this.callbackContext.error("Invalid Action");
				return true;
			}

		}
		catch (Exception e)
		{
			this.callbackContext.error(e.getMessage());
			return false;
		}

		return true;
	}
	
	@Override
    public void onResume(boolean multitasking) 
	{
		super.onResume(multitasking);
		
		// Without printFinished, a resume after an unrelated pause sends nothing. printSucceeded
		// is cleared only on success, because a failure already leaves it false.
		if (printFinished)
		{
			printFinished = false;
			
			if (printSucceeded)
			{
				printSucceeded = false;
				callbackContext.success("ok");
			}
			else 
			{
				callbackContext.error("error");
			}
		}
	}
}
