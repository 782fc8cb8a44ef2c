/*
 * Manages a GATT connection through the Nordic BleManager. Once services are discovered it needs
 * one service with two characteristics. It subscribes to notifications on the TX characteristic
 * and writes commands to the RX one. Incoming notifications are decoded as status frames and sent
 * in a Bundle under the SANAIR extra of a "ble_activity" broadcast, and a disconnect is announced
 * with SANAIR_DISC. The characteristic fields are shared: the GATT callback fills them during
 * discovery, and the command methods write nothing while the RX one is null.
 */
package it.talladex.sanificaaria;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

class SanAir_BleManager extends BleManager{


   private static final UUID QUINTIC_SERVICE_UUID = UUID.fromString("5a1e0001-7b3c-4d2e-9f10-a2b3c4d5e6f7");
    private static final UUID QUINTIC_RX_CHARACTERISTIC_UUID = UUID.fromString("5a1e0002-7b3c-4d2e-9f10-a2b3c4d5e6f7");
    private static final UUID QUINTIC_TX_CHARACTERISTIC_UUID = UUID.fromString("5a1e0003-7b3c-4d2e-9f10-a2b3c4d5e6f7");

    final String TAG = "";

    Context parent_context;
    SanAir_BleManager(Context context){
        super(context);
        parent_context = context;
    }



    @Override
    protected BleManagerGattCallback getGattCallback() {
        Log.e(TAG, "getGattCallback: called " );
        return new MyManagerGattCallback();
    }

    @Override
    public void log(final int priority, final String message) {
        // Only ERROR-level messages from the library reach logcat; other priorities are dropped.
        if (priority ==  Log.ERROR)
            Log.println(priority, "My SanificAria Manager", message);
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private class MyManagerGattCallback extends BleManagerGattCallback {
        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            Log.e(TAG, "isRequiredServiceSupported: called !");
            final BluetoothGattService service =  gatt.getService(QUINTIC_SERVICE_UUID);
            if(service != null) {
                qrx_charact = service.getCharacteristic(QUINTIC_RX_CHARACTERISTIC_UUID);
                qtx_charact = service.getCharacteristic(QUINTIC_TX_CHARACTERISTIC_UUID);
            }
            if(qtx_charact != null)
                Log.e(TAG, "Prop= "+qtx_charact.getProperties());
            boolean ret = (qrx_charact != null && qtx_charact != null)?true:false;
            Log.e(TAG, ""+ret);
            return ret;
        }

        @Override
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            return super.isOptionalServiceSupported(gatt);
        }

        @Override
        protected void initialize() {
            Log.e(TAG, "initialize: CALLED --!");
            // The callback is registered before notifications are enabled, so the first frame
            // after subscribing already reaches san_air_callback.
            setNotificationCallback(qtx_charact).with(san_air_callback);
            enableNotifications(qtx_charact).enqueue();
            Log.e(TAG, "initialize: ++++++++++++");
            Log.e(TAG, "initialize: #########");
        }

        @Override
        protected void onDeviceDisconnected() {
            Log.e(TAG, "GATT callback:  Device Disconnected  !!");
            // With RX cleared, set_fan_speed and set_device_timer write nothing until discovery on
            // the next connection finds it again.
            qrx_charact = null;

            Intent disc_intent = new Intent("ble_activity");
            disc_intent.putExtra("SANAIR_DISC", "-");
            parent_context.sendBroadcast(disc_intent);



        }

    }

   private  BluetoothGattCharacteristic qrx_charact;
   private  BluetoothGattCharacteristic qtx_charact;
    private final SanAirDataHandler san_air_callback = new SanAirDataHandler();
    private class SanAirDataHandler implements DataReceivedCallback, ProfileDataCallback {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data){
            // The reads below reach offset 11, so shorter frames are dropped.
            if (data.size() < 12) return;     // not a whole status frame
            // data[0] is the opcode
            int FAN = data.getIntValue(Data.FORMAT_UINT8,1).intValue();
            int UVC = data.getIntValue(Data.FORMAT_UINT8,2).intValue();

            int REV_MSB = data.getIntValue(Data.FORMAT_UINT8, 3).intValue();
            int REV_LMSB = data.getIntValue(Data.FORMAT_UINT8,4).intValue();
            int REV_LSB = data.getIntValue(Data.FORMAT_UINT8,5).intValue();
            // Bytes 3 to 5 form a big-endian 24-bit revision, for example 0x01 0x02 0x03 gives
            // 0x010203, which is 66051.
            int REV = REV_MSB << 16;
            REV |= REV_LMSB << 8;
            REV |= REV_LSB;

            // Data reads UINT16 values little-endian, so bytes 0x2C 0x01 give 300.
            int WALL = data.getIntValue(Data.FORMAT_UINT16,6).intValue();
            int START = data.getIntValue(Data.FORMAT_UINT16,8).intValue();
            int STOP = data.getIntValue(Data.FORMAT_UINT16,10).intValue();

            // START holds a 14-bit value with the timer fan speed in its top two bits; a UINT16
            // has no bits above 15, so the result is 0 to 3. For START 0xC005, TIMER_FAN is 3 and
            // START becomes 5.
            int TIMER_FAN = (START & 0x3C000) >> 14;
            START &= 0x3FFF;
            STOP &= 0x3FFF;
            Log.e(TAG, String.format(Locale.ENGLISH,"Incoming FRAME: fan=%d uvc=0x%02X rev= 0x%08X (%d) wall=%d start=%d stop=%d timer_fan=%d",FAN,UVC,REV,REV,WALL,START,STOP,TIMER_FAN));
            Bundle sanair_bundle = new Bundle();
            sanair_bundle.putInt("FAN",FAN);
            sanair_bundle.putInt("UVC",UVC);
            sanair_bundle.putInt("FW_REV",REV);
            sanair_bundle.putInt("WALL",WALL);
            sanair_bundle.putInt("START",START & 0x3FFF);
            sanair_bundle.putInt("STOP",STOP & 0x3FFF);
            sanair_bundle.putInt("TIMERFANSPEED",TIMER_FAN);

            Intent sanair_intent = new Intent("ble_activity");
            sanair_intent.putExtra("SANAIR",sanair_bundle);
            parent_context.sendBroadcast(sanair_intent);
        }
        @Override
        public void onInvalidDataReceived(BluetoothDevice device, Data data) {
            Log.e(TAG, "Invalid data received: (San Air)" + data);
        }
    }

    /**
     * Sends opcode 0x01, then counter and value, each cut to its low 8 bits by the byte casts.
     */
    public void set_fan_speed(int counter, int value) {
        if (qrx_charact != null) {
            writeCharacteristic(qrx_charact,new byte[] {0x01, (byte) counter, (byte) value}).enqueue();
        }
    }
    public void set_device_timer(int start,int stop,int fan){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());


        int sec = c.get(Calendar.SECOND);
        int min = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // Local time of day in ten-second units: 13:45:27 is 49527 seconds, giving 4952; the
        // largest value, 8639, fits in two bytes.
        int tot_secs_division = hour*3600 + min*60 + sec;
        int actual_number_of_div =  tot_secs_division / 10;
        Log.e(TAG, String.format(Locale.ENGLISH,"h=%d m=%d s=%d   w=%d     start=%d  stop=%d",hour,min,sec,actual_number_of_div,start,stop)  );
        if(qrx_charact != null){

            // Puts the fan speed in bits 14 and 15, the layout onDataReceived decodes. Start must
            // stay below 16384 and fan within 0 to 3, or the two fields overlap. Start 100 with
            // fan 2 gives 0x8064.
            start |= fan << 14;
            // Seven bytes: opcode 0x02, then the time, start and stop as 16-bit values, low byte
            // first, as incoming frames are read.
            writeCharacteristic(qrx_charact, new byte[] {0x02,
                    (byte) actual_number_of_div, (byte) (actual_number_of_div >> 8),
                    (byte) start, (byte) (start >> 8), (byte) stop, (byte) (stop >> 8)}).enqueue();
        }
    }

}
