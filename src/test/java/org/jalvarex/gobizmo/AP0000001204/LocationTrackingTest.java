/*
 * Exercises location tracking end to end. It covers ServicePlugin's configure call through
 * PageBridge, the settings it stores, and the repeating alarm and boot receiver it switches on and
 * off. It also covers the service the alarm starts and the XML post that a local AppServer
 * receives. Each test launches Main and starts the AppServer on a free port, whose location path
 * becomes the post URL, and the server is stopped after each test. runServiceFromTheAlarm starts
 * the service with the intent from the alarm Robolectric recorded, then simulates a fix. The tests
 * can therefore see both whether the service stopped at once and what, if anything, was posted.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import appserver.AppServer;
import com.sun.net.httpserver.HttpServer;
import java.util.Calendar;
import java.util.Map;
import org.apache.cordova.PageBridge;
import org.jalvarex.locationservice.GoBizMoLocationService;
import org.jalvarex.service.SchedularReceiver;
import org.jalvarex.util.Storage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    /**
     * Test server whose locations list holds one map of element name to text per received post,
     * read by the assertions below.
     */
    private final AppServer server = new AppServer();
    private HttpServer http;
    private Main main;
    private PageBridge page;
    private AlarmManager alarms;
    private String url;

    @Before
    public void start() throws Exception {
        http = server.start(0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + AppServer.LOCATION_PATH;
        main = MainTest.launch(MainTest.IMEI);
        page = new PageBridge(main);
        alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stop() {
        http.stop(1);
    }

    /**
     * configure takes four objects in order: ids; service settings (url, start or stop action,
     * interval in ms, logging); working hours; and enabled weekdays.
     */
    private String configure(String action, String url, String in, String out, String days) {
        return "[{\"COMPANY_ID\":\"C7\",\"APPLICATION_ID\":\"AP0000001204\",\"USER_ID\":\"U42\"},"
                + "{\"url\":\"" + url + "\",\"action\":\"" + action + "\",\"interval\":\"60000\",\"enablelog\":\"true\"},"
                + "{\"IN_TIME\":\"" + in + "\",\"OUT_TIME\":\"" + out + "\"}," + days + "]";
    }

    private static final String EVERY_DAY = "{\"sunday\":\"true\",\"monday\":\"true\",\"tuesday\":\"true\","
            + "\"wednesday\":\"true\",\"thursday\":\"true\",\"friday\":\"true\",\"saturday\":\"true\"}";

    private int receiverState() {
        // Enabled state of the boot receiver: start enables it, while stop and a bad config
        // disable it.
        return main.getPackageManager().getComponentEnabledSetting(new ComponentName(main, SchedularReceiver.class));
    }

    @Test
    public void startStoresTheSettingsAndArmsTheAlarmAndStopCancelsIt() {
        // Times and days are given loosely: 930 without a leading zero, friday as TRUE with spaces
        // around it, sunday as no.
        page.exec("ServicePlugin", "configure", configure("start", url, "930", "1800",
                "{\"monday\":\"true\",\"friday\":\" TRUE \",\"sunday\":\"no\"}"));
        Storage store = new Storage(main);
        assertTrue(store.isEnabledLocationService());
        assertEquals("C7", store.getCompanyId());
        assertEquals("U42", store.getUserId());
        assertEquals(url, store.getLocationPostUrl());
        assertEquals(60000L, store.getGPSInterval());
        assertTrue(store.isEnableLoging());
        // 930 is stored padded to 0930.
        assertEquals("0930", store.getDayStart());
        assertEquals("1800", store.getDayEnd());
        // Only monday and friday count, as Calendar days 2 and 6; sunday's no is dropped.
        assertEquals("[2, 6]", java.util.Arrays.toString(store.getWeeklyCalender()));
        // The armed alarm repeats at the configured interval, and its PendingIntent starts the
        // location service.
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(60000L, alarm.getIntervalMs());
        assertEquals(GoBizMoLocationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // Stop clears the alarm and disables the receiver, yet still stores the days, now all
        // seven.
        page.exec("ServicePlugin", "configure", configure("stop", url, "930", "1800", EVERY_DAY));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", java.util.Arrays.toString(store.getWeeklyCalender()));
    }

    @Test
    public void aBadConfigDisablesAndStopsAndAnEmptyUrlFallsBack() {
        // An empty url still arms the alarm, and the stored post URL becomes a built-in default.
        page.exec("ServicePlugin", "configure", configure("start", "", "0900", "1800", EVERY_DAY));
        assertEquals("http://tracking.example/Handlers/GpsInformation.ashx", new Storage(main).getLocationPostUrl());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Objects without the settings disable tracking, cancel the alarm and disable the
        // receiver.
        page.exec("ServicePlugin", "configure", "[{\"COMPANY_ID\":\"C7\"},{},{},{}]");
        assertTrue(!new Storage(main).isEnabledLocationService());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    /** Runs the service as the alarm starts it; true when it stopped at once, without a fix. */
    private boolean runServiceFromTheAlarm() {
        Intent intent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        // create and then startCommand with flags 0 and start id 1, as the alarm's start would
        // deliver them.
        GoBizMoLocationService service = Robolectric.buildService(GoBizMoLocationService.class, intent)
                .create().startCommand(0, 1).get();
        // Read right after onStartCommand: true means the service stopped before asking for a fix.
        boolean stoppedAtOnce = shadowOf(service).isStoppedBySelf();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.9271);
        fix.setLongitude(79.8612);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches any pending listener; when the service stopped at once there is none, so
        // nothing is posted.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return stoppedAtOnce;
    }

    @Test
    public void withinTheScheduleTheServicePostsOneFixWithTheStoredIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location permission and an enabled GPS provider let the service request its single
        // update from GPS.
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 0000 to 2359 on every day covers any time the test runs.
        page.exec("ServicePlugin", "configure", configure("start", url, "0000", "2359", EVERY_DAY));

        assertTrue(!runServiceFromTheAlarm());
        // The post runs on the service's own thread, so the main looper is idled while waiting up
        // to about 5 seconds for the post to arrive.
        for (int i = 0; i < 100 && server.locations.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, server.locations.size());
        Map<String, String> posted = server.locations.get(0);
        assertEquals("C7", posted.get("companyid"));
        assertEquals("AP0000001204", posted.get("applicationid"));
        assertEquals("U42", posted.get("userid"));
        // The posted device id is the IMEI Main was launched with.
        assertEquals(MainTest.IMEI, posted.get("deviceid"));
        // Coordinates arrive as the doubles' plain text, matching the simulated fix.
        assertEquals("6.9271", posted.get("latitude"));
        assertEquals("79.8612", posted.get("longitude"));
    }

    @Test
    public void outsideTheScheduleOrDisabledTheServicePostsNothing() throws Exception {
        Calendar now = Calendar.getInstance();
        // Start and end are both set to minute 00 of the hour two from now, a one-minute window
        // the current time can't fall in; for example, at 22:40 both are 0000.
        String later = String.format("%02d%02d", (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, 0);
        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one indexes days for today, and % 7
        // gives tomorrow; Saturday's 7 wraps to index 0, sunday.
        String today = "{\"" + days[now.get(Calendar.DAY_OF_WEEK) - 1] + "\":\"true\"}";
        String otherDay = "{\"" + days[now.get(Calendar.DAY_OF_WEEK) % 7] + "\":\"true\"}";

        page.exec("ServicePlugin", "configure", configure("start", url, later, later, today));
        assertTrue("outside the hours", runServiceFromTheAlarm());
        page.exec("ServicePlugin", "configure", configure("start", url, "0000", "2359", otherDay));
        assertTrue("unscheduled day", runServiceFromTheAlarm());
        // An empty days object leaves no day enabled.
        page.exec("ServicePlugin", "configure", configure("start", url, "0000", "2359", "{}"));
        assertTrue("no day enabled", runServiceFromTheAlarm());
        page.exec("ServicePlugin", "configure", configure("start", url, "0000", "2359", EVERY_DAY));
        // Turned off directly in Storage after a start, so the alarm still exists for
        // runServiceFromTheAlarm but the service refuses to run.
        new Storage(main).setEnabledLocationService(false);
        assertTrue("disabled", runServiceFromTheAlarm());
        // Gives any stray post time to arrive before checking that none did.
        Thread.sleep(200);
        assertTrue(server.locations.isEmpty());
    }

    /** The boot broadcast, delivered to the receivers the manifest declares for it. */
    private void boot() {
        // The broadcast reaches SchedularReceiver through its manifest registration, and idling
        // the looper runs the receiver.
        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void afterBootTheReceiverRearmsTheAlarmOnlyWhenEnabled() {
        Storage store = new Storage(main);
        // A distinct interval, so the re-armed alarm can be told apart from a configured one.
        store.setGPSInterval(120000L);
        boot();
        // Nothing has enabled tracking yet, so the first boot arms nothing.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        store.setEnabledLocationService(true);
        boot();
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The receiver takes the interval from Storage.
        assertEquals(120000L, alarm.getIntervalMs());
        assertEquals(GoBizMoLocationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
