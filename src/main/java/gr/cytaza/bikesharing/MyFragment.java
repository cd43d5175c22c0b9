/*
 * Drives a Bluetooth LE bike lock, tracks the phone's location and calls the bike-sharing REST
 * API, all from one fragment. The lock path is populateList, then scanLeDevice and
 * mLeScanCallback, then connectToLock. After that, OmniStatusChangeReceiver handles the lock
 * service broadcasts, decrypts lock replies into the lock-state fields and answers through the
 * one-write-at-a-time queue of sendCommand and processQueue. Location listeners and API callbacks
 * share state through the default SharedPreferences, where one method writes keys such as
 * latitude, UserID, Geofences or TheRentalID and another reads them. onCreate sets up helpers,
 * permissions and the first API fetches, service_init binds the lock service and registers the
 * receivers the lock path depends on, and onDestroy releases both.
 */
package gr.cytaza.bikesharing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

/**
 * Views, Bluetooth handles and lock state live in instance fields shared by the receivers,
 * callbacks and API methods below. Most of these reach the UI through getActivity() and
 * getContext(), which return null once the fragment is detached.
 */
public class MyFragment extends Fragment {

    public static final String TAG = "MyFragment";

    public static View view;

    /**
     * Request code checked in onRequestPermissionsResult; a grant delivered with it opens
     * QrScanActivity.
     */
    int MY_CAMERA_REQUEST_CODE=12345;
    /**
     * String flag that stays "0" until a location listener accepts a reading within its accuracy
     * limit, then becomes "1"; this class does not set it back to "0".
     */
    String got_location = "0";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. connectToLock creates an
     * instance directly when it is still null, so the field can be null between those points.
     */
    public omniLockService mService;
    public BluetoothDevice mDevice = null;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter mBtAdapter = null;
    /**
     * Mirrors the last GATT connected or disconnected broadcast. It is set on the receiver's
     * thread before the UI update that the same broadcast posts has run.
     */
    public boolean connectedStatus = false;
    private int mConnectTo = CONNECT_NONE;
    private static final int CONNECT_NONE = 1;
    private static final int CONNECT_LOCK = 2;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 2;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 3;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 4;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN = 5;

    /**
     * Bound to the looper of the thread that constructs the fragment; in this class it is used
     * only to post the scan timeout.
     */
    private Handler mHandler = new Handler();
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan timeout in milliseconds: 120000 ms is two minutes, after which the runnable posted by
     * scanLeDevice stops the scan.
     */
    private static final long SCAN_PERIOD = 120000;
    public boolean mScanning;
    public static final UUID[] OMNILOCK_SERVICE_UUID_ARRAY = {
            UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7")};

    /**
     * Devices seen in the current scan, kept to one entry per address by addDevice. populateList
     * replaces it with a fresh list on each call and points the adapter at the new one.
     */
    public List<BluetoothDevice> deviceList;
    private MyFragment.DeviceAdapter deviceAdapter;
    public ListView newDevicesListView;

    boolean isConnected;
    /**
     * Key byte taken from byte 2 of a decrypted CMD_KEY reply. The unlock confirmation and lock
     * replies are built with it, so until a key arrives they use Java's default 0.
     */
    public byte omni_key;
    /**
     * Status and battery bytes copied from bytes 5 and 6 of a decrypted CMD_STATUS reply, stored
     * as sent.
     */
    public byte omni_status;
    public byte omni_battery;
    /**
     * Lock flags set from CMD_STATUS, CMD_UNLOCK and CMD_LOCKED replies. The status reply sets the
     * two flags as opposites, while each of the other two replies sets only one of them.
     */
    boolean mLockState = false;
    boolean mLockStateFree = false;
    /**
     * Pending lock commands in send order. The head stays here until writeRXCharacteristicCommand
     * accepts it, so a refused write can be retried.
     */
    private LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
    /**
     * True while one write is in flight. It is a boxed Boolean that starts as null, and
     * processQueue compares it with false, which unboxes it; onCreate therefore sets it to false
     * before any command is sent.
     */
    private Boolean mWaitingWriteChar;
    /**
     * Switched between the CONNECTED and DISCONNECTED codes by the GATT receiver, on the UI
     * thread.
     */
    private int mState = OMNILOCK_PROFILE_DISCONNECTED;
    private static final int OMNILOCK_PROFILE_READY = 10;
    private static final int OMNILOCK_PROFILE_CONNECTED = 20;
    private static final int OMNILOCK_PROFILE_DISCONNECTED = 21;
    /**
     * Rental controls and loader animations from the activity layout. The GATT receiver and
     * NoConnectionUpdateElements look them up when they are first needed, and they stay null on
     * screens that lack them.
     */
    public Button doRental;
    public GifTextView loaderNew;
    public SwipeButton enableButton;
    public GifTextView loader;
    /**
     * The fail and success animations are each decoded once, on first need, and then reused for
     * both loader views.
     */
    public GifDrawable gifFromResourceLoading = null;
    public GifDrawable gifFromResourceLoaded = null;


    /**
     * Target lock address, compared with device.toString() for each scan result. populateList sets
     * it before it starts the scan; the comparison dereferences it, so it must be set before
     * results arrive.
     */
    public String TheBikeTag = null;
    /** Set by service_init, so onDestroy unbinds and unregisters what it took. */
    boolean serviceStarted = false;
    int RSSI;
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int ERL_PROFILE_CONNECTED = 20;
    private static final int ERL_PROFILE_DISCONNECTED = 21;


    /**
     * Starts a scan for the lock whose address is bikeTag and shows the devices found in
     * newDevices. A fresh list is made on each call while the adapter is kept, so a second call
     * empties the shown rows instead of appending to them. The adapter is created with
     * getContext(), so the first call needs an attached fragment.
     */
    public void populateList(ListView newDevices, String bikeTag) {
        deviceList = new ArrayList<>();
        if (deviceAdapter == null) {
            deviceAdapter = new MyFragment.DeviceAdapter(getContext(), deviceList);
        }
        deviceAdapter.devices = deviceList;
        TheBikeTag = bikeTag;
        newDevicesListView = newDevices;
        newDevicesListView.setAdapter(deviceAdapter);
        scanLeDevice(true);
    }

    /**
     * List adapter over a BluetoothDevice list. getItemId returns the row position, and each row
     * shows only the device address in text1 of the platform's two-line layout.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<BluetoothDevice> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given; otherwise it inflates simple_list_item_2
            // with attachToRoot false, so the ListView attaches the row itself.
            ViewGroup activeView;
            if (view != null)
                activeView = (ViewGroup) view;
            else
                activeView = (ViewGroup) inflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            BluetoothDevice device = devices.get(i);
            ((TextView) activeView.findViewById(android.R.id.text1)).setText(device.getAddress());
            return activeView;
        }
    }

    /**
     * Binds omniLockService, then registers the pairing receiver on the activity and the GATT
     * receiver with LocalBroadcastManager. serviceStarted is set first so that onDestroy undoes
     * all three steps. BIND_AUTO_CREATE starts the service if needed, and mService stays null
     * until onServiceConnected arrives asynchronously after the bind.
     */
    public void service_init() {
        serviceStarted = true;
        Intent bindIntent = new Intent(getContext(), omniLockService.class);
        getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Pairing and bond-state intents are system broadcasts and so need the activity's
        // registration, while lock events come through the local broadcast manager registered on
        // the next line.
        getActivity().registerReceiver(mPairingRequestReceiver, filter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(OmniStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * onServiceConnected gets the service object through LocalBinder and calls initialize on it
     * before it is used. onServiceDisconnected clears mService, so later code sees that no service
     * is present.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((omniLockService.LocalBinder) rawBinder).getService();
            mService.initialize();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Lists the lock service actions that OmniStatusChangeReceiver tests for; an action left out
     * of this filter never reaches the receiver. The method is static, so it needs no fragment
     * instance.
     */
    static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(omniLockService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(omniLockService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(omniLockService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(omniLockService.DEVICE_DOES_NOT_SUPPORT_FUNCTION);
        intentFilter.addAction(omniLockService.ACTION_GATT_TX_NOTIFICATION_COMPLETED);
        intentFilter.addAction(omniLockService.ACTION_ON_WRITE_CHAR);
        intentFilter.addAction(omniLockService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(omniLockService.EXTRA_DATA);
        intentFilter.addAction(omniLockService.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Handles lock service broadcasts. Connect and disconnect switch the rental controls between
     * active and dimmed, service discovery turns on notifications, data broadcasts carry lock
     * replies, and write-complete broadcasts release the next queued command.
     */
    public final BroadcastReceiver OmniStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((action.equals(omniLockService.ACTION_GATT_CONNECTED)) || (action.equals(omniLockService.ACTION_GATT_DISCONNECTED))) {
                // The rental controls belong to the activity layout and may not exist when the
                // fragment starts, so they are looked up on each connect or disconnect until they
                // are found. If the activity is null after detach, the lookup fails into the empty
                // catch and the fields stay null.
                if (doRental == null || loaderNew == null) {
                    try {
                        doRental = (Button) getActivity().findViewById(R.id.btn_dorental);
                        loaderNew = getActivity().findViewById(R.id.loadingNew);
                    } catch (Exception ex) {
                    }
                }

                if (enableButton == null || loader == null) {
                    try {
                        enableButton = getActivity().findViewById(R.id.swipe_btn);
                        loader = getActivity().findViewById(R.id.loading);
                    } catch (Exception ex) {
                    }
                }

            }

            // connectedStatus changes at once on the receiver's thread, while the view changes and
            // mState are posted to the UI thread.
            if (action.equals(omniLockService.ACTION_GATT_CONNECTED)) {

                connectedStatus = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Full opacity and the enabled state mark the controls as usable. If the
                        // success animation fails to decode, the field stays null and the loaders
                        // get a null background, which removes the one they had.
                        if (doRental != null) {
                            doRental.setAlpha((float) 1.0);
                            doRental.setEnabled(true);
                            doRental.setClickable(true);
                            try {
                                if (gifFromResourceLoaded == null) {
                                    gifFromResourceLoaded = new GifDrawable(getContext().getResources(), R.drawable.loading_bike_success);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (loader != null) {
                                loader.setBackground(gifFromResourceLoaded);
                            }
                            if (loaderNew != null) {
                                loaderNew.setBackground(gifFromResourceLoaded);
                            }
                        }

                        // The swipe-button branch repeats the same steps, so whichever of the two
                        // control sets the current screen has gets updated.
                        if (enableButton != null) {
                            enableButton.setAlpha((float) 1.0);
                            enableButton.setEnabled(true);
                            try {
                                if (gifFromResourceLoaded == null) {
                                    gifFromResourceLoaded = new GifDrawable(getContext().getResources(), R.drawable.loading_bike_success);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (loader != null) {
                                loader.setBackground(gifFromResourceLoaded);
                            }
                            if (loaderNew != null) {
                                loaderNew.setBackground(gifFromResourceLoaded);
                            }
                        }

                        mState = OMNILOCK_PROFILE_CONNECTED;
                    }
                });
            }

            // A disconnect dims the controls to 30% opacity, disables them and shows the failure
            // animation, then closes the service's GATT link inside the posted runnable after
            // mState changes.
            if (action.equals(omniLockService.ACTION_GATT_DISCONNECTED)) {
                connectedStatus = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (doRental != null) {
                            doRental.setAlpha((float) 0.3);
                            doRental.setEnabled(false);
                            doRental.setClickable(false);
                            try {
                                if (gifFromResourceLoading == null) {
                                    gifFromResourceLoading = new GifDrawable(getContext().getResources(), R.drawable.loading_bike_fail);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (loader != null) {
                                loader.setBackground(gifFromResourceLoading);
                            }
                            if (loaderNew != null) {
                                loaderNew.setBackground(gifFromResourceLoading);
                            }


                        }

                        if (enableButton != null) {
                            enableButton.setAlpha((float) 0.3);
                            enableButton.setEnabled(false);
                            try {
                                if (gifFromResourceLoading == null) {
                                    gifFromResourceLoading = new GifDrawable(getContext().getResources(), R.drawable.loading_bike_fail);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (loader != null) {
                                loader.setBackground(gifFromResourceLoading);
                            }
                            if (loaderNew != null) {
                                loaderNew.setBackground(gifFromResourceLoading);
                            }
                        }

                        mState = OMNILOCK_PROFILE_DISCONNECTED;
                        mService.close();
                    }
                });

            }

            // The lock can push replies only once notifications are on, and the
            // ACTION_DATA_AVAILABLE handling below depends on them. mService is checked because
            // onServiceConnected may not have run yet.
            if (action.equals(omniLockService.ACTION_GATT_SERVICES_DISCOVERED)) {
                Log.v("+++++ MYLOGS  +++++", "mService.enableTXNotification()");
                //Start listening for commands from the device
                if (mService != null) {
                    mService.enableTXNotification();
                }
            }

            // Replies of three bytes or fewer are dropped. After decryption, byte 3 selects the
            // command and later bytes carry its values. An index past the end of the decrypted
            // array throws inside the try, where it is only printed.
            if (action.equals(omniLockService.ACTION_DATA_AVAILABLE)) {
                final byte[] txValue = intent.getByteArrayExtra(omniLockService.EXTRA_DATA);
                if ((txValue != null) && (txValue.length > 2)) {
                    byte[] decrypted = Omni.omni_decrypt(txValue);
                    try {
                        // CMD_KEY: byte 2 becomes omni_key, which the later replies use.
                        if (decrypted[3] == Omni.CMD_KEY) {
                            omni_key = decrypted[2];
                            Log.wtf("GOT omni_key", "key received");
                        }
                        else if (decrypted[3] == Omni.CMD_STATUS) {
                            // CMD_STATUS: a status of 0x00 sets mLockState and clears
                            // mLockStateFree, and any other value does the reverse. For example,
                            // 0x01 gives mLockState false and mLockStateFree true.
                            omni_status = decrypted[5];
                            omni_battery = decrypted[6];
                            if (omni_status == (byte) 0x00)
                            {
                                mLockState = true;
                                mLockStateFree = false;
                            }
                            else
                            {
                                mLockStateFree = true;
                                mLockState = false;
                            }

                        }
                        else if (decrypted[3] == Omni.CMD_UNLOCK) {
                            // CMD_UNLOCK: byte 5 equal to 0 sets mLockState and any other value
                            // clears it. In both cases the reply is acknowledged with
                            // unlock_confirm built from omni_key and queued through sendCommand.
                            if (decrypted[5] == 0)
                            {
                                mLockState = true;
                            }
                            else
                                mLockState = false;

                            sendCommand(Omni.unlock_confirm(omni_key));
                        }
                        else if (decrypted[3] == Omni.CMD_LOCKED) {
                            // CMD_LOCKED marks mLockStateFree and answers with a lock command
                            // built from omni_key, through the same queue.
                            mLockStateFree = true;

                            sendCommand(Omni.lock(omni_key));
                        }
                        else if (decrypted[3] == (byte) 0x51) {

                        }
                        else if (decrypted[3] == (byte) 0x52) {
                            // Codes 0x51 and 0x52 are matched so they end the chain quietly and
                            // leave the fields unchanged; 0x52 only reads byte 5 into a local
                            // variable.
                            byte request_state = decrypted[5];
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Hex text of the raw and the decrypted bytes, two uppercase digits and a
                    // space per byte. %02X treats a Byte as unsigned, so (byte) 0xF0 becomes "F0
                    // ".
                    final StringBuilder stringBuilder = new StringBuilder(txValue.length);
                    for (byte byteChar : txValue)
                        stringBuilder.append(String.format("%02X ", byteChar));

                    final StringBuilder stringBuilder2 = new StringBuilder(txValue.length);
                    for (byte byteChar : decrypted)
                        stringBuilder2.append(String.format("%02X ", byteChar));
                }
            } else if (omniLockService.ACTION_ON_WRITE_CHAR.equals(action)) {
                // Write-complete clears the in-flight flag and sends the next queued command, so
                // commands reach the lock one at a time and in queue order.
                mWaitingWriteChar = false;
                processQueue();
            } else if (omniLockService.ACTION_BOND_STATE_CHANGED.equals(action)) {
            }
        }
    };

    /**
     * Registered by service_init for pairing and bond-state broadcasts. It reads the device from a
     * pairing request inside a try, so a bad extra is only printed, and bond-state changes pass
     * through with no action.
     */
    private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

            }
        }
    };

    /**
     * Appends data and tries to send it at once; if a write is already in flight, the data waits
     * until the write-complete broadcast calls processQueue. Example: with A in flight and B
     * queued, sendCommand(C) leaves [B, C]; the next write-complete sends B and the one after it
     * sends C.
     */
    public void sendCommand(byte[] data) {
        queueCommand(data);
        processQueue();
    }

    private void queueCommand(byte[] data) {
        mWriteQueue.add(data);
    }

    /**
     * Drops unsent commands and resets the in-flight flag, so the next sendCommand writes
     * immediately even if the write-complete for an earlier write never arrives.
     */
    public void clearQueue() {
        mWriteQueue.clear();
        mWaitingWriteChar = false;
    }

    /**
     * Scales the RGB channels by ColorFactor and alpha by AlphaFactor, truncating toward zero, and
     * Math.max turns negative results into 0. Example: 0xFF804020 with factors 0.5 and 1.0 gives a
     * 255, r 64, g 32 and b 16, which is 0xFF402010.
     */
    public static int darkerColor(int color, float ColorFactor, float AlphaFactor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(
                Math.max((int) (a * AlphaFactor), 0),
                Math.max((int) (r * ColorFactor), 0),
                Math.max((int) (g * ColorFactor), 0),
                Math.max((int) (b * ColorFactor), 0));
    }

    /**
     * Sends the head of the queue when no write is in flight, after discarding leading null
     * entries. The flag is set before the write call, and the head is removed only once the
     * service accepts it. A refused write clears the flag and leaves the head in place, so the
     * next call to processQueue retries it.
     */
    public void processQueue() {
        if (mWriteQueue.size() > 0) {
            byte[] data = mWriteQueue.get(0);
            while (data == null) {
                mWriteQueue.remove(0);
                data = mWriteQueue.get(0);
            }

            if (mWaitingWriteChar == false) {
                mWaitingWriteChar = true;
                if (mService.writeRXCharacteristicCommand(data))
                    mWriteQueue.remove(0);
                else
                    mWaitingWriteChar = false;
            }
        }
    }

    /**
     * Called by the platform for each LE advertisement. The work is posted to the UI thread
     * because deviceList and its adapter feed the ListView. A result whose address string equals
     * TheBikeTag starts connectToLock, which stops the scan.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDevice(device);
                            if (TheBikeTag.equals(device.toString())) {
                                Log.wtf("TheBikeTag found", TheBikeTag);
                                connectToLock(TheBikeTag);
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Stops scanning and connects the service to the device with address TheBike. If the service
     * already holds a connection, it reinitialises the service, schedules a disconnect plus a
     * fresh call to itself 1.5 s later on the main looper, and returns; the new connection is then
     * tried after the old one is dropped. With no bound service it creates an omniLockService
     * instance directly.
     */
    public void connectToLock(String TheBike) {
        stopScanning();
        boolean stillConnected = false;
        String TheBikeBTDevice = TheBike;
        if (mService != null) {
            Log.wtf("BLUETOOTH", "connectToLock: mService is not null");
            if (mService.isConnected()) {
                Log.wtf("BLUETOOTH", "connectToLock: mService is connected");
                stillConnected = true;
                mService.initialize();
                new android.os.Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            public void run() {
                                mService.disconnect();
                                MyFragment.this.connectToLock(TheBikeBTDevice);
                            }
                        },
                        1500);
            } else {
                Log.wtf("BLUETOOTH", "connectToLock: mService is not connected");
            }
        }

        // stillConnected is true only when the delayed retry was scheduled above; returning here
        // leaves the connect to that retry.
        if (mService == null) {
            Log.wtf("BLUETOOTH", "connectToLock: mService is null");
            mService = new omniLockService();
        } else {
            if (stillConnected) {
                return;
            }
        }

        Log.wtf("BLUETOOTH", "connectToLock: " + TheBike);
        bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // getRemoteDevice takes a colon-separated MAC address and throws IllegalArgumentException
        // for a malformed one. The device's toString() form is passed to connect, the same form
        // that scan results are compared with.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = btAdapter.getRemoteDevice(TheBike);
        mService.connect(mBluetoothAdapter, mDevice.toString());
    }

    /**
     * scanLeDevice(false) throws NullPointerException when mBtAdapter is unset. The exception is
     * swallowed, so connectToLock carries on when no scanner is available.
     */
    public void stopScanning() {
        try {
            scanLeDevice(false);
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Adds device unless one with the same address is already listed, so repeated advertisements
     * from one lock produce a single row. The adapter is told to redraw only when a row is added.
     */
    private void addDevice(BluetoothDevice device) {
        boolean deviceFound = false;

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (!deviceFound) {
            Log.w("BLUETOOTH", device.toString());
            deviceList.add(device);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts or stops the legacy LE scan with mLeScanCallback and keeps mScanning in step.
     * Starting also posts a stop to mHandler for SCAN_PERIOD later, so a scan that never finds the
     * lock ends by itself after two minutes.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBtAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Fetches biker biker_id, caches the profile in the default SharedPreferences and fills the
     * name, email, mobile and balance views found under v. An id of "0" in the first bikers entry
     * means no match and changes nothing. The base URL is read from SecurePreferences under
     * api_url on each call.
     */
    public void getBiker(View v, String biker_id) {
        String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = API_URL + "/api/biker/" + biker_id;

        final View ThisView = v;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // All the required fields are read before apply. A missing key therefore
                    // throws JSONException into the catch and none of this response's values are
                    // saved. topup_enabled and taxis_validation are optional and are written only
                    // when present.
                    String countID = response.getJSONArray("bikers").getJSONObject(0).getString("id").toString();
                    if (!countID.equals("0")) {

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        edit.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("id").toString());
                        edit.putString("UserFirstname", response.getJSONArray("bikers").getJSONObject(0).getString("first_name"));
                        edit.putString("UserLastname", response.getJSONArray("bikers").getJSONObject(0).getString("last_name"));
                        edit.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                        edit.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
                        edit.putString("UserAddress", response.getJSONArray("bikers").getJSONObject(0).getString("address"));

                        if (response.getJSONArray("bikers").getJSONObject(0).has("topup_enabled"))
                            edit.putString("UserTopupEnabled", response.getJSONArray("bikers").getJSONObject(0).getString("topup_enabled"));
                        if (response.getJSONArray("bikers").getJSONObject(0).has("taxis_validation"))
                            edit.putString("UserTaxisValidation", response.getJSONArray("bikers").getJSONObject(0).getString("taxis_validation"));
                        edit.putString("UserIdentityVerified", response.getJSONArray("bikers").getJSONObject(0).getString("identity_verified").toString());
                        edit.putString("UserBirthYear", response.getJSONArray("bikers").getJSONObject(0).getString("birth_year"));
                        edit.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified").toString());
                        edit.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified").toString());
                        edit.putString("UserAvatar", response.getJSONArray("bikers").getJSONObject(0).getString("avatar").toString());
                        edit.putString("UserDisability", response.getJSONArray("bikers").getJSONObject(0).getString("disabled").toString());
                        // The balance is stored as a float in cents; for example, 1250 is
                        // displayed as 12.50€ below.
                        edit.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).get("balance").toString()));
                        edit.apply();

                        ((TextView) ThisView.findViewById(R.id.user_fullname)).setText(SP.getString("UserFirstname", "") + " " + SP.getString("UserLastname", ""));
                        ((TextView) ThisView.findViewById(R.id.user_email)).setText(SP.getString("UserEmail", ""));
                        ((TextView) ThisView.findViewById(R.id.user_mobile)).setText(SP.getString("UserMobile", ""));
                        // apply updates the in-memory preferences at once, so these reads see the
                        // values just written before the disk write ends. String.format uses the
                        // default locale, so a Greek locale shows 12,50€ for 1250.
                        float UserBalance = SP.getFloat("UserBalance", 0);
                        ((TextView) ThisView.findViewById(R.id.user_balance)).setText(String.format("%.2f", UserBalance / 100) + "€");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            // Sends HTTP Basic credentials from ApiHelper as username:password in Base64. NO_WRAP
            // keeps line breaks out of the header value. Every request in this class builds the
            // same headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // A 20-second timeout, zero retries and a backoff multiplier of 1, so a timed-out request
        // goes straight to the error listener. The other requests in this class use the same
        // policy.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
    }

    /**
     * Requests Bluetooth-related permissions one at a time in a fixed order: BLUETOOTH,
     * BLUETOOTH_ADMIN, then BLUETOOTH_CONNECT and BLUETOOTH_SCAN on API 31 and later, then
     * ACCESS_FINE_LOCATION. onRequestPermissionsResult calls back in after each grant, so the
     * chain advances one step per grant, and a denial ends it. Once every permission is held, the
     * adapter is switched on if it is off.
     */
    public void getBTPermissions() {
        if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH},
                    MY_PERMISSIONS_REQUEST_BLUETOOTH);
        } else {
            if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                        MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                                MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN);
                    } else {
                        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        } else {
                            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (!btAdapter.isEnabled()) {
                                btAdapter.enable();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Whitespace counts as empty: "  " trims to length 0, so the method returns true.
     */
    private boolean isEditTextEmpty(EditText editText) {
        if (editText.getText().toString().trim().length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * The listeners are kept in fields so stopLocationUpdates can remove them. The two flags
     * record the provider state seen at the last getGPSPermissions call.
     */
    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;
    boolean gps_enabled = false;
    boolean network_enabled = false;

    /** Stops the location updates that getGPSPermissions asked for, if any. */
    void stopLocationUpdates() {
        if (locationListenerGps != null) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);
        }
    }

    /**
     * Without fine-location permission it only asks for it. That grant goes to
     * onRequestPermissionsResult, which continues getBTPermissions and does not call this method
     * again. With the permission, it checks both providers, offers the GPS settings dialog when
     * GPS is off, and registers one listener per enabled provider; each listener saves accurate
     * readings as latitude and longitude strings.
     */
    public void getGPSPermissions() {
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gps_enabled) {
                buildAlertMessageNoGps();
            }

            stopLocationUpdates(); // a second call replaces the listeners of the first
            locationListenerNetwork = new LocationListener() {
                // The Editor is made once per listener and reused; each apply writes the values
                // put since the last one. Both listeners write the same keys, so the latest
                // accepted reading wins.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                public void onLocationChanged(Location location) {
                    double accuracy = location.getAccuracy();
                    // getAccuracy returns 0 when a reading has no accuracy, and such readings are
                    // skipped. Network readings need a radius below 120 m: 80 m is stored, while
                    // 150 m is ignored.
                    if (accuracy != 0) {
                        if (accuracy < 120) {

                            String longitude = String.valueOf(location.getLongitude());
                            String latitude = String.valueOf(location.getLatitude());
                            edit.putString("longitude", longitude.toString());
                            edit.putString("latitude", latitude.toString());
                            edit.apply();
                            got_location = "1";
                        }
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            locationListenerGps = new LocationListener() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                public void onLocationChanged(Location location) {
                    double accuracy = location.getAccuracy();
                    if (accuracy != 0) {
                        // GPS readings use a slightly stricter limit of 115 m.
                        if (accuracy < 115) {
                            String longitude = String.valueOf(location.getLongitude());
                            String latitude = String.valueOf(location.getLatitude());
                            edit.putString("longitude", longitude.toString());
                            edit.putString("latitude", latitude.toString());
                            edit.apply();
                            got_location = "1";
                        }
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Network updates are requested every 1.5 s and GPS updates every 5 s. A minimum
            // distance of 0 means no distance threshold holds them back.
            if (network_enabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1500, 0, locationListenerNetwork);

            if (gps_enabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListenerGps);
        }
    }

    /**
     * Sets up the helpers, resets the stored rental id, starts permission and location setup,
     * checks for a blocked account, fills the navigation header, highlights the current menu
     * entry, and finally fetches geofences and station information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ApiHelper and Omni get their context before getGeofences and getStationsInfo use the
        // request queue at the end of this method.
        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor edit = SP.edit();
        // TheRentalID holds "-1" from here until checkUserRentals overwrites it with "0" or a
        // rental id. commit writes it synchronously.
        edit.putString("TheRentalID", "-1");
        edit.commit();

        // This has to happen before the first processQueue call, because comparing a null Boolean
        // with false throws.
        mWaitingWriteChar = false;
        // The location listeners report later, so getStationsInfo below sends whatever latitude
        // and longitude are already saved, or "0".
        getGPSPermissions();
        getBTPermissions();
        checkDisability();

        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        if (navigationView != null) {

            LinearLayout header_layout = (LinearLayout) navigationView.getHeaderView(0);
            if (header_layout != null) {
                ImageView header_img = (ImageView) header_layout.findViewById(R.id.edit_avatar);
                TextView header_name = (TextView) header_layout.findViewById(R.id.TheName);
                String ProjectLabel = SP.getString("ProjectLabel", "");
                if (ProjectLabel != null) {
                    TextView UserFullname = (TextView) header_layout.findViewById(R.id.UserFullname);
                    UserFullname.setText(ProjectLabel);
                }
                // The avatar is downloaded in the background from the API's images path, and only
                // when a file name is stored.
                String Avatar = SP.getString("UserAvatar", "");
                header_name.setText(SP.getString("UserFirstname", "") + " " + SP.getString("UserLastname", ""));

                if (!Avatar.equals("")) {
                    String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
                    new DownloadImageTask(header_img).execute(API_URL + "/images/" + Avatar);
                }
            }
        }
        
        try {
            // getClass() names the runtime class, so a subclass is matched by its own name.
            // EditUserActivity is tested before UserActivity because the second name is contained
            // in the first; reversing the order would check item 1 for the edit screen. A class
            // that matches none unchecks items 0 to 10, and a null navigation view or a shorter
            // menu throws into the catch.
            String classname = getClass().toString();
            if (classname.contains("MapActivity")) {
                navigationView.getMenu().getItem(0).setChecked(true);
            } else if (classname.contains("EditUserActivity")) {
                navigationView.getMenu().getItem(6).setChecked(true);
            } else if (classname.contains("UserActivity")) {
                navigationView.getMenu().getItem(1).setChecked(true);
            } else if (classname.contains("RentalsActivity")) {
                navigationView.getMenu().getItem(2).setChecked(true);
            } else if (classname.contains("StationsActivity")) {
                navigationView.getMenu().getItem(3).setChecked(true);
            } else if (classname.contains("SelectPriceActivity")) {
                navigationView.getMenu().getItem(4).setChecked(true);
            } else if (classname.contains("PaymentsActivity")) {
                navigationView.getMenu().getItem(5).setChecked(true);
            } else if (classname.contains("TermsActivity")) {
                navigationView.getMenu().getItem(7).setChecked(true);
            } else if (classname.contains("CouponActivity")) {
                navigationView.getMenu().getItem(8).setChecked(true);
            } else if (classname.contains("ReportFullActivity")) {
                navigationView.getMenu().getItem(10).setChecked(true);
            } else {
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);
                navigationView.getMenu().getItem(3).setChecked(false);
                navigationView.getMenu().getItem(4).setChecked(false);
                navigationView.getMenu().getItem(5).setChecked(false);
                navigationView.getMenu().getItem(6).setChecked(false);
                navigationView.getMenu().getItem(7).setChecked(false);
                navigationView.getMenu().getItem(8).setChecked(false);
                navigationView.getMenu().getItem(9).setChecked(false);
                navigationView.getMenu().getItem(10).setChecked(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        getGeofences();
        getStationsInfo();
    }

    /**
     * The unregister calls are guarded by serviceStarted because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        //  Release what getGPSPermissions and service_init took
        stopLocationUpdates();
        if (serviceStarted) {
            getActivity().unbindService(mServiceConnection);
            getActivity().unregisterReceiver(mPairingRequestReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(OmniStatusChangeReceiver);
        }
        super.onDestroy();
    }

    /**
     * Shows a progress dialog and polls the saved latitude and longitude, first after 0.5 s and
     * then every 1.5 s. The dialog is dismissed once both values differ from "0", and the poll
     * keeps reposting itself while either is still "0". The SharedPreferences instance is taken
     * when the runnable is created.
     */
    public void checkLocation() {

        final Handler handler = new Handler();
        final ProgressDialog progressBar = ProgressDialog.show(getContext(), getResources().getString(R.string.code_checking_location), getResources().getString(R.string.code_please_wait));


        handler.postDelayed(new Runnable() {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            @Override
            public void run() {
                String latitude = SP.getString("latitude", "0");
                String longitude = SP.getString("longitude", "0");
                if ((!latitude.toString().equals("0")) && (!longitude.toString().equals("0"))) {
                    progressBar.dismiss();
                } else {
                    handler.postDelayed(this, 1500);
                }
            }

        }, 500);
    }

    /**
     * Non-cancelable dialog. Yes opens the system location settings with request code 12321, which
     * onActivityResult checks; No cancels and replaces the content with RentalsActivity, keeping
     * the back stack.
     */
    void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12321);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity()).addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.code_gps_request));
        alert.setMessage(getResources().getString(R.string.code_gps_request_text));
        alert.setIcon(R.drawable.gps);
        alert.show();
    }
    //********************************************************************************
    //  Activity Results                                                             **
    //********************************************************************************

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.wtf("requestCode", String.valueOf(requestCode));
        Log.wtf("resultCode", String.valueOf(resultCode));

        // After the user returns from the settings screen, the GPS provider is checked again and
        // the dialog reappears while GPS is still off. The user leaves this loop by enabling GPS
        // or by choosing No.
        if (requestCode == 12321) {
            LocationManager locationManager = (LocationManager)
                    getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean provider_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!provider_enabled)
                buildAlertMessageNoGps();
        }
    }

    /**
     * Each Bluetooth or location grant re-enters getBTPermissions to request the next permission
     * in its chain; a denial or an empty result stops the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.wtf("requestCode", String.valueOf(requestCode));
        // A camera grant opens QrScanActivity in the content container, added to the back stack so
        // Back returns here.
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new QrScanActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_BLUETOOTH) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getBTPermissions();
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getBTPermissions();
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getBTPermissions();
            }
        }else if (requestCode == MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getBTPermissions();
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getBTPermissions();
            }
        }
    }

    /**
     * Shows a non-cancelable blocked-account dialog when the stored UserDisability is "1";
     * getBiker saves that value from the biker's disabled field. The user can call support or log
     * out, and logging out removes the stored profile and tables and opens LoginActivity.
     */
    void checkDisability() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (SP.getString("UserDisability", "0").equals("1")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The neutral listener is empty because the real handler is attached to the button
            // after show.
            builder.setNeutralButton(getResources().getString(R.string.code_call_support), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.code_logout), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    // commit writes the removals synchronously, before the login screen replaces
                    // this one.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    edit.putString("PaymentAmount", "");
                    edit.remove("UserID");
                    edit.remove("UserFirstname");
                    edit.remove("UserLastname");
                    edit.remove("UserEmail");
                    edit.remove("UserMobile");
                    edit.remove("UserAddress");
                    edit.remove("UserTopupEnabled");
                    edit.remove("UserTaxisValidation");
                    edit.remove("UserIdentityVerified");
                    edit.remove("UserBirthYear");
                    edit.remove("UserMobileVerified");
                    edit.remove("UserPaymentVerified");
                    edit.remove("UserBalance");
                    edit.remove("UserAvatar");
                    edit.remove("RentalsTable");
                    edit.remove("PaymentsTable");
                    edit.remove("PaymentAmount");
                    edit.remove("UserDisability");
                    edit.commit();


                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_blocked));
            dialog.setMessage(getResources().getString(R.string.code_blocked_text));
            dialog.setIcon(R.drawable.alert_icon);
            dialog.setCancelable(false);
            dialog.show();
            // getButton is called after show, since the dialog's buttons exist only from then. A
            // click listener set directly on the button replaces the dialog's own handler, so
            // pressing Call support does not close the dialog.
            Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:+300000000000"));
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without CALL_PHONE, the permission is requested through the activity
                        // with code 10. The call is placed only on a later press, once the
                        // permission is held.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        try {
                            startActivity(callIntent);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean shouldDismiss = false;
                    if (shouldDismiss) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. An exception,
     * such as a null context after detach, counts as offline. The API methods that check this do
     * nothing at all when it is false.
     */
    public boolean isNetworkAvailable() {
        try{
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //********************************************************************************
    //  API Calls                                                                    **
    //********************************************************************************
    public void checkRentalAvailability(String BikerID, String BikeID, String BikeTag, String BikeLabel) {
        // Asks the server whether biker BikerID may rent bike BikeID. A count other than "0" opens
        // CompleteNewRentalActivity with BikeTag and BikeLabel as arguments. Otherwise the
        // server's responseText, or a connection error, shows for 3 s before the screen returns to
        // MapActivity.
        if (isNetworkAvailable()) {
            final ProgressDialog progressBar = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/rental_check";

            String UserLocale;
            JSONObject postparams;

            // The locale sent is "el" for a Greek system language and "en" for any other; for
            // example, "de" becomes "en".
            UserLocale = Locale.getDefault().getLanguage();
            if (!UserLocale.equals("el")) {
                UserLocale = "en";
            }

            postparams = new JSONObject();
            try {
                postparams.put("bike_id", BikeID.toString());
                postparams.put("biker_id", BikerID.toString());
                postparams.put("locale", UserLocale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The progress dialog is dismissed first in both listeners, so it
                            // closes whatever the outcome.
                            progressBar.dismiss();
                            try {
                                String countID = response.getString("count").toString();

                                if (!countID.equals("0")) {
                                    FragmentManager fragmentManager = getFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    CompleteNewRentalActivity completeNewRentalActivity = new CompleteNewRentalActivity();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("BikeTag", BikeTag);
                                    bundle.putString("BikeLabel", BikeLabel);
                                    completeNewRentalActivity.setArguments(bundle);
                                    fragmentTransaction.replace(R.id.content_fragment, completeNewRentalActivity).addToBackStack(null);
                                    fragmentTransaction.commit();
                                } else {

                                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                    alert.setTitle(getResources().getString(R.string.code_rental_fail));
                                    // A refusal without a responseText key throws into the catch
                                    // and is reported as a connection error instead.
                                    alert.setMessage(response.getString("responseText"));
                                    alert.setIcon(R.drawable.alert_icon);
                                    alert.show();

                                    // Volley delivers responses on the main thread, so this
                                    // Handler is bound to the main looper and the 3 s delay runs
                                    // there.
                                    final Handler handler = new Handler();

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                            FragmentManager fragmentManager = getFragmentManager();
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                            fragmentTransaction.commit();
                                        }
                                    }, 3000);
                                }
                            } catch (JSONException e) {

                                final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle(getResources().getString(R.string.code_rental_fail));
                                alert.setMessage(getResources().getString(R.string.code_connection_error));
                                alert.setIcon(R.drawable.alert_icon);
                                alert.show();

                                final Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                }, 3000);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.dismiss();
                            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                            alert.setTitle(getResources().getString(R.string.code_rental_fail));
                            alert.setMessage(getResources().getString(R.string.code_connection_error));
                            alert.setIcon(R.drawable.alert_icon);
                            alert.show();

                            final Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                    FragmentManager fragmentManager = getFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                    fragmentTransaction.commit();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Posts a reservation of BikeID for BikerID. Success shows a confirmation for 3 s and then
     * opens MapActivity. A refusal shows the server's error text and a failure shows a connection
     * error, each for 3 s, and the current screen stays.
     */
    public void reserveBike(String BikerID, String BikeID) {
        if (isNetworkAvailable()) {
            final ProgressDialog progressBar = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/reservation/add";

            String UserLocale;
            JSONObject postparams;

            UserLocale = Locale.getDefault().getLanguage();
            if (!UserLocale.equals("el")) {
                UserLocale = "en";
            }

            postparams = new JSONObject();
            try {
                postparams.put("bike_id", BikeID.toString());
                postparams.put("biker_id", BikerID.toString());
                postparams.put("locale", UserLocale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressBar.dismiss();
                            try {
                                String countID = response.getString("count").toString();

                                if (!countID.equals("0")) {

                                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                    alert.setTitle(getResources().getString(R.string.reservation_added));
                                    alert.setMessage(getResources().getString(R.string.reservation_added_text));
                                    alert.setIcon(R.drawable.alert_icon);
                                    alert.show();

                                    final Handler handler = new Handler();

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                            FragmentManager fragmentManager = getFragmentManager();
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                            fragmentTransaction.commit();
                                        }
                                    }, 3000);
                                } else {

                                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                    alert.setTitle(getResources().getString(R.string.code_reservation_fail));
                                    // A refusal without an error key throws into the catch and is
                                    // shown as a connection error.
                                    alert.setMessage(response.getString("error"));
                                    alert.setIcon(R.drawable.alert_icon);
                                    alert.show();

                                    final Handler handler = new Handler();

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                        }
                                    }, 3000);
                                }
                            } catch (JSONException e) {

                                final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle(getResources().getString(R.string.code_reservation_fail));
                                alert.setMessage(getResources().getString(R.string.code_connection_error));
                                alert.setIcon(R.drawable.alert_icon);
                                alert.show();

                                final Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                }, 3000);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.dismiss();
                            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                            alert.setTitle(getResources().getString(R.string.code_reservation_fail));
                            alert.setMessage(getResources().getString(R.string.code_connection_error));
                            alert.setIcon(R.drawable.alert_icon);
                            alert.show();

                            final Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Creates a rental from the stored UserID, BikeID and StationID. A first rental id other than
     * "0" shows the unlocked message and moves to MapActivity after 3 s. An id of "0" closes the
     * progress dialog and shows no message.
     */
    public void completeNewRental() {
        if (isNetworkAvailable()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String UserID = SP.getString("UserID", "");
            String BikeID = SP.getString("BikeID", "");
            String StationID = SP.getString("StationID", "");
            final ProgressDialog progressBar = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String StartDate = simpleDateFormat.format(Calendar.getInstance().getTime());

            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/rental/add";
            JSONObject postparams;
            postparams = new JSONObject();
            try {
                postparams.put("start_station_id", StationID.toString());
                postparams.put("bike_id", BikeID.toString());
                postparams.put("biker_id", UserID.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressBar.dismiss();
                            try {
                                String countID = response.getJSONArray("rentals").getJSONObject(0).getString("id").toString();
                                if (!countID.equals("0")) {

                                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                    alert.setTitle(getResources().getString(R.string.code_new_rental_complete));
                                    alert.setMessage(getResources().getString(R.string.code_new_rental_bike_unlocked));
                                    alert.setIcon(R.drawable.alert_icon);
                                    alert.show();

                                    final Handler handler = new Handler();

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                            FragmentManager fragmentManager = getFragmentManager();
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                            fragmentTransaction.commit();
                                        }
                                    }, 3000);
                                }
                            } catch (JSONException e) {

                                // A response without the rentals array, or without an id, ends
                                // here and is shown as the geofence message for 6 s. Only a Volley
                                // failure shows the connection-error text.
                                final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle(getResources().getString(R.string.code_rental_fail));
                                alert.setMessage(getResources().getString(R.string.code_in_geofences));
                                alert.setIcon(R.drawable.alert_icon);
                                alert.show();

                                final Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                }, 6000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.dismiss();
                            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                            alert.setTitle(getResources().getString(R.string.code_rental_fail));
                            alert.setMessage(getResources().getString(R.string.code_connection_error));
                            alert.setIcon(R.drawable.alert_icon);
                            alert.show();

                            final Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Ends rental RentalID at the stored StationID, with end_date set to the device's current
     * local time in yyyy-MM-dd HH:mm:ss. On success it shows a thank-you for 3 s and then opens
     * the rating dialog for the same id. An id of "0" in the reply closes the progress dialog and
     * shows nothing.
     */
    public void completeRental(String RentalID) {
        if (isNetworkAvailable()) {
            final String theID = RentalID;
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String StationID = SP.getString("StationID", "");

            final ProgressDialog progressBar = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            final Handler handler = new Handler();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String EndDate = simpleDateFormat.format(Calendar.getInstance().getTime());

            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/rental/" + theID + "/edit";
            JSONObject postparams;
            postparams = new JSONObject();
            try {
                postparams.put("end_date", EndDate.toString());
                postparams.put("end_station_id", StationID.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressBar.dismiss();
                            try {
                                String return_id = response.getJSONArray("rentals").getJSONObject(0).getString("id").toString();
                                if (!return_id.equals("0")) {
                                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                    alert.setTitle(getResources().getString(R.string.code_rental_completed));
                                    alert.setMessage(getResources().getString(R.string.code_rental_completed_thank_you));
                                    alert.setIcon(R.drawable.alert_icon);
                                    alert.show();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                            // getView() is read when the delay ends, so the rating
                                            // dialog uses the fragment's view as it is at that
                                            // moment.
                                            withRatingBar(getView(), theID);
                                        }
                                    }, 3000);
                                }
                            } catch (JSONException e) {

                                // An unreadable reply is reported with the geofence message for 6
                                // s, as in completeNewRental.
                                final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                                alert.setMessage(getResources().getString(R.string.code_in_geofences));
                                alert.setIcon(R.drawable.alert_icon);
                                alert.show();

                                final Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                }, 6000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressBar.dismiss();
                            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                            alert.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                            alert.setMessage(getResources().getString(R.string.code_connection_error));
                            alert.setIcon(R.drawable.alert_icon);
                            alert.show();

                            final Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Non-cancelable rating dialog with the bar preset to 2.5 stars and a free-text comment.
     * Submit passes the rating to rateRental as a string, for example 4.0f becomes "4.0". Skip
     * goes straight to MapActivity.
     */
    public void withRatingBar(View view, String rental_id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
        LayoutInflater inflater = getLayoutInflater();
        alert.setTitle(view.getResources().getString(R.string.rate_your_trip));
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_with_ratingbar, null);
        RatingBar simpleRatingBar = (RatingBar) dialogLayout.findViewById(R.id.rating);
        simpleRatingBar.setRating(Float.parseFloat("2.5"));
        EditText comments = (EditText) dialogLayout.findViewById(R.id.comments);
        alert.setCancelable(false);
        alert.setView(dialogLayout);
        alert.setPositiveButton(view.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String rating = String.valueOf(simpleRatingBar.getRating());
                String comment = String.valueOf(comments.getText());

                rateRental(rating, comment, view, rental_id);
            }
        });
        alert.setNegativeButton(view.getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        alert.show();
    }

    /**
     * Posts the rating and comment for rental_id. Each outcome ends on MapActivity. A count other
     * than "0" first shows a non-cancelable success dialog whose OK button navigates; a "0" count,
     * a parse error or a network error navigates at once. The URL and request queue come from the
     * passed view's context.
     */
    public void rateRental(String rating, String comments, View view, String rental_id) {
        final ProgressDialog progressBar = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        String API_URL = SecurePreferences.getStringValue(view.getContext(), "api_url", "");
        String url = API_URL + "/api/rental/rate";

        JSONObject postparams = new JSONObject();
        try {
            postparams.put("rental_id", rental_id.toString());
            postparams.put("comments", comments.toString());
            postparams.put("rating", rating.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.dismiss();
                        try {
                            String countID = response.getString("count").toString();
                            if (!countID.equals("0")) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                                dialog.setPositiveButton(view.getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                });

                                AlertDialog message = dialog.create();
                                message.setTitle(view.getResources().getString(R.string.code_rating_success));
                                message.setMessage(view.getResources().getString(R.string.code_rating_success_text));
                                message.setIcon(R.drawable.alert_icon);
                                message.setCancelable(false);
                                message.show();
                            }else{
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        } catch (Exception e) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                            fragmentTransaction.commit();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.dismiss();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        fragmentTransaction.commit();
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        ApiHelper.getRequestQueue(view.getContext()).add(jsObjRequest);
    }

    /**
     * Fetches geofences without deleted stations and caches the whole response JSON as a string
     * under Geofences. A "0" count, a missing count or a network error removes the key. Exceptions
     * while saving, such as a null context after detach, are ignored and leave the stored value as
     * it was.
     */
    public void getGeofences() {
        if (isNetworkAvailable()) {
            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/geofence";

            JSONObject postparams = new JSONObject();
            try {
                postparams.put("show_deleted_stations", "NO");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String countID = response.getString("count").toString();

                                try {
                                    if (!countID.equals("0")) {
                                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                        edit.putString("Geofences", response.toString());
                                        edit.apply();
                                    } else {
                                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                        edit.remove("Geofences");
                                        edit.commit();
                                    }
                                } catch (Exception ignored) {
                                }
                            } catch (JSONException e) {
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                edit.remove("Geofences");
                                edit.commit();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                edit.remove("Geofences");
                                edit.commit();
                            } catch (Exception i) {
                                i.printStackTrace();
                            }
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Refreshes the stored active-rental and reservation counters for the stored UserID. All five
     * keys are reset to "0" before the request, so readers see no active rental until the reply
     * arrives, and also after a failed request.
     */
    public void checkUserRentals() {
        if (isNetworkAvailable()) {
            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/rental";

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor edit = SP.edit();
            edit.putString("TheRentalCount", "0");
            edit.putString("TheReservationCount", "0");
            edit.putString("TheRentalID", "0");
            edit.putString("TheRentalBikeID", "0");
            edit.putString("TheRentalBikeStartDate", "0");
            edit.apply();

            JSONObject postparams = new JSONObject();
            try {
                postparams.put("biker_id", SP.getString("UserID", "0"));
                // end_station_id is sent as the four-letter string "null", not as JSON null.
                postparams.put("end_station_id", "null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                // active_reservations is read before count, so a reply without it
                                // throws and saves nothing from this response. With a count other
                                // than "0", the first rental's id, bike id and start date are
                                // saved.
                                edit.putString("TheReservationCount", response.getString("active_reservations").toString());
                                String countID = response.getString("count").toString();
                                if (!countID.equals("0")) {

                                    edit.putString("TheRentalCount", response.getString("count").toString());
                                    edit.putString("TheRentalID", response.getJSONArray("rentals").getJSONObject(0).getString("id").toString());
                                    edit.putString("TheRentalBikeID", response.getJSONArray("rentals").getJSONObject(0).getString("bike_id").toString());
                                    edit.putString("TheRentalBikeStartDate", response.getJSONArray("rentals").getJSONObject(0).getString("start_date").toString());
                                } else {

                                    edit.putString("TheRentalCount", "0");
                                    edit.putString("TheRentalID", "0");
                                    edit.putString("TheRentalBikeID", "0");
                                    edit.putString("TheRentalBikeStartDate", "0");
                                }

                                edit.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Returns rental_minutes and rental_cost for a rental that started at theDate, priced by the
     * pricing JSON. The cost in cents is the initial fee plus the cost of each started step beyond
     * the free minutes, plus a penalty when the chargeable minutes exceed the overtime limit. The
     * total is then divided by 100 and given a " €" suffix.
     */
    public Map<String, String> calculateCost(String theDate, String pricing) {

        int rental_minutes = 0;
        String rental_cost = "0 €";

        Map<String, String> returnMap = new HashMap<String, String>();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // theDate is read as Athens local time. The current time is formatted and parsed with the
        // same format, so both dates share the zone and whole-second precision. A parse failure
        // leaves rental_minutes at 0.
        format.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));
        String currentDateandTime = format.format(new Date());

        try {
            Date past = format.parse(theDate);
            Date now = format.parse(currentDateandTime);
            long diffInMs = now.getTime() - past.getTime();
            // The division truncates to whole minutes; for example, 2,879,999 ms gives 47.
            rental_minutes = (int) diffInMs / (60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            JSONObject pricingObj = new JSONObject(pricing);
            String pricing_cost = pricingObj.getString("cost");
            String pricing_step = pricingObj.getString("step");
            String pricing_free = pricingObj.getString("free");
            String pricing_initial_fee = pricingObj.getString("pricing_initial_fee");
            String pricing_overtime_limit = pricingObj.getString("overtime_limit");
            String pricing_overtime_penalty = pricingObj.getString("overtime_penalty");

            Log.wtf("pricing_cost", String.valueOf(pricing_cost));
            Log.wtf("pricing_step", String.valueOf(pricing_step));
            Log.wtf("pricing_free", String.valueOf(pricing_free));
            Log.wtf("pricing_initial_fee", String.valueOf(pricing_initial_fee));
            Log.wtf("pricing_overtime_limit", String.valueOf(pricing_overtime_limit));
            Log.wtf("pricing_overtime_penalty", String.valueOf(pricing_overtime_penalty));


            // Worked example: 47 minutes with free 15, step 10, cost 50, overtime_limit 60,
            // overtime_penalty 200 and initial fee 100 gives 32 chargeable minutes. ceil(3.2) is 4
            // steps, or 200 cents, with no penalty since 32 is not above 60; adding 100 gives 300,
            // shown as "3.0 €". Within the free minutes only the initial fee is charged.
            int duration_to_calc = rental_minutes - Integer.parseInt(pricing_free);
            Log.wtf("dur_to_calc", String.valueOf(duration_to_calc));
            int pricing_amount = 0;
            if (duration_to_calc > 0) {
                double step_ceiled = Math.ceil(duration_to_calc / Double.parseDouble(pricing_step));
                pricing_amount = (int) (step_ceiled * (Integer.parseInt(pricing_cost)));
                if (duration_to_calc > Integer.parseInt(pricing_overtime_limit)) {
                    pricing_amount += Integer.parseInt(pricing_overtime_penalty);
                }
            }
            // String.valueOf on the float keeps at least one decimal: 300 cents becomes "3.0" and
            // 325 becomes "3.25".
            float total_amount = pricing_amount + Integer.parseInt(pricing_initial_fee);
            float total_amount_float = total_amount / 100;
            rental_cost = String.valueOf(total_amount_float) + " €";

        } catch (Exception e) {
            // A missing key or a non-numeric value in the pricing makes the cost "0 €", while the
            // minutes are still returned.
            rental_cost = "0 €";
            e.printStackTrace();
        }

        returnMap.put("rental_minutes", String.valueOf(rental_minutes));
        returnMap.put("rental_cost", String.valueOf(rental_cost));
        return returnMap;
    }

    /**
     * Formats pricing JSON as cost per step: cost 150 and step 30 give "1.5€ / 30'". When
     * initial_fee is not "0", a second line shows the fee, so 100 appears as 1.0€. If cost, step
     * or initial_fee cannot be read, the result is "-".
     */
    public String calculatePricing(String pricing) {

        Map<String, String> returnMap = new HashMap<String, String>();
        String priceString = "-";
        try {
            JSONObject pricingObj = new JSONObject(pricing);
            String CostPerStep = pricingObj.getString("cost");
            String StepDuration = pricingObj.getString("step");
            String InitialFee = pricingObj.getString("initial_fee");

            float CostPerStepFloat = Float.parseFloat(CostPerStep);
            CostPerStepFloat = CostPerStepFloat / 100;

            priceString = String.valueOf(CostPerStepFloat) + "\u20ac / " + StepDuration + "'";
            if (!InitialFee.equals("0")) {
                priceString += "\n";
                priceString += getResources().getString(R.string.initial_fee) + ": " + String.valueOf(Float.parseFloat(InitialFee) / 100) + "\u20ac";
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return priceString;
    }

    /**
     * Turns a whole-minute count into localised words, choosing singular or plural for hours and
     * minutes and joining them with the "and" word. Examples: "125" gives 2 hours and 5 minutes,
     * "60" gives 1 hour, "1" gives 1 minute and "0" gives 0 minutes. A non-numeric string throws
     * NumberFormatException to the caller.
     */
    public String minutesToTime(String minutes) {
        Log.wtf("minutesToTime", "duration:" + minutes);
        int input = Integer.parseInt(minutes);
        int hrsH = input / 60;
        int minsH = input % 60;
        String out = "";
        String code_hour = getResources().getString(R.string.code_hour);
        String code_hours = getResources().getString(R.string.code_hours);
        String code_minute = getResources().getString(R.string.code_minute);
        String code_minutes = getResources().getString(R.string.code_minutes);
        String code_and = getResources().getString(R.string.code_and);

        if (hrsH > 0) {
            if (hrsH == 1) {
                if (minsH == 0) {
                    out = hrsH + " " + code_hour;
                } else if (minsH == 1) {
                    out = hrsH + " " + code_hour + " " + code_and + " " + minsH + " " + code_minute;
                } else {
                    out = hrsH + " " + code_hour + " " + code_and + " " + minsH + " " + code_minutes;
                }
            } else {
                if (minsH == 0) {
                    out = hrsH + " " + code_hours;
                } else if (minsH == 1) {
                    out = hrsH + " " + code_hours + " " + code_and + " " + minsH + " " + code_minute;
                } else {
                    out = hrsH + " " + code_hours + " " + code_and + " " + minsH + " " + code_minutes;
                }
            }
        } else {
            if (minsH == 1) {
                out = minsH + " " + code_minute;
            } else {
                out = minsH + " " + code_minutes;
            }
        }

        return out;
    }

    /**
     * densityDpi / 160 is the number of pixels per dp; at 480 dpi that is 3, so 16 dp becomes 48
     * px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of convertDpToPixel: 48 px at 480 dpi gives 16 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Fetches station information near the saved latitude and longitude, sending "0" when none is
     * saved, for the green lock type, and caches the whole response under StationsInfo. A "0"
     * count or a network error removes the key, while an unreadable reply leaves it unchanged.
     */
    public void getStationsInfo() {
        if (isNetworkAvailable()) {
            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = API_URL + "/api/station/info/get_station_info";

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            JSONObject postparams = new JSONObject();
            try {
                postparams.put("lat", SP.getString("latitude", "0"));
                postparams.put("lng", SP.getString("longitude", "0"));
                postparams.put("lock_type", "green");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, postparams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String countID = response.getString("count").toString();

                                if (!countID.equals("0")) {
                                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                    edit.putString("StationsInfo", response.toString());
                                    edit.apply();
                                } else {
                                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                    edit.remove("StationsInfo");
                                    edit.commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                edit.remove("StationsInfo");
                                edit.commit();
                            } catch (Exception i) {
                                i.printStackTrace();
                            }
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            ApiHelper.getRequestQueue(getContext()).add(jsObjRequest);
        }
    }

    /**
     * Loads one image URL on a background thread and sets the result on bmImage on the UI thread.
     * A failed download or decode yields null, which clears the image view.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Puts the rental controls into the dimmed, disabled state with the failure animation that a
     * GATT disconnect shows, without touching mState or the service. It changes views directly, so
     * it must run on the UI thread. Unlike the receiver, it sets the animation only on loaderNew
     * in the rental-button branch and only on loader in the swipe-button branch.
     */
    public void NoConnectionUpdateElements() {
        if (doRental == null || loaderNew == null) {
            try {
                doRental = (Button) getActivity().findViewById(R.id.btn_dorental);
                loaderNew = getActivity().findViewById(R.id.loadingNew);
            } catch (Exception ex) {
            }
        }
        if (doRental != null) {
            doRental.setAlpha((float) 0.3);
            doRental.setEnabled(false);
            doRental.setClickable(false);
            try {
                if (gifFromResourceLoading == null) {
                    gifFromResourceLoading = new GifDrawable(getContext().getResources(), R.drawable.loading_bike_fail);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (loaderNew != null) {
                loaderNew.setBackground(gifFromResourceLoading);
            }
        }

        if (enableButton == null || loader == null) {
            try {
                Log.wtf("++ GETTING ITEMS ++", "COMPLETE OPEN RENTAL");
                enableButton = getActivity().findViewById(R.id.swipe_btn);
                loader = getActivity().findViewById(R.id.loading);

            } catch (Exception ex) {
            }
        }
        if (enableButton != null) {
            enableButton.setAlpha((float) 0.3);
            enableButton.setEnabled(false);
            enableButton.setClickable(false);
            try {
                if (gifFromResourceLoading == null) {
                    gifFromResourceLoading = new GifDrawable(getContext().getResources(), R.drawable.loading_bike_fail);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (loader != null) {
                loader.setBackground(gifFromResourceLoading);
            }
        }
    }
}
