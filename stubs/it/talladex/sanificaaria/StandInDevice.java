// Stand-in for the air-sanitising device (see README, "Stand-ins"); not part of the app.
package it.talladex.sanificaaria;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the air-sanitising device, a Bluetooth LE peripheral that can't be had here. Through
 * Robolectric's Bluetooth shadows it advertises to the phone's scans, answers the app's GATT
 * connection and speaks the protocol of ../shared/JOBS.md: it applies the fan and timer commands
 * written to RX and notifies its status frame on TX.
 */
public class StandInDevice {
    static final UUID SERVICE = UUID.fromString("5a1e0001-7b3c-4d2e-9f10-a2b3c4d5e6f7");
    static final UUID RX = UUID.fromString("5a1e0002-7b3c-4d2e-9f10-a2b3c4d5e6f7");
    static final UUID TX = UUID.fromString("5a1e0003-7b3c-4d2e-9f10-a2b3c4d5e6f7");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String ADDRESS = "C0:FF:EE:00:5A:01";
    static final String NAME = "AirSanitiser";
    static final int ADVERTISING_INTERVAL_MS = 1000;
    static final byte[] REVISION = {1, 2, 3};

    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    private final Handler main = new Handler(Looper.getMainLooper());

    int rssi = -60;
    /** Fan speed (0 = off), UVC flags, and the timer: start and stop in 10-second units, fan 0 = off. */
    int fan, uvc, start, stop, timerFan;
    private int wall;
    private long wallSetAt;
    private boolean on, mute, notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    StandInDevice() {
        Calendar c = Calendar.getInstance();
        setWall((c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 10);
        shadowOf(device).setGattConnectionInterceptor(this::onNewConnection);
        on();
    }

    /** Switches the device on: it advertises again and answers connection attempts. */
    void on() {
        mute = false;
        if (!on) {
            on = true;
            main.post(advertise);
        }
    }

    /** Switches the device off: it drops its connection and stops advertising. */
    void off() {
        on = false;
        main.removeCallbacks(advertise);
        // Switching off here reports the disconnection to the app at once, whereas on a phone a
        // lost link reaches the app only after the connection's supervision timeout.
        if (gatt != null) shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** Leaves connection attempts unanswered, so that they time out, until the device is switched on. */
    void mute() {
        mute = true;
    }

    void setUvc(int flags) {
        uvc = flags;
        sendStatus();
    }

    int wall() {
        return (int) ((wall + (SystemClock.elapsedRealtime() - wallSetAt) / 10000) % 8640);
    }

    private void setWall(int units) {
        wall = units;
        wallSetAt = SystemClock.elapsedRealtime();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null && gatt == null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                    if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                            || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the manufacturer data (company 0x0564, then the device's type byte 0x5A) and the name. */
    private static byte[] advertisingData() {
        byte[] name = NAME.getBytes();
        byte[] data = new byte[3 + 7 + 2 + name.length];
        System.arraycopy(new byte[] {2, 0x01, 0x06, 6, (byte) 0xFF, 0x64, 0x05, 0x5A, 0x00, 0x00,
                (byte) (name.length + 1), 0x09}, 0, data, 0, 12);
        System.arraycopy(name, 0, data, 12, name.length);
        return data;
    }

    private void onNewConnection(BluetoothGatt newGatt) {
        if (!on || mute) return;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        app = shadow.getGattCallback();
        // The phone's Bluetooth stack calls the app back later, not inside the call that the app made.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null;
                    notifying = false;
                }
                main.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                main.post(() -> app.onDescriptorWrite(g, descriptor, status));
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                sendStatus();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                main.post(() -> app.onCharacteristicWrite(g, characteristic, status));
                command(characteristic.getValue());
            }
        });
        gatt = newGatt;
        main.post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    /** Applies a command written to RX: [0x01, speed, run] or [0x02, wall, start | fan << 14, stop]. */
    void command(byte[] b) {
        if (b[0] == 0x01 && b.length == 3) {
            fan = b[2] == 1 ? b[1] : 0;
        } else if (b[0] == 0x02 && b.length == 7) {
            setWall(u16(b, 1));
            start = u16(b, 3) & 0x3FFF;
            timerFan = u16(b, 3) >> 14;
            stop = u16(b, 5);
        } else {
            return;
        }
        sendStatus();
    }

    /** The 12-byte status frame, little-endian. */
    byte[] statusFrame() {
        int w = wall(), s = start | timerFan << 14;
        return new byte[] {0x00, (byte) fan, (byte) uvc, REVISION[0], REVISION[1], REVISION[2],
                (byte) w, (byte) (w >> 8), (byte) s, (byte) (s >> 8), (byte) stop, (byte) (stop >> 8)};
    }

    private void sendStatus() {
        sendFrame(statusFrame());
    }

    /** Notifies the given frame on TX, if the app has enabled notifications. */
    void sendFrame(byte[] frame) {
        if (gatt == null || !notifying) return;
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic tx = g.getService(SERVICE).getCharacteristic(TX);
        main.post(() -> {
            tx.setValue(frame);
            app.onCharacteristicChanged(g, tx, frame);
        });
    }
}
