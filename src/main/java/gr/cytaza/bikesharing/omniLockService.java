/*
 * Bound Android service that keeps one BluetoothGatt connection to a Bluetooth LE lock device and
 * passes GATT events to app components as local broadcasts. A client gets the instance through
 * LocalBinder, calls initialize(), then connect(adapter, address). When the link comes up, the
 * callback starts service discovery and broadcasts ACTION_GATT_SERVICES_DISCOVERED, after which
 * the read, notification and write methods can be used. The lock service and its TX/RX
 * characteristic UUIDs are static fields chosen from the "ProjectID" preference by
 * setCharacteristicsValues(), which runs again before each lock-service operation and each
 * characteristic broadcast. Read results, notifications and write confirmations arrive as Intents
 * whose byte-array extra key depends on which characteristic sent them, and unbinding closes the
 * connection.
 */
package gr.cytaza.bikesharing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

// Service for managing connection and data communication with a GATT server
// Activities communicate with the Service
// through Intents and callbacks
public class omniLockService extends Service {
	/**
	 * Log tag used by every Log call in the service, including showMessage().
	 */
	private final static String TAG = "omniLockService";

	public final static String ACTION_BOND_STATE_CHANGED = "gr.cytaza.omnilock.ACTION_BOND_STATE_CHANGED";
	/**
	 * Both are sent with no extras from onConnectionStateChange, when the link comes up and when
	 * it drops.
	 */
	public final static String ACTION_GATT_CONNECTED = "gr.cytaza.omnilock.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "gr.cytaza.omnilock.ACTION_GATT_DISCONNECTED";

	public final static String ACTION_GATT_TX_NOTIFICATION_COMPLETED = "gr.cytaza.omnilock.ACTION_GATT_TX_NOTIFICATION_COMPLETED";
	/**
	 * Sent only after discovery succeeds. Clients should wait for it, because the read, notify and
	 * write methods look services up in the discovered set.
	 */
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "gr.cytaza.omnilock.ACTION_GATT_SERVICES_DISCOVERED";
	/**
	 * Carries raw characteristic bytes under one of the EXTRA keys below, chosen by
	 * broadcastUpdate(String, BluetoothGattCharacteristic).
	 */
	public final static String ACTION_DATA_AVAILABLE = "gr.cytaza.omnilock.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "gr.cytaza.omnilock.EXTRA_DATA";
	public final static String EXTRAS_DEVICE_BATTERY = "gr.cytaza.omnilock.EXTRAS_DEVICE_BATTERY";
	/**
	 * Sent only for a write that reports GATT_SUCCESS. A failed write produces no broadcast.
	 */
	public final static String ACTION_ON_WRITE_CHAR = "gr.cytaza.omnilock.ACTION_ON_WRITE_CHAR";

	/**
	 * Broadcast with no extras when the lock service or the characteristic an operation needs is
	 * not present on the connected device.
	 */
	public final static String DEVICE_DOES_NOT_SUPPORT_FUNCTION = "gr.cytaza.omnilock.DEVICE_DOES_NOT_SUPPORT_FUNCTION";

	/**
	 * Each of these extras holds the raw byte[] value of the matching characteristic. Nothing here
	 * converts them to strings.
	 */
	public final static String EXTRAS_DEVICE_NAME = "gr.cytaza.omnilock.EXTRAS_DEVICE_NAME";
	public final static String EXTRAS_DEVICE_MANUFACTURER = "gr.cytaza.omnilock.EXTRAS_DEVICE_MANUFACTURER";
	public final static String EXTRAS_DEVICE_MODEL = "gr.cytaza.omnilock.EXTRAS_DEVICE_MODEL";
	public final static String EXTRAS_DEVICE_FIRMWARE = "gr.cytaza.omnilock.EXTRAS_DEVICE_FIRMWARE";
	public final static String EXTRAS_DEVICE_SOFTWARE = "gr.cytaza.omnilock.EXTRAS_DEVICE_SOFTWARE";

	// Reassigned per project in setCharacteristicsValues()
	public static UUID TX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
	/**
	 * RX is the characteristic that commands are written to. TX is read and subscribed to for
	 * replies. These initial values equal the else branch of setCharacteristicsValues().
	 */
	public static UUID RX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
	/**
	 * Static, so every caller sees the set last chosen by setCharacteristicsValues().
	 */
	public static UUID OMNILOCK_SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902). Writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to start sending notifications.
	 */
	public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID CCCD1 = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

	/**
	 * Standard Generic Access service (0x1800). readDeviceName() reads the Device Name
	 * characteristic (0x2A00) from it.
	 */
	public final static UUID DEVICE_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public final static UUID RX_CHAR2_UUID = UUID.fromString("00002a02-0000-1000-8000-00805f9b34fb");
	/**
	 * Final and never reassigned, but enableRXNotification() looks it up inside
	 * OMNILOCK_SERVICE_UUID, which depends on the project. Its values are broadcast under
	 * EXTRA_DATA.
	 */
	public final static UUID TX2_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9");
	public final static UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	/**
	 * Battery Level characteristic, read by readDeviceBattery().
	 */
	public final static UUID DEVICE_BATTERY_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	// Standard Battery service (0x180F), which holds the Battery Level characteristic (0x2A19)
	public final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	// Device information service
	public final static UUID DEVICE_SERVICE2_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Device Information string characteristics: manufacturer name (0x2A29), model number
	 * (0x2A24), firmware revision (0x2A26) and software revision (0x2A28).
	 */
	public final static UUID DEVICE_MANUFACTURER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_MODEL_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_FIRMWARE_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_SOFTWARE_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * The service's own connection states. They are separate from BluetoothProfile's constants and
     * are never broadcast.
     */
    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;
	
	/**
	 * connect() sets CONNECTING, the GATT callback sets CONNECTED or DISCONNECTED, and
	 * disconnect() sets DISCONNECTED. isConnected() is the only reader.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Fetched once and kept. The adapter below is fetched again on every initialize() call.
	 */
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Address that mBluetoothGatt was opened for. connect() compares against it to reuse the
	 * connection, and close() clears it together with mBluetoothGatt.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Null until connect() opens a connection and again after close(). readUnlockKey(),
	 * enableRXNotification() and the readDevice methods use it without checking, so they need a
	 * prior connect().
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Reads "ProjectID" from the default shared preferences, with "0" when it is absent, and sets
	 * all three lock UUIDs from one of two fixed sets. For example, "14" selects the 6e400001 set,
	 * while "2" or a missing key selects the 0783b03e set. The match is an exact string
	 * comparison, so "014" or " 14" fall to the else branch.
	 */
	public void setCharacteristicsValues(){
		SharedPreferences options=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String projectId=options.getString("ProjectID", "0");

		// The listed IDs are 1, 12 and 14 through 27. Every other value, including "0", takes the
		// else branch.
		if(	(projectId.equals("1")) ||
			(projectId.equals("14")) ||
			(projectId.equals("15")) ||
			(projectId.equals("16")) ||
			(projectId.equals("17")) ||
			(projectId.equals("18")) ||
			(projectId.equals("19")) ||
			(projectId.equals("20")) ||
			(projectId.equals("21")) ||
			(projectId.equals("22")) ||
			(projectId.equals("23")) ||
			(projectId.equals("24")) ||
			(projectId.equals("25")) ||
			(projectId.equals("26")) ||
			(projectId.equals("27")) ||
			(projectId.equals("12"))
			)
		{
			// Each branch assigns all three fields, so the result never depends on an earlier
			// call.
			OMNILOCK_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
			TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
			RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
		}
		else {
			OMNILOCK_SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
			TX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
			RX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
		}
	}
	
	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Acts only on newState, ignoring the status argument. Intermediate states such as
		// connecting or disconnecting send nothing.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
				gatt.readRemoteRssi();
			} 
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				// mBluetoothGatt and the stored address are kept here, so a later connect() to the
				// same address reconnects through the existing object.
				mConnectionState = STATE_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			}
		}
		
		// A failed discovery is only logged, and clients receive no broadcast for it.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " +mBluetoothGatt);
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} 
			else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		
		// Failed reads broadcast nothing. Successful ones reach receivers as
		// ACTION_DATA_AVAILABLE.
		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE,  characteristic);
			}
		}
		
		// Notifications enabled by enableTXNotification() or enableRXNotification() share
		// ACTION_DATA_AVAILABLE with read results. Receivers tell them apart only by the extra
		// key.
		@Override
		// Notification of a changed characteristic value
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		// On success it broadcasts the written characteristic's value using the same key mapping.
		// An RX write matches none of the listed UUIDs, so it lands in the EXTRA_DATA fallback.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			showMessage("onCharacteristicWrite");
			Log.v(TAG, "onCharacteristicWrite status:" + status);
			if (status==BluetoothGatt.GATT_SUCCESS) {
				Log.v(TAG, "onCharacteristicWrite callback GATT_SUCCESS");
				broadcastUpdate(ACTION_ON_WRITE_CHAR,characteristic);
			} 
		}
	};

	/**
	 * Sends an action with no extras. LocalBroadcastManager delivers it only to receivers inside
	 * this app process.
	 */
	private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Maps the characteristic's UUID to an extra key and sends its raw bytes. For example, a TX
	 * notification goes under EXTRA_DATA, a Battery Level read under EXTRAS_DEVICE_BATTERY, and
	 * any UUID not listed under EXTRA_DATA.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
    	// TX_CHAR_UUID is static and follows the preference, so it is refreshed before the
    	// comparison below.
    	setCharacteristicsValues();

        if(TX_CHAR_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        else if(TX2_CHAR_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        else if(DEVICE_NAME_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRAS_DEVICE_NAME, characteristic.getValue());
        }
        else if(DEVICE_MANUFACTURER_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRAS_DEVICE_MANUFACTURER, characteristic.getValue());
        }
        else if(DEVICE_MODEL_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRAS_DEVICE_MODEL, characteristic.getValue());
        }
        else if(DEVICE_FIRMWARE_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRAS_DEVICE_FIRMWARE, characteristic.getValue());
        }
        else if(DEVICE_SOFTWARE_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRAS_DEVICE_SOFTWARE, characteristic.getValue());
        }
        else if(DEVICE_BATTERY_UUID.equals(characteristic.getUuid())) {
        	intent.putExtra(EXTRAS_DEVICE_BATTERY, characteristic.getValue());
        }
        else {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * getService() is package-private, so only in-process clients in this package can reach the
	 * service instance through the binder.
	 */
	public class LocalBinder extends Binder {
		omniLockService getService() {
			return omniLockService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client binding gets the same binder and therefore the same service instance.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Release the GATT connection when the client unbinds.
		close();
		// close() has already released the GATT object, so no connection survives unbinding.
		// Service.onUnbind returns false by default, so onRebind is not requested.
		return super.onUnbind(intent);
	}
	
	/**
	 * One binder per service instance, created during construction before any call to onBind().
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Must run before disconnect() and readCharacteristic(), which return early while
	 * mBluetoothAdapter is null. connect() takes its own adapter and does not depend on it.
	 * Returns false if the system Bluetooth service or its adapter is unavailable.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	// Connects to the GATT server hosted on the Bluetooth LE device.
	//  The connection result is reported asynchronously through the GATT callback.
	//  @return Return true if the connection is initiated successfully.
	public boolean connect(BluetoothAdapter adapter, String address) {
		BluetoothDevice device;
		
		// When both arguments are missing, one combined warning is logged. The next two checks
		// cover each one alone.
		if (adapter == null && address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized AND unspecified address.");
            return false;
        }
		
		if(adapter==null){
			Log.w(TAG, "BluetoothAdapter not initialized.");
			return false;
		}
		if(address==null){
			Log.w(TAG, "Unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& (mBluetoothGatt != null)) {
			// Same address with a GATT object still held: it reconnects on that object and keeps
			// the existing callback. If the reconnect request fails, the state is left unchanged
			// and false is returned.
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}
		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address
		// instead of returning null.
		device = adapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// A connection still held to another address is released first.
		close();
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// The address is stored only after a new GATT object exists, so the next connect() to the
		// same address takes the reuse path above.
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

    /**
     * Follows the last state written. After disconnect() it turns false at once, before the
     * callback confirms the link is down.
     */
    public boolean isConnected() {
        return (mConnectionState==STATE_CONNECTED);
    }

	/**
	 * Drops the link but keeps mBluetoothGatt and the address, so connect() to the same address
	 * can reconnect. close() releases them.
	 */
	public void disconnect() {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
        mConnectionState=STATE_DISCONNECTED;
	}

	/**
	 * Does nothing if no GATT object is held. Clearing the address makes the next connect() open a
	 * fresh connection. mConnectionState is left as it was.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
            return;
        }
		Log.w(TAG, "mBluetoothGatt closed");
		mBluetoothDeviceAddress = null;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	// Request a read on a given BluetoothGattCharacteristic. The read result is reported asynchronously through the onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)  callback.
	//  characteristic The characteristic to read from.
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// The request's boolean result is not passed back. The value arrives later through
		// onCharacteristicRead as ACTION_DATA_AVAILABLE.
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	
	/**
	 * Reads the lock's TX characteristic, and its bytes arrive under EXTRA_DATA. A missing service
	 * or characteristic is only logged here, while the enable and write methods also broadcast
	 * DEVICE_DOES_NOT_SUPPORT_FUNCTION.
	 */
	public void readUnlockKey( ) {
    	setCharacteristicsValues();

    	BluetoothGattService RxService = mBluetoothGatt.getService(OMNILOCK_SERVICE_UUID);
		if (RxService == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
		if (TxChar == null) {
			Log.d(TAG, "Char not found!");
			return;
		}
		// The request can return false, for instance while another GATT operation is still
		// pending. That result is only logged.
		boolean status = mBluetoothGatt.readCharacteristic(TxChar);
		Log.v(TAG, "Tx = " + status);
	}
	
	
	/**
	 * Reads Device Name from Generic Access, and the bytes arrive under EXTRAS_DEVICE_NAME.
	 * Requires an open, discovered connection.
	 */
	public void readDeviceName() {
		BluetoothGattService Service = mBluetoothGatt.getService(DEVICE_SERVICE_UUID);
		if (Service == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic Char = Service.getCharacteristic(DEVICE_NAME_UUID);
		if (Char == null) {
			Log.d(TAG, "Device name not found!");
			return;
		}
		boolean status = mBluetoothGatt.readCharacteristic(Char);
		Log.v(TAG, "Device name = " + status);
	}
	
	
	/**
	 * Reads from the Device Information service, and the bytes arrive under
	 * EXTRAS_DEVICE_MANUFACTURER. The model, firmware and software readers below follow the same
	 * steps with their own characteristic and extra key.
	 */
	public void readDeviceManufacturer() {
		BluetoothGattService Service = mBluetoothGatt.getService(DEVICE_SERVICE2_UUID);
		if (Service == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic Char = Service.getCharacteristic(DEVICE_MANUFACTURER_UUID);
		if (Char == null) {
			Log.d(TAG, "Device name not found!");
			return;
		}
		boolean status = mBluetoothGatt.readCharacteristic(Char);
		Log.v(TAG, "Device name = " + status);
	}
	
	
	/**
	 * Bytes arrive under EXTRAS_DEVICE_MODEL.
	 */
	public void readDeviceModel() {
		BluetoothGattService Service = mBluetoothGatt.getService(DEVICE_SERVICE2_UUID);
		if (Service == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic Char = Service.getCharacteristic(DEVICE_MODEL_UUID);
		if (Char == null) {
			Log.d(TAG, "Device name not found!");
			return;
		}
		boolean status = mBluetoothGatt.readCharacteristic(Char);
		Log.v(TAG, "Device name = " + status);
	}
	
	
	/**
	 * Bytes arrive under EXTRAS_DEVICE_FIRMWARE.
	 */
	public void readDeviceFirmware() {
		BluetoothGattService Service = mBluetoothGatt.getService(DEVICE_SERVICE2_UUID);
		if (Service == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic Char = Service.getCharacteristic(DEVICE_FIRMWARE_UUID);
		if (Char == null) {
			Log.d(TAG, "Device name not found!");
			return;
		}
		boolean status = mBluetoothGatt.readCharacteristic(Char);
		Log.v(TAG, "Device name = " + status);
	}
	
	
	/**
	 * Bytes arrive under EXTRAS_DEVICE_SOFTWARE.
	 */
	public void readDeviceSoftware() {
		BluetoothGattService Service = mBluetoothGatt.getService(DEVICE_SERVICE2_UUID);
		if (Service == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic Char = Service.getCharacteristic(DEVICE_SOFTWARE_UUID);
		if (Char == null) {
			Log.d(TAG, "Device name not found!");
			return;
		}
		boolean status = mBluetoothGatt.readCharacteristic(Char);
		Log.v(TAG, "Device name = " + status);
	}
	
	
	/**
	 * Reads DEVICE_BATTERY_UUID from BATTERY_SERVICE_UUID; the bytes arrive under
	 * EXTRAS_DEVICE_BATTERY.
	 */
	public void readDeviceBattery() {
		BluetoothGattService Service = mBluetoothGatt.getService(BATTERY_SERVICE_UUID);
		if (Service == null) {
			Log.d(TAG, "Device service not found!");
			return;
		}
		BluetoothGattCharacteristic Char = Service.getCharacteristic(DEVICE_BATTERY_UUID);
		if (Char == null) {
			Log.d(TAG, "Device name not found!");
			return;
		}
		boolean status = mBluetoothGatt.readCharacteristic(Char);
		Log.v(TAG, "Device name = " + status);
	}

	

	/**
	 * Subscribes to TX in two steps. setCharacteristicNotification lets Android deliver
	 * onCharacteristicChanged, and the CCCD write asks the lock to send notifications. Without a
	 * connection it returns silently.
	 */
	public void enableTXNotification() {
    	setCharacteristicsValues();

    	if (mBluetoothGatt != null) {
			// Tx notification
            BluetoothGattService txService = mBluetoothGatt.getService(OMNILOCK_SERVICE_UUID);
            if (txService == null) {
            	showMessage("Rx service not found!");
        		broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
                return;
            }
            BluetoothGattCharacteristic txChar = txService.getCharacteristic(TX_CHAR_UUID);
            if (txChar == null) {
            	showMessage("Tx charateristic not found!");
        		broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
                return;
            }
            mBluetoothGatt.setCharacteristicNotification(txChar,true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is asynchronous. Notifications start only after the peripheral
            // accepts it.
            mBluetoothGatt.writeDescriptor(descriptor);
		}
    }
	
	
	/**
	 * Same two steps as enableTXNotification() for TX2_CHAR_UUID.
	 * Needs an open connection.
	 */
	public void enableRXNotification() {
    	setCharacteristicsValues();

    	BluetoothGattService RxService = mBluetoothGatt.getService(OMNILOCK_SERVICE_UUID);
    	if (RxService == null) {
    		showMessage("Rx service not found!");
    		broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
    		return;
    	}
    	// The service searched here follows the ProjectID choice, while TX2_CHAR_UUID itself is
    	// fixed.
    	BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX2_CHAR_UUID);
		if (TxChar == null) {
			showMessage("Rx charateristic not found!");
    		broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
    		return;
		}
	    mBluetoothGatt.setCharacteristicNotification(TxChar,true);
	    BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
	    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	    mBluetoothGatt.writeDescriptor(descriptor);
    }
    
    
	/**
	 * Stores the value and write type on the lock's RX characteristic and queues the write. A true
	 * result means only that the write was queued, and confirmation comes later as
	 * ACTION_ON_WRITE_CHAR.
	 */
	public boolean writeRXCharacteristic(byte[] value,int writeType){
		setCharacteristicsValues();
		boolean result=false;
		//check mBluetoothGatt is available
		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt not found!");
			return false;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(OMNILOCK_SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
			return false;
		}
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
			return false;
		}
		RxChar.setValue(value);
		// The value and write type stay on the characteristic object, so they remain in place for
		// later operations on it.
		RxChar.setWriteType(writeType);
		result = mBluetoothGatt.writeCharacteristic(RxChar);
		Log.d(TAG,"write RXchar - status=" + result);


		return result;
	}
	
	
	public boolean writeRXCharacteristicCommand(byte[] value){
		// Unacknowledged write (no response from the peripheral). writeRXCharacteristicRequest
		// below uses the default acknowledged write.
		return((writeRXCharacteristic(value,BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)));
	}
	
	
	public boolean writeRXCharacteristicRequest(byte[] value){
		return((writeRXCharacteristic(value,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)));
	}
	
	
	private void showMessage(String msg)  {      
		// Only logs at error level. Nothing is shown to the user.
		Log.e(TAG, msg);
	}
	
	
	/**
	 * Returns null when no GATT object is held. Otherwise it returns the services found by
	 * discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) 
			return null;

		return mBluetoothGatt.getServices();
	}
	
}
