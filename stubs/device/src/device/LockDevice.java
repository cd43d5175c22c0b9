// Stands in for the bike's Bluetooth lock (a BLE peripheral), on Robolectric's Bluetooth shadows: it answers LE scans
// with its MAC address, accepts GATT connections, offers the lock service (both UUID sets that omniLockService looks
// up, by project), decodes each command written to its RX characteristic with Omni's framing and notifies its replies
// on TX once the app has enabled notifications. The rider closing the lock is close().
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import gr.cytaza.bikesharing.Omni;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class LockDevice {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // service, TX (notify), RX (write): the two firmware profiles
    private static final String[][] PROFILES = {
        {"6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e"},
        {"0783b03e-8535-b5a0-7140-a304d2495cb7", "0783b03e-8535-b5a0-7140-a304d2495cb8", "0783b03e-8535-b5a0-7140-a304d2495cba"}};
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06}; // flags: LE general discoverable, no BR/EDR

    private final String mac;
    private final BluetoothDevice device;
    private final Set<BluetoothGatt> accepted = Collections.newSetFromMap(new IdentityHashMap<>());
    private final SecureRandom random = new SecureRandom();
    private boolean open;
    private byte key; // session key handed out on the last key request; 0 = none yet
    private int battery = 100;
    private Link link; // latest connection
    private BluetoothGattService inUse; // service of the last command, where events go

    /** A closed lock with this MAC address (upper case, as the bike's tag). */
    public LockDevice(String mac) {
        this(mac, false);
    }

    public LockDevice(String mac, boolean open) {
        this.mac = mac;
        this.open = open;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Advertises to every running LE scan and accepts new GATT connections; call it from the test's idle loop. */
    public void pump() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, ADVERTISEMENT);
        }
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
            if (accepted.add(gatt)) {
                accept(gatt);
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** The rider closes the lock: it locks and reports the event to a connected app. */
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        if (link != null && inUse != null) {
            link.notify(inUse, key, Omni.CMD_LOCKED);
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (String[] p : PROFILES) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(p[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(p[1]),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(p[2]),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
        }
        inUse = null;
        link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.notifyConnection(mac);
    }

    private void receive(Link from, BluetoothGattCharacteristic rx) {
        byte[] f = Omni.omni_decrypt(rx.getValue());
        if (f.length == 0) {
            return; // not a valid frame: dropped
        }
        link = from;
        inUse = rx.getService();
        byte command = f[3];
        if (command == Omni.CMD_KEY) {
            do {
                key = (byte) random.nextInt(256);
            } while (key == 0);
            from.notify(inUse, key, Omni.CMD_KEY);
        } else if (key == 0 || f[2] != key) {
            return; // wrong session key: ignored
        } else if (command == Omni.CMD_UNLOCK) {
            if (!open && battery > 0) {
                open = true;
                battery--;
            }
            from.notify(inUse, key, Omni.CMD_UNLOCK, (byte) (open ? 0 : 1));
        } else if (command == Omni.CMD_STATUS) {
            from.notify(inUse, key, Omni.CMD_STATUS, (byte) (open ? 0 : 1), (byte) battery);
        } // acknowledgements (bit 7 set) need no answer
    }

    /** One GATT connection: passes on the stack's callbacks the app handles and hands written commands to the lock. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void notify(BluetoothGattService service, byte... frame) {
            for (BluetoothGattCharacteristic tx : service.getCharacteristics()) {
                BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
                if (cccd != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
                    tx.setValue(Omni.omni_encrypt(frame));
                    app.onCharacteristicChanged(gatt, tx);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            receive(this, c);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }
    }
}
