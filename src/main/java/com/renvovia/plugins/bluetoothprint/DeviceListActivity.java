/*
 * Lets the user pick a Bluetooth device and sends BTPlugin.doc to it over an RFCOMM socket.
 * onCreate lists bonded devices at once and starts discovery; each ACTION_FOUND broadcast adds an
 * unbonded device through the same de-duplicating addDevice. A tap runs the send on a worker
 * thread, writes BTPlugin.printSucceeded and then printFinished, and finishes the activity.
 * Leaving without a tap sets the same two flags to failure in onPause, so every exit path leaves
 * an answer in them.
 */
package com.renvovia.plugins.bluetoothprint;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Lists the paired and discovered Bluetooth devices; a tap sends BTPlugin.doc to that printer
 * and sets BTPlugin's flags, which BTPlugin.onResume answers the page with.
 */
public class DeviceListActivity extends ListActivity {

	/**
	 * UUID the RFCOMM socket is opened to; the test builds its shadow printer socket with the same
	 * value.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;
	/**
	 * Kept parallel to names: entry i here is row i of the list, because addDevice appends to both
	 * together, which lets onListItemClick index this list by position.
	 */
	private final ArrayList<BTDevices> devices = new ArrayList<BTDevices>();
	private ArrayAdapter<String> names;
	/**
	 * Set by the first tap, so later taps are ignored and onPause doesn't overwrite the worker's
	 * result with a failure.
	 */
	private boolean chosen = false;

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Bonded devices were already added from getBondedDevices in onCreate, so discovery
			// results add only unbonded ones; addDevice would drop a repeated address anyway.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
				addDevice(device, false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter nothing can be listed, so the flags are set to failure before finishing.
		// names stays null, which onDestroy uses to skip unregistering.
		if (adapter == null) {
			BTPlugin.printSucceeded = false;
			BTPlugin.printFinished = true;
			finish();
			return;
		}
		names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(names);
		// Bonded devices are added first and marked paired, so they head the list before any
		// discovery result.
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			addDevice(device, true);
		}
		// The receiver is registered before discovery starts so no ACTION_FOUND is missed;
		// onDestroy undoes both.
		registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device, boolean paired) {
		// A linear scan by address keeps each device once; for example, a bonded printer that
		// discovery reports again is ignored.
		for (BTDevices known : devices) {
			if (known.deviceAddress.equals(device.getAddress())) {
				return;
			}
		}
		BTDevices entry = new BTDevices();
		entry.deviceName = device.getName();
		entry.deviceAddress = device.getAddress();
		entry.isPaired = paired;
		devices.add(entry);
		// Row text is the name, a newline, then the address, the string the test reads back at
		// position 0; a null name shows as the word null.
		names.add(entry.deviceName + "\n" + entry.deviceAddress);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		if (chosen) {
			return;
		}
		chosen = true;
		// Discovery is cancelled before connecting, since an ongoing scan interferes with RFCOMM
		// connects.
		adapter.cancelDiscovery();
		final BluetoothDevice device = adapter.getRemoteDevice(devices.get(position).deviceAddress);
		// connect and write block, so they run off the UI thread, and finish is posted back to the
		// UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					try {
						socket.connect();
						OutputStream out = socket.getOutputStream();
						// getBytes() encodes with the platform default charset.
						out.write(BTPlugin.doc.getBytes());
						out.flush();
						// sent becomes true only after write and flush both return; an exception
						// from creating, connecting or writing leaves it false.
						sent = true;
					} finally {
						// The socket is closed whether or not the write worked; an exception from
						// close also lands in the catch, leaving sent as it was.
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				BTPlugin.printSucceeded = sent;
				BTPlugin.printFinished = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving without a choice still gives the page an answer: "error".
		if (isFinishing() && !chosen) {
			BTPlugin.printSucceeded = false;
			BTPlugin.printFinished = true;
		}
	}

	@Override
	protected void onDestroy() {
		// names is null only when onCreate returned before registering, so it marks whether the
		// receiver and discovery need undoing.
		if (names != null) {
			unregisterReceiver(foundReceiver);
			adapter.cancelDiscovery();
		}
		super.onDestroy();
	}
}
