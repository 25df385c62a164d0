/*
 * Checks three small plugins through PageBridge on a freshly launched Main. DeviceInfo returns the
 * device id given to MainTest, or the Wi-Fi MAC when there is none. DeviceIMSIInfo returns the
 * subscriber id, and StoragePlugin saves and reads values by key.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DeviceInfo, DeviceIMSIInfo and StoragePlugin through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    @Test
    public void deviceInfoGivesTheImeiAndImsiInfoTheSubscriberId() {
        PageBridge page = new PageBridge(MainTest.launch(MainTest.IMEI));
        assertTrue(page.exec("DeviceInfo", "imeiNumber", "[]").endsWith("S01 DeviceInfo1 s" + MainTest.IMEI));
        // An unknown action is answered with F07.
        assertTrue(page.exec("DeviceInfo", "serial", "[]").contains("F07"));
        // Callback number 3, because PageBridge counts calls across all services.
        assertTrue(page.exec("DeviceIMSIInfo", "imsiNumber", "[]").endsWith("S01 DeviceIMSIInfo3 s310150123456789"));
    }

    @Test
    public void withoutAnImeiDeviceInfoGivesTheWifiMac() {
        PageBridge page = new PageBridge(MainTest.launch(null));
        assertTrue(page.exec("DeviceInfo", "imeiNumber", "[]").endsWith(" s" + MainTest.MAC));
    }

    @Test
    public void storagePluginSavesAndGetsMsisdnAndUserName() {
        PageBridge page = new PageBridge(MainTest.launch(MainTest.IMEI));
        assertTrue(page.exec("StoragePlugin", "save", "[\"msisdn\",\"94771234567\"]").contains("S01"));
        // Action and key case vary on purpose: SAVE and UserName still store, and get with MSISDN
        // or username finds the stored values.
        page.exec("StoragePlugin", "SAVE", "[\"UserName\",\"alice\"]");
        // Saving an empty user name keeps the earlier value, as the get below shows.
        page.exec("StoragePlugin", "save", "[\"USERNAME\",\"\"]");
        assertTrue(page.exec("StoragePlugin", "get", "[\"MSISDN\"]").endsWith(" s94771234567"));
        assertTrue(page.exec("StoragePlugin", "get", "[\"username\"]").endsWith(" salice"));
    }
}
