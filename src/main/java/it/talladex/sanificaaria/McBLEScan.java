/*
 * Runs a single Bluetooth LE scan for the whole process and passes each matching advertisement on
 * as a broadcast Intent with action "ble_activity". The instance comes from getInstance, and
 * initScanner must run before startScan. Each result is recorded in found_devices, so
 * get_device_from_founds can turn a broadcast address back into a BluetoothDevice. Receivers tell
 * the broadcasts apart by their extras: startscan, stopscan, or dev-Addr, dev-Name and dev-Rssi.
 */
package it.talladex.sanificaaria;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class McBLEScan {
    private static McBLEScan instance=null;
    /**
     * Static, so it is shared by every instance; startScan and stopScan skip all scanner work
     * while it is null.
     */
    private static BluetoothLeScannerCompat scanner = null;
    private static final ParcelUuid QUINTIC_SERVICE_UUID = ParcelUuid.fromString("5a1e0001-7b3c-4d2e-9f10-a2b3c4d5e6f7");
    private static final ParcelUuid QUINTIC_SERVICE_UUID_MASK = ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff");
    private static final String san_air_mac = "";


    private final String TAG="";
    /**
     * Emptied at each startScan, so it holds only devices seen since the last start;
     * BluetoothDevice equality by address keeps one entry per device.
     */
    private final Set<BluetoothDevice> found_devices = new HashSet<>();
    private Context context;
    /**
     * Blocks a second startScan; stopScan and onScanFailed clear it so a new scan can begin.
     */
    private boolean wearescanning=false;

/**
 * With the mask below, the filter requires the first manufacturer-data byte to equal 0x5A, while
 * the zero mask bytes accept any value in the other two positions.
 */
final byte[] rawbytes = new byte[]{(byte)0x5A,0x00,0x00};
final byte[] rawbytes_mask= new byte[]{(byte)0xff,0x0,0x00};

    /**
     * Returns the found device whose address equals dev_addr, or null when none matches; dev_addr
     * must not be null because equals is called on it.
     */
    synchronized BluetoothDevice get_device_from_founds(String dev_addr){
        BluetoothDevice ret = null;
        for(BluetoothDevice d: found_devices){
            if(dev_addr.equals(d.getAddress()) == true){
                ret = d;
            }
        }
        return ret;
    }


    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an Activity.
     */
    public static synchronized McBLEScan getInstance(final Context context) {
        if(instance == null) {
            instance = new McBLEScan(context.getApplicationContext() );
        }
        return instance;
    }



    private  McBLEScan(final Context context)
    {
        this.context = context;
    }

    public void initScanner(){
        if(scanner == null ) {
            scanner = BluetoothLeScannerCompat.getScanner();
        }
    }

    /**
     * The scan is stopped with the same callback object passed to startScan, which is how the
     * library identifies it. The stopscan broadcast goes out only when a scanner exists, but the
     * flag is cleared either way.
     */
    public synchronized void stopScan() {
        if(scanner != null) {
            scanner.stopScan(scanCallback);
            Intent btscan_intent = new Intent("ble_activity");
            btscan_intent.putExtra("stopscan","called");
            context.sendBroadcast(btscan_intent);
        }

        wearescanning=false;
        Log.e(TAG, "Scanner Stopped by calling stopScanner method");
    }

    public synchronized void startScan() {
        if(wearescanning == false) {
            wearescanning=true;
            Log.e(TAG, "startScann invoked!");
            found_devices.clear();
            // If initScanner was never called, no scan starts here yet wearescanning stays true,
            // so later calls only log until stopScan resets it.
            if (scanner != null) {

                //Config SCANNER (GLOBAL)
                final ScanSettings settings = new ScanSettings.Builder()
                        .setLegacy(true)
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();

                //Config SCAN FILTERING
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add(new ScanFilter.Builder()
                        .setManufacturerData(0x564, this.rawbytes, this.rawbytes_mask)
                        .build());

                scanner.startScan(filters, settings, scanCallback);
                Log.e(TAG, "Scanner Started!");

                Intent btscan_intent = new Intent("ble_activity");
                btscan_intent.putExtra("startscan","-");
                context.sendBroadcast(btscan_intent);
            }
        }else{
            Log.e(TAG,"startScan: already invoked");
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            found_devices.add(result.getDevice());
            Intent btscan_intent = new Intent("ble_activity");
            btscan_intent.putExtra("dev-Addr",result.getDevice().getAddress());
            ScanRecord scan_record = result.getScanRecord();
            // The scan record can be null, and then an empty name is sent.
            String dev_name = scan_record != null ? scan_record.getDeviceName() : "";
            btscan_intent.putExtra("dev-Name",dev_name);
            btscan_intent.putExtra("dev-Rssi",result.getRssi());
            context.sendBroadcast(btscan_intent);
            Log.e(TAG, "onScanResult: Device Name: " + dev_name + " rssi: " + result.getRssi() + "\n");
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                found_devices.add(result.getDevice());
                Intent btscan_intent = new Intent("ble_activity");
                btscan_intent.putExtra("dev-Addr",result.getDevice().getAddress());
                ScanRecord scan_record = result.getScanRecord();
                String dev_name = scan_record != null ? scan_record.getDeviceName() : "";
                btscan_intent.putExtra("dev-Name",dev_name);
                // This replaces the dev-Name put just above, so batch broadcasts carry the name
                // from BluetoothDevice.getName.
                btscan_intent.putExtra("dev-Name",result.getDevice().getName());
                btscan_intent.putExtra("dev-Rssi",result.getRssi());
                context.sendBroadcast(btscan_intent);
                Log.e(TAG, "onBatchScanResult: Device Address: " + result.getDevice().getAddress() + " Name: " + dev_name + " rssi: " + result.getRssi() + "\n");
            }
        }


        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag lets startScan be retried; no broadcast is sent here.
            wearescanning=false;
            Log.e(TAG, "onScanFailed: " );
        }
    };

}
