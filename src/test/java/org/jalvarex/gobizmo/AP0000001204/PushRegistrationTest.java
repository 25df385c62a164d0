/*
 * Checks that a push registration is posted once with user, push key, device and app ids, and is
 * withheld while no user name is set. Before each test the server's TLS tunnel is started, the
 * JVM's https proxy properties point at it, and the default SSL socket factory is swapped for one
 * trusting its certificate. After each test all three are undone, so later test classes get direct
 * connections with the usual trust. Registration finishes asynchronously, so await idles the main
 * looper until a condition holds, and each test asserts again afterwards.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import com.renvovia.plugins.registerpush.PushRegistrationResponseParser;
import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.apache.cordova.PageBridge;
import org.jalvarex.util.Storage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** RegisterPush through Cordova's bridge; the app server's stand-in is reached as Java's https proxy. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /**
     * JUnit makes a new instance for each test, so devices starts empty every time.
     */
    private final AppServer server = new AppServer();
    private ServerSocket proxy;
    private SSLSocketFactory defaultTls;
    private Main main;
    private PageBridge page;
    private Storage store;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port; the keystore under target is made on first use
        // and reused later, with its certificate issued to notify.example.
        proxy = server.startTls(0, new File("target/appserver.p12"), "notify.example");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // Kept so stop can restore the JVM-wide default, which would otherwise stay changed for
        // other test classes.
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // server.tls is only set by startTls, so this must come after it.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
        main = MainTest.launch(MainTest.IMEI);
        page = new PageBridge(main);
        store = new Storage(main);
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        // Closing the proxy socket ends its accept loop, which also stops the https server behind
        // it.
        proxy.close();
    }

    /**
     * Gives up silently after 100 rounds of 50 ms, about five seconds, so callers check the
     * condition again themselves.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void registersOnceAndSendsTheFourFields() throws Exception {
        store.setUserName("alice");
        store.setAppId("AP0000000042");
        // The first request answers with RegisterPush1; a repeat once registered answers with
        // RegisterPush2.
        assertTrue(page.exec("RegisterPush", "register", "[]").contains("S01 RegisterPush1"));
        await(store::isRegisteredForPush);
        assertTrue(store.isRegisteredForPush());
        // The server keeps only posts with all four fields non-empty, so one record means one
        // complete post.
        assertEquals(1, server.devices.size());
        Map<String, String> sent = server.devices.get(0);
        assertEquals("alice", sent.get("userid"));
        assertEquals(store.getPushRegistrationId(), sent.get("pushkey"));
        assertEquals(MainTest.IMEI, sent.get("deviceid"));
        assertEquals("AP0000000042", sent.get("applicationid"));
        // Registering for push leaves the location service setting off.
        assertFalse(store.isEnabledLocationService());

        assertTrue(page.exec("RegisterPush", "register", "[]").contains("S01 RegisterPush2"));
        // Gives any stray second post time to arrive before checking that none was sent.
        Thread.sleep(200);
        assertEquals(1, server.devices.size());
    }

    @Test
    public void withoutAUserNameNothingIsSentAndARefusalIsSentAgain() throws Exception {
        assertTrue(page.exec("RegisterPush", "register", "[]").contains("S01"));
        // The push id is still fetched without a user name; only the post to the server is
        // withheld.
        await(() -> !store.getPushRegistrationId().isEmpty());
        Thread.sleep(200);
        assertTrue(server.devices.isEmpty());
        assertFalse(store.isRegisteredForPush());

        // A blank name counts as missing and leaves the device unregistered.
        store.setUserName(" ");
        page.exec("RegisterPush", "register", "[]");
        assertFalse(store.isRegisteredForPush());

        // With the id already kept, the post completes before exec returns, since registration is
        // asserted straight after without awaiting.
        store.setUserName("bob");
        page.exec("RegisterPush", "register", "[]");
        assertTrue(store.isRegisteredForPush());
        assertEquals("bob", server.devices.get(0).get("userid"));
    }

    @Test
    public void theParserAcceptsOnlyAWellFormedSuccess() {
        // The uppercase SUCCESS passes, so the status comparison ignores case; a truncated
        // document and a status under another element name both fail.
        assertTrue(PushRegistrationResponseParser.isPostSuccess("<gbz><device><status>SUCCESS</status></device></gbz>"));
        assertFalse(PushRegistrationResponseParser.isPostSuccess("<gbz><device><status>failed</status></device></gbz>"));
        assertFalse(PushRegistrationResponseParser.isPostSuccess("<gbz><device><status>success</status>"));
        assertFalse(PushRegistrationResponseParser.isPostSuccess("<gbz><device><code>success</code></device></gbz>"));
        // A DOCTYPE is refused even though its entity would expand to success.
        assertFalse(PushRegistrationResponseParser.isPostSuccess("<!DOCTYPE gbz [<!ENTITY s \"success\">]>"
                + "<gbz><device><status>&s;</status></device></gbz>"));
    }
}
