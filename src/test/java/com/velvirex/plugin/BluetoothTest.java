/*
 * Robolectric tests of PluginActivity's Bluetooth LE path: each test starts the activity, records
 * its callbacks in Events and lets a RobotPeripheral take over the GATT connection opened to the
 * shadow device. Scan results go straight into the shadow scanner's callbacks, but the robot posts
 * every GATT answer to the main looper. Tests therefore run the looper before checking the
 * recorded lines, packets and RXFLAG values.
 */
package com.velvirex.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import com.velvirex.robot.RobotPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private final BluetoothAdapter adapter =
			RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private final Events events = new Events();
	private PluginActivity activity;
	private BluetoothDevice device;

	@Before
	public void setUp() {
		activity = PluginActivityTest.start(new Intent(Intent.ACTION_MAIN));
		activity.setCallback(events);
		device = adapter.getRemoteDevice(ADDRESS);
		// Discovery lines quote this name; the unnamed second device in the scan test shows as ''.
		shadowOf(device).setName("Robot");
	}

	private ShadowBluetoothLeScanner scanner() {
		return shadowOf(adapter.getBluetoothLeScanner());
	}

	/**
	 * Goes to every callback the shadow scanner holds, so it only reports something once a scan
	 * has been started.
	 */
	private void found(BluetoothDevice device, int rssi) {
		for (ScanCallback callback : scanner().getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
		}
	}

	@Test
	public void scanAsksForBluetoothThenReportsDevices() {
		shadowOf(adapter).setEnabled(false);
		// The two permission requests from the launch come first in the started-activity queue, so
		// both are answered before the enable request can be read.
		PluginActivityTest.answerPermission(activity, true);
		PluginActivityTest.answerPermission(activity, true);
		activity.startScan();
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(enable, android.app.Activity.RESULT_OK, null);
		assertEquals(1, scanner().getActiveScans().size());
		found(device, -40);
		found(adapter.getRemoteDevice("00:11:22:33:AA:CC"), -70);
		assertEquals(asList("device " + ADDRESS + " 'Robot' -40", "device 00:11:22:33:AA:CC '' -70"), events.take());

		activity.stopScan();
		assertTrue(scanner().getActiveScans().isEmpty());
	}

	/** Scans, connects to the robot and runs the looper until the link is idle. */
	private RobotPeripheral connect(UUID service) {
		// Bluetooth is on, so the scan needs no enable answer, and the device is found before
		// connectDevice names it.
		shadowOf(adapter).setEnabled(true);
		activity.startScan();
		found(device, -40);
		// Created before connectDevice so that its interceptor takes over the GATT connection that
		// call opens.
		RobotPeripheral robot = new RobotPeripheral(device, service);
		activity.connectDevice(ADDRESS);
		looper.idle();
		return robot;
	}

	@Test
	public void connectSubscribesThenReadsTxFlagAndWritesRxFlag() {
		RobotPeripheral robot = connect(RobotPeripheral.SERVICE_UUID);
		// State 2 is the connected state; RXFLAG is written 0 on the way to transmitted 0.
		assertEquals(asList("device " + ADDRESS + " 'Robot' -40", "state 2", "services", "characteristics", "transmitted 0"),
				events.take());
		assertEquals(asList((byte) 0), robot.rxFlags);
		assertTrue(robot.gatt().isConnected());

		// TXFLAG may show any byte when the link opens.
		robot = new RobotPeripheral(device, RobotPeripheral.SERVICE_UUID);
		// Even from 0xff, the first packet is written within transmitData, since the robot records
		// a write at once.
		robot.setTxFlag(0xff);
		activity.connectDevice(ADDRESS);
		looper.idle();
		activity.transmitData(bytes(3, 1), 3);
		assertEquals(1, robot.packets.size());
	}

	@Test
	public void peripheralWithoutTheServiceIsDisconnected() {
		// The robot's service is not found, so the link goes from state 2 to state 0 with no
		// services line.
		RobotPeripheral robot = connect(UUID.randomUUID());
		assertEquals(asList("device " + ADDRESS + " 'Robot' -40", "state 2", "state 0"), events.take());
		assertFalse(robot.gatt().isConnected());
	}

	private static String hex(java.util.List<byte[]> packets) {
		StringBuilder text = new StringBuilder();
		for (byte[] packet : packets) {
			text.append(PluginActivity.bytesToHex(packet)).append(' ');
		}
		return text.toString().trim();
	}

	private static byte[] bytes(int count, int first) {
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			data[i] = (byte) (first + i);
		}
		return data;
	}

	@Test
	public void sendMergesWritesIntoPacketsPacedByTxFlag() {
		RobotPeripheral robot = connect(RobotPeripheral.SERVICE_UUID);
		events.clear();
		// Returns the running total accepted: 3, 15, 22, 32. Only the first packet goes out before
		// TXFLAG acknowledges it.
		assertEquals(3, activity.transmitData(bytes(3, 1), 3));
		assertEquals(15, activity.transmitData(bytes(12, 0x10), 12));
		assertEquals(22, activity.transmitData(bytes(7, 0x20), 7));
		assertEquals(32, activity.transmitData(bytes(10, 0x30), 10));
		assertEquals(1, robot.packets.size());

		looper.idle();
		// Each packet is a length byte followed by data. The 12 and 7 bytes merge into 19 (0x13),
		// but adding the 10 would make 29, over 20, so those 10 follow as 0x0a.
		assertEquals("03010203 "
				+ "13" + PluginActivity.bytesToHex(bytes(12, 0x10)) + PluginActivity.bytesToHex(bytes(7, 0x20)) + " "
				+ "0a" + PluginActivity.bytesToHex(bytes(10, 0x30)), hex(robot.packets));
		// Positions are reported per packet, so 15, which falls inside the merged packet, never
		// appears.
		assertEquals(asList("transmitted 3", "transmitted 22", "transmitted 32"), events.take());

		robot.packets.clear();
		activity.transmitData(bytes(20, 0), 20);
		looper.idle();
		assertEquals("14" + PluginActivity.bytesToHex(bytes(20, 0)), hex(robot.packets));

		robot.packets.clear();
		activity.enableLongMessage();
		activity.transmitData(bytes(25, 0), 25);
		looper.idle();
		// Long messages split the 25 bytes as 19 and 6, headed 0x33 and 0x26 instead of 0x13 and
		// 0x06.
		assertEquals("33" + PluginActivity.bytesToHex(bytes(19, 0)) + " 26" + PluginActivity.bytesToHex(bytes(6, 19)),
				hex(robot.packets));

		robot.packets.clear();
		// Not counted: 77 is 32 + 20 + 25. Nothing is sent and the gatt closes.
		assertEquals(77, activity.transmitData(new byte[16385], 16385));
		looper.idle();
		assertTrue(robot.packets.isEmpty());
		assertTrue(robot.gatt().isClosed());
	}

	@Test
	public void receiveReportsDataAndEchoesTheCountToRxFlag() {
		RobotPeripheral robot = connect(RobotPeripheral.SERVICE_UUID);
		events.clear();
		robot.send(new byte[] {1, 2, 3});
		// RXFLAG echoes the count of bytes received so far: 0, then 3, then 3 + 255 = 258, which
		// wraps to 2.
		robot.send(new byte[255]);
		looper.idle();
		assertEquals("data 010203", events.get(0));
		assertEquals(asList((byte) 0, (byte) 3, (byte) 2), robot.rxFlags);
	}

	@Test
	public void disconnectWaitsForTheUnacknowledgedPacket() throws InterruptedException {
		RobotPeripheral robot = connect(RobotPeripheral.SERVICE_UUID);
		events.clear();
		activity.disconnectDevice();
		// Nothing is unacknowledged, so the close is immediate.
		assertTrue(robot.gatt().isClosed());
		looper.idle();
		assertEquals(asList("state 0"), events.take());

		robot = connect(RobotPeripheral.SERVICE_UUID);
		activity.transmitData(bytes(5, 0), 5);
		// The 5-byte packet is unacknowledged, so the close waits for the TXFLAG change that the
		// looper delivers.
		activity.disconnectDevice();
		assertFalse(robot.gatt().isClosed());
		looper.idle();
		assertTrue(robot.gatt().isClosed());

		robot = connect(RobotPeripheral.SERVICE_UUID);
		robot.setAcknowledging(false);
		activity.transmitData(bytes(5, 0), 5);
		activity.disconnectDevice();
		// With no acknowledgment, the close comes after 2000 ms, not at 1999.
		looper.idleFor(Duration.ofMillis(1999));
		assertFalse(robot.gatt().isClosed());
		looper.idleFor(Duration.ofMillis(1));
		assertTrue(robot.gatt().isClosed());

		// TXFLAG changes on a thread of the Bluetooth stack, which has no looper.
		robot = connect(RobotPeripheral.SERVICE_UUID);
		robot.setAcknowledging(false);
		activity.transmitData(bytes(5, 0), 5);
		activity.transmitData(bytes(5, 5), 5);
		activity.disconnectDevice();
		// Although it arrives off the main thread, the acknowledgment still frees the queued
		// second packet once the looper runs. That packet's own missing acknowledgment then delays
		// the close by 2000 ms.
		Thread binder = new Thread(robot::acknowledge);
		binder.start();
		binder.join();
		looper.idle();
		assertEquals(2, robot.packets.size());
		looper.idleFor(Duration.ofMillis(2000));
		assertTrue(robot.gatt().isClosed());
	}

	@Test
	public void lateAnswerOnAnEarlierConnectionLeavesTheQueueAlone() {
		connect(RobotPeripheral.SERVICE_UUID);
		BluetoothGatt earlier = shadowOf(device).getBluetoothGatts().get(0);
		RobotPeripheral robot = connect(RobotPeripheral.SERVICE_UUID);
		robot.send(new byte[] {1});
		// The RXFLAG write is in flight and the packet waits behind it when the earlier gatt answers.
		looper.runOneTask();
		activity.transmitData(bytes(5, 0), 5);
		// A write answer from the replaced gatt must not count for the RXFLAG write, so the packet
		// waits until the looper delivers the real answer.
		BluetoothCommand.callback.onCharacteristicWrite(earlier, null, BluetoothGatt.GATT_SUCCESS);
		assertTrue(robot.packets.isEmpty());
		looper.idle();
		assertEquals(1, robot.packets.size());
	}

	@Test
	public void refusedWriteMovesTheQueueOn() {
		RobotPeripheral robot = connect(RobotPeripheral.SERVICE_UUID);
		events.clear();
		// The refusal lasts until the robot next posts, so it hits the packet write, which leads
		// to state 0. The RXFLAG write of 1 for the received byte still goes out.
		robot.refuseNextWrite();
		activity.transmitData(bytes(5, 0), 5);
		assertTrue(robot.packets.isEmpty());

		robot.send(new byte[] {7});
		looper.idle();
		assertEquals(asList("state 0", "data 07"), events.take());
		assertEquals(asList((byte) 0, (byte) 1), robot.rxFlags);
	}
}
