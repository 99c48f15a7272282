/*
 * Connects a Unity player activity to a Bluetooth LE peripheral, and adds Wi-Fi, file-open and
 * audio helpers. Scan results are stored by address and reported to a PluginCallback.
 * connectDevice opens GATT, and service discovery subscribes to every notify characteristic; the
 * last descriptor write then starts the TXFLAG/RXFLAG handshake. Outgoing bytes collect in
 * txBuffer and leave one length-prefixed packet at a time through sendNext, and each further
 * packet waits until the peer changes TXFLAG. Incoming RXDATA is acknowledged by writing a running
 * byte count to RXFLAG; GATT events call the callback with no null check, so it must be set before
 * connecting.
 */
package com.velvirex.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Public methods are the entry points; GATT callbacks and a main-looper handler change the same
 * fields, which is why sendLock, txBuffer and disconnectLock guard them.
 */
public class PluginActivity extends UnityPlayerActivity {

	// Static interfaces
	// Interface UUIDs
	private static final long MOST_SIG_BASE = 2012299615L;
	private static final long LEAST_SIG_BASE = -7161134476021456318L;
	
	/**
	 * Places the signature in the upper 32 bits and MOST_SIG_BASE in the lower 32. The base is
	 * positive and below 2^32, so the OR never overlaps the shifted bits; 0xaa000001 gives an msb
	 * whose upper half is aa000001.
	 */
	private static UUID newUUID(int signature) {
		long msb = (long)signature << 32 | MOST_SIG_BASE;
		
		return new UUID(msb, LEAST_SIG_BASE); 
	}

	private static final UUID FILTER_UUID =  new UUID(-5826682137627238010L, 2254578047884057025L);
	private static final UUID SERVICE_UUID = newUUID(0xaaaaaaaa);
	/**
	 * RXDATA carries incoming notifications, RXFLAG receives our count of received bytes, TXDATA
	 * takes outgoing packets, and a change in TXFLAG releases the next packet.
	 */
	private static final UUID RXDATA_UUID =  newUUID(0xaa000000);
	private static final UUID RXFLAG_UUID =  newUUID(0xaa000001);
	private static final UUID TXDATA_UUID =  newUUID(0xaa000002);
	private static final UUID TXFLAG_UUID =  newUUID(0xaa000003);
	
	/**
	 * Keyed by address, so a device seen again replaces its entry; connectDevice looks addresses
	 * up here.
	 */
	private Map<String, BluetoothDevice> devices = new HashMap<>();
	private BluetoothLeScanner bluetoothLeScanner;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattService service = null;
	/**
	 * Total bytes received modulo 256, because the byte type wraps; written to RXFLAG as the
	 * acknowledgement.
	 */
	private byte rxCounter;
	/**
	 * Bytes moved from txBuffer into packets; reduced modulo 256 once the buffer drains.
	 */
	private int txCounter;
	/**
	 * Pending outgoing bytes, always kept at the front; txBufferPointer is their count and the
	 * next free index.
	 */
	private byte[] txBuffer = new byte[16384];
	private int txBufferPointer;
	/**
	 * False while a packet is awaiting acknowledgement; a TXFLAG change sets it back to true.
	 */
	private boolean canSend = false;
	/**
	 * Last TXFLAG value seen, from 0 to 255; reset to -1, which matches none, on every connect.
	 */
	private int txFlag = -1;
	/**
	 * Set while a long message is being split into 19-byte pieces, and adds 0x20 to each packet
	 * header until the buffer is empty.
	 */
	private boolean longMessage = false;
	/**
	 * Once true, sendNext cuts the buffer into fixed slices and transmitData stops recording block
	 * sizes.
	 */
	private boolean longMessageEnabled = false;
	private PluginCallback callback;
	private boolean permissionLocation = false; 
	private boolean bluetoothEnabled = false;
	private boolean readStorage = false;
	private ScanCallback scanCallback = null;
	private final static int REQUEST_BLUETOOTH = 1;
	private final static int REQUEST_LOCATION = 2;
	private final static int REQUEST_READ_STORAGE = 3;
	private boolean wantToDisconnect = false;
	/**
	 * sendLock guards canSend, and sendNext takes it before txBuffer; disconnectLock serialises
	 * disconnect attempts.
	 */
	private Object sendLock = new Object();
	private Object disconnectLock = new Object();
	/**
	 * Sizes of the packets still to send, in order, used when long messages are off.
	 */
	private LinkedList<Integer> blockLength = new LinkedList<Integer>();
	/**
	 * Path waiting for delivery through onFileOpen; cleared after delivery so it is reported once.
	 */
	private String openFilePath;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE); 
		bluetoothAdapter = bluetoothManager.getAdapter();

		// On API 23 and later, location needs a runtime grant before BLE scans can return results;
		// older versions grant it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_LOCATION);
	    } else {
	    	permissionLocation = true;
	    }
		
		// Offers the location settings screen; returning from it goes through onActivityResult,
		// which may start the scan.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Location service is disabled");
	        builder.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
	                     Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                     startActivityForResult(intent, REQUEST_LOCATION);
	             }
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        builder.show();
		}
		
		// Only one request may be pending at a time, so storage is asked for once location is
		// answered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	    	readStorage = true;
	    }
		
        // Get intent and action
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only VIEW intents carry a file. A content URI's data is copied to a file in the cache and
        // a file URI keeps its path, for onFileOpen; other schemes are only logged.
        if(action != null && action.compareTo(Intent.ACTION_VIEW) == 0) {
        	String scheme = intent.getScheme();
        	if(scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
        		// Only the final name component of the URI's last segment is kept, so the copy is
        		// written directly inside the cache directory.
        		File file = new File(getCacheDir(), new File(intent.getData().getLastPathSegment()).getName());
        		try (InputStream in = getContentResolver().openInputStream(intent.getData());
        				OutputStream out = new FileOutputStream(file)) {
        			byte[] buffer = new byte[8192];
        			for (int n; (n = in.read(buffer)) != -1; )
        				out.write(buffer, 0, n);
        			openFilePath = file.getPath();
        		} catch(Exception e) {
        			Log.d("RoboPlugin", "exception: " + e.toString());
        		}
        		Log.d("RoboPlugin", "content " + openFilePath);
        	} else
        	if(scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
        		openFilePath = intent.getData().getPath();
        		Log.d("RoboPlugin", "file " + openFilePath);
        	} else
        	if(scheme.compareTo("http") == 0) {
        		Log.d("RoboPlugin", "http " + intent.getData());
        	} else
        	if(scheme.compareTo("ftp") == 0) {
        		Log.d("RoboPlugin", "ftp " + intent.getData());
        	}
        }
	}
	
	/**
	 * On KitKat and later, a failure to read LOCATION_MODE counts as disabled; older versions
	 * count any non-empty list of allowed providers as enabled.
	 */
	private boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }
	
	@Override
	protected void onActivityResult(final int request, int result, final Intent data) {
		if(request == REQUEST_BLUETOOTH) {
			// bluetoothEnabled only changes here, in answer to the enable request that startScan
			// makes.
			bluetoothEnabled = (result == Activity.RESULT_OK);
		}
		
		Log.d("RoboPlugin", "onActivityResult " +
		request + " " + result);
		Log.d("RoboPlugin", "onActivityResult " +
		permissionLocation + " " + bluetoothEnabled);		
		// Scanning needs all three conditions; for example, bluetooth just enabled but location
		// still off means no scan.
		if(permissionLocation && bluetoothEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isLocationEnabled())) {
			startScan();
		} 		
		super.onActivityResult(request, result, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if(requestCode == REQUEST_LOCATION) {
			permissionLocation = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			// Asking for storage only after location is answered keeps a single request pending.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_READ_STORAGE);
		}
		if(requestCode == REQUEST_READ_STORAGE) {
			readStorage = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			// If the callback is not set yet, the path stays pending and setCallback delivers it.
			if(readStorage && openFilePath != null && callback != null) {
				callback.onFileOpen(openFilePath);
				openFilePath = null;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Implemented in the audio-jni library, which the static block loads when the class
	 * initialises.
	 */
	private static native byte[] raw2ogg(float[] in);
	
	static {
		System.loadLibrary("audio-jni");
	}
	
	public void setCallback(PluginCallback callback) {
		this.callback = callback;
		// Covers a path already known when the callback arrives, for example before API 23, where
		// readStorage starts as true.
		if(openFilePath != null && readStorage ) {
			callback.onFileOpen(openFilePath);
			openFilePath = null;
		}
	}
	
	public void startScan() {
		Log.d("RoboPlugin", "startScan");
		// The scanner is fetched lazily and stays null while the adapter is off, which sends us to
		// the enable request below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothLeScanner == null) {
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		}
		
		if (!bluetoothAdapter.isEnabled() ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothLeScanner == null)) {
			Log.d("RoboPlugin", "requesting bluetooth" );
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    // The result comes back through onActivityResult, which calls startScan again once the
		    // conditions hold.
		    startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {				
				// Each callback is created once and reused, so stopScan can pass the same instance
				// to stop the scan.
				if(leScanCallback == null) {
					leScanCallback = new BluetoothAdapter.LeScanCallback() {					
						@Override
						public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
							addDevice(device, rssi);
						}
					};
				}
				bluetoothAdapter.startLeScan(null, leScanCallback);
			} else {
				ScanFilter filterOne = new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
				if(scanCallback == null) {
					scanCallback = new ScanCallback() {
						
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							BluetoothDevice device = result.getDevice();
							addDevice(device, result.getRssi());
						}
						
						@Override
						public void onBatchScanResults(List<ScanResult> results) {}							
						
						@Override
						public void onScanFailed(int errorCode) {}
					};
				}					
				bluetoothLeScanner.startScan(filters, settings,	scanCallback);
			}
		}
	}
	
	private void addDevice(BluetoothDevice device, int rssi) {
		String name = device.getName();
		String address = device.getAddress();
		Log.d("RoboPlugin", "device: " + name + " " + address);
		devices.put(address, device);
		try {
			// An exception thrown here, including a NullPointerException when no callback is set,
			// is logged so that it does not escape into the scan callback.
			callback.onDeviceDiscovered(address, name != null ? name : "", rssi);
		} catch(Exception e) {
			Log.d("RoboPlugin", "exception: " + e.toString());
		}
	}
	
	public void stopScan() {
		Log.d("RoboPlugin", "stopScan");
		// Stops whichever scan API startScan used at this API level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		} else {
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(scanCallback);
			}
		}
	}
	
	public void connectDevice(final String address) {			
		// Emptying the buffer and setting canSend first lets disconnectDevice close the old link
		// at once instead of deferring it.
		txBufferPointer = 0;
		canSend = true;
		
		disconnectDevice();			
		BluetoothCommand.resetQueue();
		service = null;
		rxCounter = 0;
		txCounter = 0;
		txBufferPointer = 0;
		canSend = false;
		// -1 matches no flag value, so the first TXFLAG read after subscribing always sets
		// canSend.
		txFlag = -1;
		blockLength.clear();
		wantToDisconnect = false;
		longMessage = false;
		longMessageEnabled = false;
		
		// BluetoothCommand is given the same GATT callback that connectGatt uses below.
		BluetoothCommand.callback = bluetoothGattCallback;
		if(bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
		}
		// autoConnect is false, so this is a direct connection attempt to a device found by the
		// scan.
		bluetoothGatt = devices.get(address).connectGatt(this, false, bluetoothGattCallback);
	}
	
	public void disconnectDevice() {
		// The deferred retry runs on the main looper, so any thread may call this.
		synchronized (disconnectLock) {
			if(bluetoothGatt == null)
				return;
			Log.d("RoboPlugin", "disconnectDevice: bluetoothGatt != null");
			// A disconnect is deferred while bytes are pending or a packet is still
			// unacknowledged; a TXFLAG change, or this retry after 2000 ms, completes it.
			if (txBufferPointer > 0 || !canSend) {
				wantToDisconnect = true;
				Log.d("RoboPlugin", "disconnectDevice: handler created");
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (wantToDisconnect) {
							// When the retry fires with the disconnect still wanted, pending data
							// is dropped and the send gate is forced open, so the next call takes
							// the immediate branch.
							txBufferPointer = 0;
							canSend = true;
							disconnectDevice();
						}
					}
				}, 2000);
			} else {		
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				bluetoothGatt = null;			
				wantToDisconnect = false;
				Log.d("RoboPlugin", "Device is disconnected. I'm sorry, but I can't do anything else.");
			}
		}
	}
	
	public int transmitData(byte[] data, int length) {
		// The result is the stream position: bytes already packetised plus bytes pending after the
		// append. On overflow it is only txCounter, and a disconnect is started.
		int remained = txCounter;
	
		synchronized(txBuffer) {		
			if(txBufferPointer + length > txBuffer.length) {
				disconnectDevice();
				return remained;
			}
			
			System.arraycopy(data, 0, txBuffer, txBufferPointer, length);
			txBufferPointer += length;
			remained += txBufferPointer;
			
			// Merges short writes into one packet of at most 19 bytes and never splits a write.
			// Queue [5] plus 10 gives [15]; adding 8 gives 23, so it becomes [15, 8]; a single
			// 30-byte write becomes its own block of 30.
			if(!longMessageEnabled) {
				Integer blockSize = blockLength.peekLast();
				if(blockSize == null) {
					blockSize = 0;
				} else {
					blockSize = blockLength.pollLast();
				}
				
				blockSize += length;
				if(blockSize <= 19) {
					blockLength.offer(blockSize);
				} else {
					if(blockSize > length)
						blockLength.offer(blockSize - length);
					blockLength.offer(length);
				}
			}
		}
		
		sendNext();
		return remained;
	}
	
	/**
	 * Two lowercase hex digits per byte, for the logs; Formatter treats a Byte as unsigned, so
	 * {0x13, -1} gives 13ff.
	 */
	public static String bytesToHex(byte[] bytes) {
	    StringBuilder result = new StringBuilder();
	    for (byte b: bytes) result.append(String.format("%02x", b));
	    return result.toString();
	}
	
	/**
	 * Sends at most one packet per call and then closes the gate; transmitData and each TXFLAG
	 * change call it again.
	 */
	private void sendNext() {
		int blockSize = 0;
		byte[] txBufferData = null;
		
		synchronized(sendLock) {
			if(!canSend)
				return;
			
			synchronized(txBuffer) {
				if (longMessageEnabled) {
					if(txBufferPointer == 0) 
						return;
					
					// With 45 bytes pending, long mode sends 19, 19 and then 7 bytes, with headers
					// 0x33, 0x33 and 0x27.
					if(txBufferPointer > 19) {
						blockSize = 19;
						longMessage = true;
					} else {
						blockSize = txBufferPointer;
					}
				} else {
					Integer blockSizeInteger = blockLength.poll();
					if(blockSizeInteger == null) 
						return;
					
					blockSize = blockSizeInteger;
				}
				
				txBufferData = new byte[1 + blockSize];
				// The header byte is the payload length; in long mode this is at most 19, below
				// the 0x20 flag bit.
				txBufferData[0] = (byte) blockSize;
				if(longMessage)
					txBufferData[0] |= 0x20;
				
				System.arraycopy(txBuffer, 0, txBufferData, 1, blockSize);
				// Shifts the rest of the buffer to index 0, keeping the front-aligned layout that
				// transmitData appends to.
				System.arraycopy(txBuffer, blockSize, txBuffer, 0, 
						txBufferPointer - blockSize);
				txBufferPointer -= blockSize;
				if(txBufferPointer == 0) {
					longMessage = false;
				}
				txCounter += blockSize;
			}
			
			// The gate is closed before the write, so a racing sendNext cannot send a second
			// packet before TXFLAG acknowledges the first.
			canSend = false;
		}
		
		Log.d("RoboPlugin", "sending length=" + txBufferData.length + " data=" + bytesToHex(txBufferData));
		writeCharacteristic(service, TXDATA_UUID, txBufferData);	
	}
	
	private void readCharacteristic(final BluetoothGattService service, final UUID uuid, boolean subscribe) {
		// A characteristic missing from the service is skipped without reading.
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
		if (characteristic == null) {
			return;
		}		
		readCharacteristic(characteristic, subscribe);
	}
	
	private void readCharacteristic(final BluetoothGattCharacteristic characteristic, boolean subscribe) {
		if (subscribe) {
			subscribeCharacteristic(characteristic);
		}
		BluetoothCommand.read(bluetoothGatt, characteristic);
	}
	
	private void subscribeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Enables notifications locally and then writes the standard configuration descriptor
		// 0x2902 on the peer; with no such descriptor, only the local part happens.
		Log.d("RoboPlugin", "setCharacteristicNotification: " + 
				Boolean.toString(bluetoothGatt.setCharacteristicNotification(characteristic, true)));
		BluetoothGattDescriptor descriptor =
				characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));		
		if (descriptor != null) {
			Log.d("RoboPlugin", "descriptor not null");
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			BluetoothCommand.writeDescriptor(bluetoothGatt, descriptor);
		}
	}
	
	private void writeCharacteristic(final BluetoothGattService service, final UUID uuid, 
			byte value[]) {
		// If the characteristic is missing, nothing is written.
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
		if (characteristic != null) {
			characteristic.setValue(value);
			BluetoothCommand.write(bluetoothGatt, characteristic);
		}
	}
	
	private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
		// Descriptor writes still outstanding; when the count reaches zero, onDescriptorWrite
		// starts the flag handshake.
		private int subs = 0;
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d("RoboPlugin", "onConnectionStateChange: " + Integer.toString(newState));
		    // newState is reassigned below, so a final copy is what the Runnable captures.
		    final int state = newState;	    
		    runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                // Discovery runs on the UI thread and is skipped once the service is known.
	                if (state == BluetoothProfile.STATE_CONNECTED) {	                    
	                    // We've just connected to the server, attempt to discover services
	                    if (service == null)
	                        gatt.discoverServices();
	                }
	            }
	        });
		    
		    // Listeners see only connected or disconnected for a teardown in progress.
		    if (newState == BluetoothProfile.STATE_DISCONNECTING) {
		    	// report disconnecting as disconnected
		    	newState = BluetoothProfile.STATE_DISCONNECTED;
		    }		    	
		    
		    callback.onConnectionStateChanged(newState);
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d("RoboPlugin", "onServicesDiscovered: " + Integer.toString(status));
			// Any status but GATT_SUCCESS drops the link.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				bluetoothGatt.disconnect();
				return;
			}
			
			List<BluetoothGattService> services = gatt.getServices();
			service = null;			
			
			for (BluetoothGattService s : services) {
				UUID gattUUID = s.getUuid();
				Log.d("RoboPlugin", "service: " + gattUUID);
				// If more than one service has the UUID, the last one in the list is used.
				if (gattUUID.equals(SERVICE_UUID))
					service = s;
			}
			
			// Service not found
			if (service == null) {
				Log.d("RoboPlugin", "service not found, disconnecting!");
				bluetoothGatt.disconnect();
				return;
			}
			
			// At least one characteristic should have NOTIFY property
			subs = 0;
			for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
				int property = characteristic.getProperties();
				// Every notify characteristic is subscribed, and each one adds one expected
				// onDescriptorWrite.
				if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					subscribeCharacteristic(characteristic);
					++subs;
				}
			}
			
			if (subs == 0) {
				Log.d("RoboPlugin", "no characteristics to subscribe, disconnecting!");
				bluetoothGatt.disconnect();
				return;
			}
			
			callback.onServicesDiscovered();	
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Each completion callback passes the finished operation to
			// BluetoothCommand.removeLast.
			BluetoothCommand.removeLast(gatt);
		}
		
		@Override
	    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothCommand.removeLast(gatt);
			Log.d("RoboPlugin", "onCharacteristicRead: " + Integer.toString(status));
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					// Reads reach the same handler as notifications, so the initial TXFLAG read
					// acts as the first flag change.
					refreshCharacteristic(gatt, characteristic);
			    }
				catch (Exception e) {
					Log.d("RoboPlugin", "exception: " + e.toString());
			    }            
			}            
	    }
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			refreshCharacteristic(gatt, characteristic);
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BluetoothCommand.removeLast(gatt);
			Log.d("RoboPlugin", "onDescriptorWrite: " + Integer.toString(status) + " subs: " + subs);
			// After the last subscription, TXFLAG is read to open the send gate, and the current
			// rxCounter is written so the peer learns our starting count.
			if (--subs == 0) {
				readCharacteristic(service, TXFLAG_UUID, false);
				byte[] array = new byte[1];				
				array[0] = rxCounter;
				writeCharacteristic(service, RXFLAG_UUID, array);
				callback.onCharacteristicsDiscovered();
			}
		}
		
		// Synchronized, so that reads and notifications do not interleave counter updates.
		private synchronized void refreshCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID uuid = characteristic.getUuid();
			if (uuid.equals(RXDATA_UUID)) {
				byte data[] = characteristic.getValue();
				int length = data.length;	
				// Wraps modulo 256: a count of 250 plus a 10-byte packet is written back as 4.
				rxCounter = (byte)(rxCounter + length);
				byte[] array = new byte[1];
				array[0] = rxCounter;
				writeCharacteristic(service, RXFLAG_UUID, array);
				Log.d("RoboPlugin", "receiving length=" + data.length + " data=" + bytesToHex(data));
				Log.d("RoboPlugin", "changing rxflag=" + rxCounter);
				callback.onDataReceived(new ByteArray(data));	
			}
			if (uuid.equals(TXFLAG_UUID)) {				
				byte data[] = characteristic.getValue();
				int length = data.length;			
				if (data != null && length > 0)
				{
					int txFlagCur = data[0] & 0xFF;
					Log.d("RoboPlugin", "txflag changed cur=" + txFlagCur + " prev=" + txFlag);
					// Only a changed value counts as an acknowledgement; the same value arriving
					// again leaves the gate closed.
					if (txFlag != txFlagCur) {
						synchronized(sendLock) {
							canSend = true;
						}
						if (wantToDisconnect) {
							disconnectDevice();
						}								
					}
					
					callback.onDataTransmitted(txCounter);

					// The reduction happens only with nothing pending, so the position already
					// reported stays consistent; for example, 300 becomes 44.
					if (txBufferPointer == 0) {
						if (txCounter >= 256) {
							txCounter = txCounter % 256;
						}
					}							
					txFlag = txFlagCur;				
					// Sends the next queued packet if the gate is open.
					sendNext();
				}
				else
				{
					Log.d("RoboPlugin", "txflag is empty!");
				}
			}
		}
	};
	
	public String getWiFiSSID() {		
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			// Returns null when Wi-Fi is off, when there is no connection info, or when an
			// exception occurs.
			if (!wifiManager.isWifiEnabled())
				return null;
			
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				// The SSID reported for a connected network is wrapped in double quotes, which are
				// removed here, so "Home" becomes Home.
				if (ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1, ssid.length()-1);
				}
				return ssid;
			}
		} catch (Exception e) {
			Log.d("RoboPlugin", e.toString());
		}
		return null;
	}
	
	public ByteArray compressAudio(float[] data) {
		Log.d("RoboPlugin", "compressAudio=" + data + " length=" + data.length);
		// The samples go to native raw2ogg, and the returned bytes are wrapped in a ByteArray.
		byte[] result = raw2ogg(data);
		return new ByteArray(result);
	}
	
	public void enableLongMessage() {
		Log.d("RoboPlugin", "longMessageEnabled = true");
		// Taken under the buffer lock so that the mode cannot change while transmitData or
		// sendNext is working on the buffer.
		synchronized (txBuffer) {
			longMessageEnabled = true;		
		}
	}
	
	public void connectToWiFi(String ssid) {		
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// Configures an open network (KeyMgmt NONE); WifiConfiguration expects an SSID given as
		// text to be quoted.
		wifiConfig.SSID = String.format("\"%s\"", ssid);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		Log.d("RoboPlugin", "SSID=" + wifiConfig.SSID);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		
		int netId = wifiManager.addNetwork(wifiConfig);
		Log.d("RoboPlugin", "netId=" + netId);
		wifiManager.disconnect();
		// With true, enableNetwork disables the other configured networks, so reconnect joins this
		// one.
		wifiManager.enableNetwork(netId, true);
		wifiManager.reconnect();
	}
	
	public void openWiFiSettings() {
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
	
	public float getScreenScale() {
	    // Display density, where 1.0 is a 160 dpi baseline and 2.0 is 320 dpi.
	    return getResources().getDisplayMetrics().density;
	}
}
