/*
 * Background service that, on each start, checks the stored tracking switch and the weekly
 * schedule, then asks for one location fix and posts it as XML with the stored ids. onStartCommand
 * makes the decision and requests the fix on the main looper. The fix is handed to a new thread
 * because postLocation does blocking HTTP, and that thread stops the service for this start id.
 * Every path ends in stopSelf(startId), and START_NOT_STICKY keeps the system from restarting the
 * service after it is killed.
 */
package org.jalvarex.locationservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jalvarex.util.HTTPUtil;
import org.jalvarex.util.Storage;

/**
 * Started by ServicePlugin's repeating alarm. When tracking is enabled and now is within the
 * weekly schedule, it takes one location fix and posts it to the stored location URL, then stops.
 */
public class GoBizMoLocationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Storage is built fresh on every start, so settings changed between alarms are read at
		// the next start.
		final Storage store = new Storage(this);
		// When tracking is disabled or now is outside the schedule, this start stops at once
		// without asking for a location; the tests detect exactly this immediate stop.
		if (!store.isEnabledLocationService() || !isScheduledNow(store)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is used when it is enabled; otherwise the network provider is used without checking
		// whether it is enabled.
		String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			// A single update: the listener fires at most once, on the main looper passed below,
			// and the service keeps running until it does.
			manager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(final Location location) {
					// Posting blocks on the network, so it must not run on the main looper this
					// callback runs on.
					new Thread(new Runnable() {
						@Override
						public void run() {
							postLocation(store, location);
							// stopSelf(startId) rather than stopSelf(), so an older start
							// finishing doesn't stop a newer start that is still in progress.
							stopSelf(startId);
						}
					}).start();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (Exception e) {
			// No provider or no permission: nothing to post this time.
			e.printStackTrace();
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * True when today is a scheduled day and the time now (HHmm) lies between day start and day end.
	 */
	private boolean isScheduledNow(Storage store) {
		Calendar now = Calendar.getInstance();
		boolean scheduledDay = false;
		// Days are Calendar.DAY_OF_WEEK numbers, Sunday 1 to Saturday 7; a null entry is skipped,
		// and the comparison unboxes, so it compares values.
		for (Integer day : store.getWeeklyCalender()) {
			if (day != null && day == now.get(Calendar.DAY_OF_WEEK)) {
				scheduledDay = true;
			}
		}
		try {
			// The time now as HHmm in one integer, e.g. 14:05 gives 1405. Both stored bounds are
			// inclusive, so a start of 0930 (parsed as 930) and an end of 1800 include 9:30 and
			// 18:00 exactly; a start later than the end never matches.
			int time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
			return scheduledDay && time >= Integer.parseInt(store.getDayStart().trim())
					&& time <= Integer.parseInt(store.getDayEnd().trim());
		} catch (NumberFormatException e) {
			// Bounds that aren't numbers count as outside the schedule.
			return false;
		}
	}

	private void postLocation(Storage store, Location location) {
		// Each stored id is HTML-encoded, so characters such as < and & arrive as entities. The
		// coordinates are plain doubles, and the fix time is formatted in the device's default
		// time zone.
		String locationXml = "<gbz><location><companyid>" + encode(store.getCompanyId())
				+ "</companyid><applicationid>" + encode(store.getAppId())
				+ "</applicationid><userid>" + encode(store.getUserId())
				+ "</userid><deviceid>" + encode(store.getDeviceId())
				+ "</deviceid><latitude>" + location.getLatitude()
				+ "</latitude><longitude>" + location.getLongitude()
				+ "</longitude><time>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()))
				+ "</time></location></gbz>";
		try {
			// Log lines are printed only when the stored logging switch is on.
			if (store.isEnableLoging()) {
				System.out.println("Location post: " + locationXml);
			}
			// No extra headers are sent; the response is read only for the log.
			String response = HTTPUtil.getHTTPUtil().postInBody(store.getLocationPostUrl(), locationXml, null);
			if (store.isEnableLoging()) {
				System.out.println("Location post response: " + response);
			}
		} catch (Exception e) {
			// A failed post is only logged, when logging is on, and is not retried.
			if (store.isEnableLoging()) {
				System.out.println("Location post failed: " + e.getMessage());
			}
		}
	}

	private static String encode(String value) {
		// null becomes empty, so an unset id gives an empty element rather than the word null.
		return value == null ? "" : TextUtils.htmlEncode(value);
	}
}
