/*
 * Exercises FilePlugin through PageBridge against mounted Robolectric external storage, where
 * files for folder docs land in docs/files under the storage root. call returns the immediate
 * answer or, when the plugin answers later, waits for it with await. A local HttpServer on a free
 * loopback port serves downloads. A latch can hold its answer back to test a call made while a
 * download is still running.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** FilePlugin through Cordova's bridge, with external storage mounted. */
@RunWith(RobolectricTestRunner.class)
public class FilePluginTest {

    private PageBridge page;
    private File folder;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page = new PageBridge(MainTest.launch(MainTest.IMEI));
        folder = new File(Environment.getExternalStorageDirectory(), "docs/files");
    }

    private String call(String action, String args) throws InterruptedException {
        String now = page.exec("FilePlugin", action, args);
        // A null or empty immediate answer means the result is sent later, so the poll is used
        // instead.
        return now != null && !now.isEmpty() ? now : page.await();
    }

    @Test
    public void savesReadsListsDownloadsAndDeletesInItsFolder() throws Exception {
        assertTrue(call("save_local", "[\"docs\",\"note.txt\",\"hello\"]").endsWith("docs/files/note.txt"));
        assertTrue(call("read_text", "[\"docs\",\"note.txt\"]").endsWith(" shello"));
        // read_base64 answers with the base64 of hello followed by a newline.
        assertTrue(call("read_base64", "[\"docs\",\"note.txt\"]").endsWith(" saGVsbG8=\n"));
        assertTrue(call("list_files", "[\"docs\"]").endsWith("[\"note.txt\"]"));

        // 100 blocks in all, 50 free and 40 available; at the shadow's 4096-byte block size, 40 ×
        // 4096 = 163840 is the free figure info must report, so free is taken from available
        // blocks.
        ShadowStatFs.registerStats(folder, 100, 50, 40);
        String info = call("info", "[\"docs\"]");
        assertTrue(info, info.contains("\"sdcard\":true") && info.contains("\"free\":\"163840\""));

        // A latch already at zero lets the server answer at once.
        HttpServer http = serve("/report.pdf", "%PDF-report", new CountDownLatch(0));
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/report.pdf";
            assertTrue(call("save_http", "[\"docs\",\"report.pdf\",\"" + url + "\"]").contains("S01"));
            assertEquals("%PDF-report", new String(Files.readAllBytes(new File(folder, "report.pdf").toPath())));
            String gone = url.replace("report", "gone");
            // A path with no context gets a 404 from HttpServer, so the download answers with F09,
            // here and on the repeat, and leaves no file.
            assertTrue(call("save_http", "[\"docs\",\"missing.pdf\",\"" + gone + "\"]").contains("F09"));
            assertTrue(call("save_http", "[\"docs\",\"missing.pdf\",\"" + gone + "\"]").contains("F09"));
            assertFalse(new File(folder, "missing.pdf").exists());
        } finally {
            // stop(1) waits up to a second for open exchanges to finish.
            http.stop(1);
        }

        assertTrue(call("delete", "[\"docs\",\"note.txt\"]").contains("S01"));
        assertFalse(new File(folder, "note.txt").exists());
    }

    /** Serves body at path once release opens. */
    private static HttpServer serve(String path, String body, CountDownLatch release) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(path, exchange -> {
            try {
                // Each request waits up to 5 seconds for the latch before answering.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        return http;
    }

    @Test
    public void aCallMadeWhileADownloadRunsLeavesTheDownloadItsOwnFileAndAnswer() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer http = serve("/slow.txt", "slow", release);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/slow.txt";
            page.exec("FilePlugin", "save_http", "[\"docs\",\"slow.txt\",\"" + url + "\"]");
            // Made while the slow download is held; it must answer at once, with its own callback
            // number 2 and its own path.
            String fast = call("save_local", "[\"docs\",\"fast.txt\",\"fast\"]");
            assertTrue(fast, fast.contains("FilePlugin2") && fast.endsWith("docs/files/fast.txt"));
            // Releasing the latch lets the held download finish, and its answer must still carry
            // callback 1 and its own file name.
            release.countDown();
            String answer = page.await();
            assertTrue(answer, answer.contains("FilePlugin1") && answer.endsWith("docs/files/slow.txt"));
            assertEquals("slow", new String(Files.readAllBytes(new File(folder, "slow.txt").toPath())));
        } finally {
            http.stop(1);
        }
    }

    @Test
    public void namesLeadingOutOfTheFolderAndUnknownActionsFail() throws Exception {
        // Names that climb out with ../ are refused with Invalid file name or Invalid folder name;
        // the first refusal is F09.
        assertTrue(call("save_local", "[\"docs\",\"../../escape.txt\",\"x\"]").endsWith("F09 FilePlugin1 sInvalid file name"));
        assertTrue(call("read_text", "[\"docs\",\"../files2/a\"]").endsWith("sInvalid file name"));
        assertTrue(call("list_files", "[\"../..\"]").endsWith("sInvalid folder name"));
        // rename isn't an action the plugin knows, so it is answered with F07.
        assertTrue(call("rename", "[\"docs\"]").contains("F07"));
    }
}
