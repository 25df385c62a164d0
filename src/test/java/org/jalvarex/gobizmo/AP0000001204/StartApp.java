/*
 * Builds Main as Android launches it, then prints the URL its web view loaded, that asset's text,
 * the size of www/cordova.js and the answer to a DeviceInfo imeiNumber call through the bridge, as
 * a manual check without assertions.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in its host, Robolectric, as Android launches it, and prints what
 * it loaded. Excluded from the test run; README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // No device shadows are set here, unlike MainTest.launch, so imeiNumber answers from
        // Robolectric's defaults.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        PageBridge page = new PageBridge(main);
        String url = shadowOf(page.webView()).getLastLoadedUrl();
        System.out.println("Main loaded " + url);
        try (InputStream in = main.getAssets().open(url.substring("file:///android_asset/".length()))) {
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = main.getAssets().open("www/cordova.js")) {
            System.out.println("www/cordova.js: " + in.readAllBytes().length + " bytes");
        }
        System.out.println("cordova.exec DeviceInfo imeiNumber -> " + page.exec("DeviceInfo", "imeiNumber", "[]"));
    }
}
