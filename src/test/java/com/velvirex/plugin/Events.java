/*
 * Records each PluginCallback call as one text line in the list itself, so tests compare whole
 * sequences; take() hands the lines out and starts afresh.
 */
package com.velvirex.plugin;

import java.util.ArrayList;
import java.util.List;

/** Unity's side in the tests: records each callback as a line. */
class Events extends ArrayList<String> implements PluginCallback {
	/**
	 * Quotes the name, so an empty one shows as ''.
	 */
	public void onDeviceDiscovered(String address, String name, int rssi) { add("device " + address + " '" + name + "' " + rssi); }
	public void onConnectionStateChanged(int state) { add("state " + state); }
	public void onServicesDiscovered() { add("services"); }
	public void onCharacteristicsDiscovered() { add("characteristics"); }
	public void onDataReceived(ByteArray data) { add("data " + PluginActivity.bytesToHex(data.getData())); }
	public void onFileOpen(String filename) { add("file " + filename); }
	public void onDataTransmitted(int position) { add("transmitted " + position); }

	/** The lines recorded since the last call. */
	List<String> take() {
		// A copy is needed because clear() empties this list and would empty the result too.
		List<String> taken = new ArrayList<>(this);
		clear();
		return taken;
	}
}
