/*
 * Re-arms, when the stored tracking switch is on, the repeating alarm that starts the location
 * service. The first run is 30 seconds from now, and runs repeat at the stored GPS interval. It
 * reads the same Storage settings the service reads, and does nothing when tracking is off.
 */
package org.jalvarex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.jalvarex.locationservice.GoBizMoLocationService;
import org.jalvarex.util.Storage;

/**
 * Alarms don't outlive a reboot: on BOOT_COMPLETED this re-arms the location service's repeating
 * alarm, as ServicePlugin.startLocationService arms it, when tracking is enabled.
 */
public class SchedularReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Storage storage = new Storage(context);
		if (!storage.isEnabledLocationService()) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 30);

		// Request code 0 and an explicit service intent; setting an alarm with an equal
		// PendingIntent replaces the earlier alarm rather than adding a second one.
		PendingIntent pintent = PendingIntent.getService(context, 0,
				new Intent(context, GoBizMoLocationService.class), 0);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires by wall-clock time and wakes the device if it is asleep.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), storage.getGPSInterval(), pintent);
		System.out.println("Location service alarm re-armed after boot..");
	}
}
