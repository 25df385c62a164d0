/*
 * Drives Cordova's JS bridge from a test, without a page. The constructor makes the gap_init
 * prompt call to get the bridge secret, exec sends one plugin call with a fresh callback id, and
 * await polls for messages sent later. Every later call must carry the secret taken in the
 * constructor.
 */
package org.apache.cordova;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test side: reaches the plugins of a started CordovaActivity the way cordova.js does, through
 * CordovaBridge's prompt calls (gap_init, gap, gap_poll) in polling mode.
 */
public class PageBridge {

    private static final String ORIGIN = "file:///android_asset/www/index.html";

    private final CordovaActivity activity;
    private final String secret;
    private int callbackId;

    public PageBridge(CordovaActivity activity) {
        this.activity = activity;
        this.secret = activity.appView.bridge.promptOnJsPrompt(ORIGIN, "0", "gap_init:0");
    }

    public CordovaWebView webView() {
        return activity.appView;
    }

    /** cordova.exec(service, action, args): what the plugin answered at once, encoded. */
    public String exec(String service, String action, String argsJson) {
        // The callback id is the service name plus one counter shared by all services, e.g.
        // BTPlugin1 and then BTPlugin2, and the tests match these ids in the answers.
        return activity.appView.bridge.promptOnJsPrompt(ORIGIN, argsJson,
                "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + (++callbackId) + "\"]");
    }

    /** Waits up to five seconds for answers queued later (from a worker thread or a resume). */
    public String await() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Main-looper tasks run first, so results posted there are queued before polling.
            ShadowLooper.idleMainLooper();
            String messages = activity.appView.bridge.promptOnJsPrompt(ORIGIN, "0", "gap_poll:" + secret);
            if (messages != null && !messages.isEmpty()) {
                return messages;
            }
            Thread.sleep(50);
        }
        // An empty string means nothing was queued in 100 tries of 50 ms each.
        return "";
    }
}
