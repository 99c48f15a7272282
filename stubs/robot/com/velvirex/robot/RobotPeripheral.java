// Stand-in for the robot's BLE peripheral, for tests under Robolectric. It serves the robot's GATT
// service on the BluetoothGatt that the app opens to its device, hands every GATT callback on to the
// app later through the main looper, as a real Bluetooth stack does, and answers as the robot:
// it keeps the TXDATA packets it gets and acknowledges each by changing TXFLAG, keeps the RXFLAG
// values, and sends bytes to the app as RXDATA notifications.
package com.velvirex.robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RobotPeripheral extends BluetoothGattCallback
		implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	public static final UUID SERVICE_UUID = uuid(0xaaaaaaaa);
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic rxData;
	private final BluetoothGattCharacteristic rxFlag;
	private final BluetoothGattCharacteristic txData;
	private final BluetoothGattCharacteristic txFlag;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private ShadowBluetoothGatt shadowGatt;
	private BluetoothGattCallback app;
	private boolean acknowledging = true;
	private int taken;

	/** The TXDATA packets received, each as written. */
	public final List<byte[]> packets = new ArrayList<>();
	/** The values written to RXFLAG. */
	public final List<Byte> rxFlags = new ArrayList<>();

	private static UUID uuid(int signature) {
		return new UUID((long) signature << 32 | 2012299615L, -7161134476021456318L);
	}

	/**
	 * Serves the four characteristics under serviceUuid (SERVICE_UUID for the robot) on every GATT
	 * connection that the app opens to device.
	 */
	public RobotPeripheral(BluetoothDevice device, UUID serviceUuid) {
		service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rxData = characteristic(0xaa000000, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		rxFlag = characteristic(0xaa000001, BluetoothGattCharacteristic.PROPERTY_WRITE);
		txData = characteristic(0xaa000002, BluetoothGattCharacteristic.PROPERTY_WRITE);
		txFlag = characteristic(0xaa000003,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
		txFlag.setValue(new byte[] {0});
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	private BluetoothGattCharacteristic characteristic(int signature, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(signature),
				properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
					BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		this.gatt = gatt;
		shadowGatt = shadowOf(gatt);
		app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(this);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(rxData);
		shadowGatt.allowCharacteristicNotification(txFlag);
		shadowGatt.notifyConnection(gatt.getDevice().getAddress());
	}

	public ShadowBluetoothGatt gatt() {
		return shadowGatt;
	}

	/** Sends data to the app as an RXDATA notification. */
	public void send(byte[] data) {
		notify(rxData, data);
	}

	/**
	 * Has the app's next write refused. A refused write never reaches the robot, so the refusal
	 * holds until the robot next answers or sends.
	 */
	public void refuseNextWrite() {
		shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
	}

	/** A robot that is busy or gone takes packets but leaves TXFLAG as it is. */
	public void setAcknowledging(boolean acknowledging) {
		this.acknowledging = acknowledging;
	}

	/** Sets TXFLAG as the robot shows it to the next connection that reads it. */
	public void setTxFlag(int value) {
		txFlag.setValue(new byte[] {(byte) value});
	}

	/**
	 * Acknowledges the packets taken so far by changing TXFLAG at once, on the caller's thread, as
	 * a Bluetooth stack does on its own threads.
	 */
	public void acknowledge() {
		byte[] value = {(byte) taken};
		txFlag.setValue(value);
		app.onCharacteristicChanged(gatt, txFlag, value);
	}

	private void post(Runnable runnable) {
		shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
		handler.post(runnable);
	}

	private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
		post(() -> {
			characteristic.setValue(value);
			app.onCharacteristicChanged(gatt, characteristic, value);
		});
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		post(() -> app.onConnectionStateChange(gatt, status, newState));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		post(() -> app.onServicesDiscovered(gatt, status));
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		post(() -> app.onDescriptorWrite(gatt, descriptor, status));
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			byte[] value, int status) {
		post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			int status) {
		byte[] value = characteristic.getValue().clone();
		post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
		if (characteristic == rxFlag) {
			rxFlags.add(value[0]);
		} else if (characteristic == txData) {
			packets.add(value);
			taken++;
			if (acknowledging) {
				notify(txFlag, new byte[] {(byte) taken});
			}
		}
	}
}
