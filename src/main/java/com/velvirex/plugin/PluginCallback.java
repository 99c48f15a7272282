package com.velvirex.plugin;

public interface PluginCallback {
	void onDeviceDiscovered(String address, String name, int rssi);
	/**
	 * state uses BluetoothProfile values; disconnecting is reported as 0.
	 */
	void onConnectionStateChanged(int state);
	
	// Called once the service is found and its notifications are being enabled
	void onServicesDiscovered();
	
	// Users should send data to char when activated here
	void onCharacteristicsDiscovered();
	
	// On data changed is for notification type chars
	void onDataReceived(ByteArray data);
	
	void onFileOpen(String filename);
	
	/**
	 * position is txCounter, reduced modulo 256 whenever the send buffer empties.
	 */
	void onDataTransmitted(int position);	
}
