/*
 * Launches Main under Robolectric on a simulated device, then checks what it stored through
 * Storage, which page its web view loaded and which plugins it registered. start sets the IMEI,
 * subscriber id and Wi-Fi MAC on the shadows before the activity is built, because the tests
 * expect the ids to be stored by the time setup() returns. launch only unwraps the built activity
 * and is shared with the other test classes. The GCM test polls shared preferences while idling
 * the main looper, since the id may arrive only after registerGCM returns.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.apache.cordova.PageBridge;
import org.jalvarex.util.Storage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Shared with PushRegistrationTest, which checks that this value reaches the server as
     * deviceid.
     */
    static final String IMEI = "356938035643809";
    static final String MAC = "02:1a:11:f0:c4:7d";

    /** Main as Android launches it, on a device with the given IMEI (or none) and Wi-Fi MAC. */
    public static Main launch(String imei) {
        return start(imei).get();
    }

    public static ActivityController<Main> start(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first so that reading the device id through TelephonyManager is permitted.
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        // A null imei leaves the device id unset, which is the case
        // withoutAnImeiTheWifiMacIsTheDeviceId relies on.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("310150123456789");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(MAC);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // setup() runs create, start, resume and visible, so Main's onCreate has stored the ids
        // and loaded the page before this returns.
        return Robolectric.buildActivity(Main.class).setup();
    }

    @Test
    public void startStoresTheIdsAndLoadsThePageWithEveryPlugin() {
        Main main = launch(IMEI);
        Storage store = new Storage(main);
        assertEquals("AP0000001204", store.getAppId());
        assertEquals("DemoApp", store.getAppName());
        assertEquals(IMEI, store.getDeviceId());
        assertEquals("DemoApp", store.getAppFolderName());

        PageBridge page = new PageBridge(main);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView()).getLastLoadedUrl());
        for (String plugin : new String[] {"DeviceInfo", "DeviceIMSIInfo", "BTPlugin", "FilePlugin",
                "RegisterPush", "StoragePlugin", "ServicePlugin", "ActivateSignaturePlugin"}) {
            // The plugin name is the assertion message, so a failure names the plugin that is
            // missing.
            assertNotNull(plugin, page.webView().pluginManager.getPlugin(plugin));
        }
    }

    @Test
    public void withoutAnImeiTheWifiMacIsTheDeviceId() {
        Main main = launch(null);
        assertEquals(MAC, new Storage(main).getDeviceId());
    }

    @Test
    public void registerGCMRegistersOnceAndThenReturnsTheKeptId() throws Exception {
        Main main = launch(IMEI);
        main.registerGCM();
        SharedPreferences prefs = main.getSharedPreferences("Main", Context.MODE_PRIVATE);
        // Polls up to 100 times at 50 ms, about five seconds, letting posted main-looper work run
        // between checks; the key reads as empty until the id is stored.
        for (int i = 0; i < 100 && prefs.getString(Main.REG_ID, "").isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        String regId = prefs.getString(Main.REG_ID, "");
        // The GCM stub in this build gives ids starting with APA91.
        assertTrue(regId.startsWith("APA91"));
        // A second call must hand back the stored id instead of registering again.
        assertEquals(regId, main.registerGCM());
    }
}
