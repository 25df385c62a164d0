/*
 * Tests BTPlugin's print action over the Cordova bridge, using Robolectric's Bluetooth shadows.
 * Setup grants Bluetooth permissions, bonds one shadow device named Printer and opens its RFCOMM
 * socket up front, so the bytes DeviceListActivity writes can be read back from that shadow's
 * output sink. pickPrinter plays the user: it starts the device list from the intent Main launched
 * and taps the row. It then waits for the worker to finish, and pauses and resumes Main so the
 * result is answered to the page.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.renvovia.plugins.bluetoothprint.BTPlugin;
import com.renvovia.plugins.bluetoothprint.DeviceListActivity;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/** BTPlugin through Cordova's bridge; Robolectric's Bluetooth shadows stand in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {

    private ActivityController<Main> main;
    private PageBridge page;
    private BluetoothSocket printer;

    @Before
    public void start() throws IOException {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are the runtime permissions that recent Android
        // levels require for bonded-device and discovery calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_SCAN);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // Same UUID as DeviceListActivity uses, so this is the socket its connect and write reach,
        // as the sink check below relies on.
        printer = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        main = MainTest.start(MainTest.IMEI);
        page = new PageBridge(main.get());
    }

    /** Picks the listed printer in the activity BTPlugin started, then resumes the page. */
    private String pickPrinter() throws InterruptedException {
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
        // The bonded device is row 0, shown as its name, a newline and its address.
        assertEquals("Printer\n00:11:22:33:44:55", list.getListAdapter().getItem(0));
        shadowOf(list.getListView()).performItemClick(0);
        // The send runs on a worker thread; polling until the list activity is finishing, for up
        // to about 2 seconds, lets the result flags be set.
        for (int i = 0; i < 100 && !list.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The pause and resume of Main is what makes BTPlugin answer from its flags.
        main.pause().resume();
        return page.await();
    }

    @Test
    public void printSendsTheTextToThePickedPrinterAndAnswersOk() throws Exception {
        // print gives no immediate answer; the answer comes only after a printer is picked.
        assertEquals("", page.exec("BTPlugin", "print", "[\"Total 100\"]"));
        // The answer ends with the success encoding for callback BTPlugin1.
        assertTrue(pickPrinter().endsWith("S01 BTPlugin1 sok"));
        InputStream sent = shadowOf(printer).getOutputStreamSink();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        // The text arrives with two newlines added after it.
        assertEquals("Total 100\n\n", new String(bytes));
    }

    @Test
    public void headerAndFooterAreAddedAsAsked() throws Exception {
        // Expected date line: the yyyy pattern from the fourth argument, wrapped in newlines.
        String time = "\n" + new SimpleDateFormat("yyyy").format(new Date()) + "\n\n";
        // Arguments in order: body, header mode, footer mode, date pattern, header text, footer
        // text; the Text and Date Time mode adds the date line after the text.
        page.exec("BTPlugin", "print", "[\"Body\",\"Text and Date Time\",\"Text and Date Time\",\"yyyy\",\"Head\",\"Foot\"]");
        assertEquals("Head" + time + "Body\n\nFoot" + time + "\n\n", BTPlugin.doc);
        page.exec("BTPlugin", "print", "[\"Body\",\"Text\",\"Text\",\"yyyy\",\"Head\",\"Foot\"]");
        // The Text mode adds the text alone, without a date line.
        assertEquals("HeadBody\n\nFoot\n\n", BTPlugin.doc);
        page.exec("BTPlugin", "print", "[\"Body\",\"Text and Date Time\",\"None\",\"yyyy\",\"Head\",\"Foot\"]");
        // A footer mode of None leaves the document ending with the body and its two newlines.
        assertEquals("Head" + time + "Body\n\n", BTPlugin.doc);
    }

    @Test
    public void aFailedConnectionEmptyTextAndOtherActionsAreErrors() throws Exception {
        // Closing the shadow socket first makes the send fail, so the answer is the error
        // encoding.
        printer.close();
        page.exec("BTPlugin", "print", "[\"Total 100\"]");
        String answer = pickPrinter();
        assertTrue(answer, answer.endsWith("F09 BTPlugin1 serror"));

        page.exec("BTPlugin", "print", "[\"Total 100\"]");
        // The second print's list is opened, then left with back and paused without a tap, which
        // goes through onPause's failure path.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> left = Robolectric.buildActivity(DeviceListActivity.class, started).setup();
        left.get().onBackPressed();
        left.pause();
        main.pause().resume();
        // Callback BTPlugin2 gets the error answer even though no printer was picked.
        assertTrue(page.await().endsWith("F09 BTPlugin2 serror"));

        // Empty text is refused at once with Invalid Input, and an unknown action with Invalid
        // Action.
        assertTrue(page.exec("BTPlugin", "print", "[\"\"]").endsWith("sInvalid Input"));
        assertTrue(page.exec("BTPlugin", "scan", "[]").endsWith("sInvalid Action"));
    }
}
