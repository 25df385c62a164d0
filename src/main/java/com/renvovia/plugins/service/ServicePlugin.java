/*
 * Cordova plugin that configures and switches the background location service. It reads four JSON
 * objects from args: app ids, service settings, working hours and a weekly calendar. It stores
 * each value in Storage, then starts or stops the alarm that repeatedly launches
 * GoBizMoLocationService. startLocationService reads the GPS interval back from Storage, so
 * settings must be saved before it runs. Any error in the outer block disables the service and
 * stops it. execute returns true in every case.
 */
package com.renvovia.plugins.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvarex.locationservice.GoBizMoLocationService;
import org.jalvarex.service.SchedularReceiver;
import org.jalvarex.util.Storage;

public class ServicePlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cb) {
		// Created outside the try so the catch block can still turn the service off.
		Storage storage = new Storage(cordova.getActivity());
		try {
			System.out.println("Location service plugin called..");

			JSONObject appConfig = args.getJSONObject(0);

			JSONObject locationServiceConfig = args.getJSONObject(1);

			JSONObject inOutTime = args.getJSONObject(2);

			JSONObject weeklyCalender = args.getJSONObject(3);

			// JSONObject.get throws for a missing key and the cast throws for a non-string value;
			// either ends in the outer catch.
			String company_id = (String) appConfig.get("COMPANY_ID");
			storage.setCompanyId(company_id);

			String app_id = (String) appConfig.get("APPLICATION_ID");
			storage.setAppId(app_id);

			String user_id = (String) appConfig.get("USER_ID");
			storage.setUserId(user_id);

			String location_post_url = (String) locationServiceConfig.get("url");
			// An empty url falls back to the built-in endpoint.
			if (location_post_url == null || location_post_url.length() == 0) {
				location_post_url = "http://tracking.example/Handlers/GpsInformation.ashx";
			}
			storage.setLocationPostUrl(location_post_url);

			String temp = (String) locationServiceConfig.get("action");
			temp = temp.trim();
			boolean enableLocationService = false;

			// Any other value means stop: "Start " trims to start, while "restart" stops.
			if (temp.equalsIgnoreCase("start")) {
				enableLocationService = true;
				storage.setEnabledLocationService(true);
				System.out.println("Service start..");
			} else {
				enableLocationService = false;
				storage.setEnabledLocationService(false);
				System.out.println("Service stop..");
			}

			temp = (String) locationServiceConfig.get("interval");
			temp = temp.trim();

			// Default 900000 ms. The configured string is taken as milliseconds as is: "60000" is
			// one minute, while "15m" fails to parse and keeps the default.
			long gpsInterval = 15 * 60 * 1000;// 15 minutes in ms

			/** calculating gps interval */
			try {
				gpsInterval = Integer.parseInt(temp);
			} catch (Exception e) {
			}

			System.out.println("Temp: " + temp);
			System.out.println("Interval: " + gpsInterval);

			storage.setGPSInterval(gpsInterval);

			temp = (String) locationServiceConfig.get("enablelog");
			temp = temp.trim();
			boolean enable_loging = false;

			// Only "true", ignoring case and surrounding spaces, enables logging.
			if (temp.equalsIgnoreCase("true")) {
				enable_loging = true;

			} else {
				enable_loging = false;

			}
			storage.setEnableLoging(enable_loging);

			/** Setting in and out time */

			String day_start = (String) inOutTime.get("IN_TIME");
			// Three-character times get a leading zero, e.g. "930" becomes "0930"; other lengths
			// are stored unchanged.
			if (day_start.length() == 3) {
				day_start = "0" + day_start;
			}
			
			String day_end = (String) inOutTime.get("OUT_TIME");
			if (day_end.length() == 3) {
				day_end = "0" + day_end;
			}
			


			storage.setDayStart(day_start);
			storage.setDayEnd(day_end);

			// Each day has its own try, so a missing or non-string day is skipped without
			// affecting the rest. Days are added Sunday to Saturday as Calendar constants 1 to 7.
			ArrayList<Integer> weekDays = new ArrayList<Integer>();

			try {
				temp = (String) weeklyCalender.get("sunday");
				temp = temp.trim();

				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.SUNDAY);
				}
			} catch (Exception e) {
			}

			try {
				temp = (String) weeklyCalender.get("monday");
				temp = temp.trim();

				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.MONDAY);
				}
			} catch (Exception e) {
			}

			try {
				temp = (String) weeklyCalender.get("tuesday");
				temp = temp.trim();

				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.TUESDAY);
				}
			} catch (Exception e) {
			}

			try {
				temp = (String) weeklyCalender.get("wednesday");
				temp = temp.trim();

				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.WEDNESDAY);
				}
			} catch (Exception e) {
			}
			try {
				temp = (String) weeklyCalender.get("thursday");
				temp = temp.trim();

				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.THURSDAY);
				}
			} catch (Exception e) {
			}
			try {
				temp = (String) weeklyCalender.get("friday");
				temp = temp.trim();
				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.FRIDAY);
				}
			} catch (Exception e) {
			}

			try {
				temp = (String) weeklyCalender.get("saturday");
				temp = temp.trim();

				if (temp.equalsIgnoreCase("true")) {
					weekDays.add(Calendar.SATURDAY);
				}
			} catch (Exception e) {
			}

			// E.g. monday and friday true gives [2, 6].
			storage.setWeeklyCalender(weekDays.toArray(new Integer[weekDays.size()]));

			// Decided only after every setting is stored, because startLocationService reads the
			// interval from Storage.
			if (enableLocationService) {
				// start service
				startLocationService();
			} else {
				//call stop service
				stopLocationService();
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Settings saved before the failure stay stored; only the enabled flag is turned off.
			storage.setEnabledLocationService(false);
			stopLocationService();
		}
		return true;
	}

	/**
	 * Stops any running instance, then arms a wake-up alarm first firing 30 seconds from now and
	 * repeating at the stored GPS interval.
	 */
	public void startLocationService() {

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 30);

		Intent intent = new Intent(cordova.getActivity(), GoBizMoLocationService.class);

		cordova.getActivity().stopService(new Intent(cordova.getActivity(), GoBizMoLocationService.class));

		// setRepeating replaces any alarm already set for an equal PendingIntent, so repeated
		// starts keep a single alarm.
		PendingIntent pintent = PendingIntent.getService(cordova.getActivity(), 0, intent, 0);
		AlarmManager alarm = (AlarmManager) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);

		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (new Storage(
				cordova.getActivity()).getGPSInterval()), pintent);

		// Lets SchedularReceiver re-arm the alarm after a reboot.
		cordova.getActivity().getPackageManager().setComponentEnabledSetting(
				new ComponentName(cordova.getActivity(), SchedularReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		

		

	}

	/**
	 * Stop location service, if there in no configuration to be in active state
	 */
	public void stopLocationService() {

		Intent intent = new Intent(cordova.getActivity(), GoBizMoLocationService.class);
		cordova.getActivity().stopService(new Intent(cordova.getActivity(), GoBizMoLocationService.class));

		// Same component and request code 0 as in startLocationService, so this PendingIntent
		// matches the armed one and cancel removes that alarm.
		PendingIntent pintent = PendingIntent.getService(cordova.getActivity(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pintent);

		// Disables SchedularReceiver. startLocationService turns it back on.
		PackageManager pm = cordova.getActivity().getPackageManager();
		ComponentName componentName = new ComponentName(cordova.getActivity(), SchedularReceiver.class);
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		System.out.println("Location service stopped..");
	}

}
