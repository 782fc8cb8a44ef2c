/*
 * Runs MainActivity under Robolectric through the Start host and checks it against a
 * StandInDevice. The checks cover scanning, connecting, the status frame, the fan and timer
 * controls, and the bytes written to the device. Each test gets a new Start from the field, so no
 * test's state reaches the next. Most tests first call connect(), and later steps rely on it
 * having finished.
 */
package it.talladex.sanificaaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 9: finding, connecting to and running the stand-in device through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Start phone = new Start();

    /**
     * Opens with Bluetooth on and grants the location request. It then waits 4000 ms, long enough
     * for the scan, the connection, service discovery and the notification subscription to finish.
     * The other tests take the enabled off icon on btn_on_off as the sign that this has happened.
     */
    private void connect() {
        phone.open(true);
        phone.act("answer yes");
        phone.act("wait 4000");
        assertEquals("ic_button_off", phone.shows("btn_on_off"));
    }

    private String status() {
        return phone.shows("text_status");
    }

    /**
     * Counts the scans registered on Robolectric's scanner shadow: 0 means the app is not scanning
     * and 1 means it is.
     */
    private int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * Lists every BluetoothGatt ever opened to the device's shadow, closed ones included, so each
     * reconnect adds one entry.
     */
    private List<BluetoothGatt> connections() {
        return shadowOf(phone.device.device).getBluetoothGatts();
    }

    @Test
    public void aWeakResultOnlyShowsAndAStrongOneIsConnectedTo() {
        phone.open(true);
        // At -90 the result is only printed in the status as address, rssi and name; the scan
        // stays active and no GATT is opened.
        phone.device.rssi = -90;
        phone.act("answer yes");
        phone.act("wait 3000");
        assertEquals(StandInDevice.ADDRESS + " -90 " + StandInDevice.NAME, status());
        assertEquals(1, activeScans());
        assertTrue(connections().isEmpty());

        phone.device.rssi = -60;
        // Waiting 1000 ms covers one advertising interval, so the next advertisement carries -60,
        // which makes the app stop scanning and connect.
        phone.act("wait 1000");
        assertEquals(StandInDevice.ADDRESS + " -60 " + StandInDevice.NAME, status());
        assertEquals(0, activeScans());
        assertEquals(1, connections().size());
    }

    @Test
    public void aFailedConnectionShowsConnFailAndScansAgainAfter500ms() {
        phone.open(true);
        phone.act("device mute");
        phone.act("answer yes");
        // Polls in 10 ms steps, for at most 10 s, because the device is muted and the connection
        // fails only when the attempt times out.
        for (int ms = 0; ms < 10000 && !status().endsWith("Conn FAIL: -5"); ms += 10) phone.act("wait 10");
        assertTrue(status(), status().endsWith("Conn FAIL: -5"));
        // The device is switched off so that the new scan finds nothing and its start stays
        // visible. 480 ms and then 20 ms more bracket the 500 ms delay before scanning again.
        phone.act("device off");
        phone.act("wait 480");
        assertEquals(0, activeScans());
        phone.act("wait 20");
        assertEquals(1, activeScans());

        // Switching on clears mute and posts an advertisement again, so 6000 ms is enough for a
        // full reconnect.
        phone.act("device on");
        phone.act("wait 6000");
        assertEquals("ic_button_off", phone.shows("btn_on_off"));
    }

    @Test
    public void theStatusFrameShowsOnTheScreen() {
        connect();
        // R:66051 is the revision bytes 1, 2, 3 read as 0x010203. F, U and T are the fan, the UVC
        // flags and the timer fan. The first time is the device's wall clock, and the two 00:00
        // are the timer's start and stop.
        assertTrue(status(), status().matches("F0 U0 R:66051 T0 \\d\\d:\\d\\d 00:00 00:00"));
        // A frame shorter than 12 bytes is dropped and the last one stays shown.
        phone.device.sendFrame(new byte[] {0x00, 3});
        phone.act("wait 0");
        assertTrue(status(), status().startsWith("F0 U0 R:66051 T0 "));
        // The short frame leaves the connection state alone, so the controls stay enabled.
        assertTrue(phone.view("btn_spd1").isEnabled());

        // Each frame replaces the earlier flags. With 0x40 only the fan label changes. With 0x80
        // the fan label returns and both lamp error views show.
        phone.act("device uvc 0x40");
        assertEquals("ic_fan_error_opt", phone.shows("img_vel_label"));
        assertEquals(View.INVISIBLE, phone.view("img_lamp_error").getVisibility());
        phone.act("device uvc 0x80");
        assertEquals("ic_fan_img", phone.shows("img_vel_label"));
        assertEquals(View.VISIBLE, phone.view("img_lamp_error").getVisibility());
        assertEquals(View.VISIBLE, phone.view("img_lamp_error_act").getVisibility());

        // 3780 and 4320 ten-second units are 10:30 and 12:00; timer fan 3.
        phone.device.command(new byte[] {0x02, 0, 0, (byte) 0xC4, (byte) (0x0E | 3 << 6), (byte) 0xE0, 0x10});
        phone.act("wait 0");
        // U128 is the 0x80 flags left from the step above. The wall time reads 00:00 because the
        // command set the clock to 0.
        assertTrue(status(), status().matches("F0 U128 R:66051 T3 00:00 10:30 12:00"));
        assertEquals("ic_switch_on_plain", phone.shows("swtch_timer"));
        assertEquals("ic_btn_timer_on", phone.shows("btn_timer"));
        assertEquals("On  10:30    Off  12:00", phone.shows("txt_lbl_timer"));
        assertEquals(View.VISIBLE, phone.view("txt_lbl_timer").getVisibility());
    }

    @Test
    public void whenTheDeviceGoesAwayControlsTurnOffAndScanningRestartsAfter400ms() {
        // Switching off delivers the disconnection at once. 399 ms and then 1 ms more bracket the
        // 400 ms delay before the rescan, which is shorter than the 500 ms used after a failed
        // connection.
        connect();
        phone.act("device off");
        assertTrue(status().endsWith("RCV Disc"));
        assertFalse(phone.view("btn_spd1").isEnabled());
        assertEquals("ic_button_disable_plain", phone.shows("btn_on_off"));
        assertEquals("ic_btn_timer_disable", phone.shows("btn_timer"));
        phone.act("wait 399");
        assertEquals(0, activeScans());
        phone.act("wait 1");
        assertEquals(1, activeScans());

        phone.act("device on");
        phone.act("wait 3000");
        assertEquals("ic_button_off", phone.shows("btn_on_off"));
    }

    @Test
    public void pauseDisconnectsAndResumeConnectsAgain() {
        connect();
        // Pause and stop close the GATT and start no scan. Resume opens a new GATT, which is why
        // the list then holds 2.
        phone.act("pause");
        assertTrue(shadowOf(connections().get(0)).isClosed());
        assertEquals(0, activeScans());
        assertEquals("ic_button_disable_plain", phone.shows("btn_on_off"));

        phone.act("resume");
        phone.act("wait 3000");
        assertEquals(2, connections().size());
        assertEquals("ic_button_off", phone.shows("btn_on_off"));
    }

    @Test
    public void onOffRunsTheFanAtSpeed1AndStopsIt() {
        connect();
        // The first tap sends the speed command with run set and speed 1; the second tap sends run
        // cleared, which makes the device's fan 0.
        phone.act("tap btn_on_off");
        assertEquals(1, phone.device.fan);
        assertTrue(status().startsWith("F1 "));
        assertEquals("ic_button_on", phone.shows("btn_on_off"));
        assertEquals("ic_btn_spd1_on", phone.shows("btn_spd1"));

        phone.act("tap btn_on_off");
        assertEquals(0, phone.device.fan);
        assertTrue(status().startsWith("F0 "));
        assertEquals("ic_button_off", phone.shows("btn_on_off"));
    }

    @Test
    public void speedButtonsSetTheFanSpeed() {
        connect();
        phone.act("tap btn_spd3");
        assertEquals(3, phone.device.fan);
        assertEquals("ic_btn_spd3_on", phone.shows("btn_spd3"));
        phone.act("tap btn_spd2");
        assertEquals(2, phone.device.fan);
        assertTrue(status().startsWith("F2 "));
        assertEquals("ic_btn_spd2_on", phone.shows("btn_spd2"));
        assertEquals("ic_btn_spd3_off", phone.shows("btn_spd3"));
    }

    @Test
    public void theTimerIsSetSwitchedAndShown() {
        connect();
        phone.act("tap btn_timer");
        assertEquals(View.VISIBLE, phone.view("lay_timer_tab").getVisibility());
        // Start begins at 00:00, so one step right gives 00:05, which is 300 s or 30 units. Stop
        // steps left from 00:00 and wraps to 23:55, which is 86100 s or 8610 units.
        phone.act("tap btn_start_right");
        phone.act("tap btn_stop_left");
        // Tapping a speed while the timer tab is open sends the timer command with that fan, here
        // 2, rather than the speed command.
        phone.act("tap btn_spd2");
        assertEquals(2, phone.device.timerFan);
        assertEquals(30, phone.device.start);
        assertEquals(8610, phone.device.stop);
        assertTrue(status(), status().matches("F0 U0 R:66051 T2 \\d\\d:\\d\\d 00:05 23:55"));
        assertEquals("ic_switch_on_plain", phone.shows("swtch_timer"));

        // Switching the timer off sends fan 0. Switching it back on sends fan 1, not the 2 chosen
        // before.
        phone.act("tap swtch_timer");
        assertEquals(0, phone.device.timerFan);
        assertEquals("ic_switch_off_plain", phone.shows("swtch_timer"));
        phone.act("tap swtch_timer");
        assertEquals(1, phone.device.timerFan);

        phone.act("tap btn_back");
        assertEquals(View.INVISIBLE, phone.view("lay_timer_tab").getVisibility());
        assertEquals(View.VISIBLE, phone.view("txt_lbl_timer").getVisibility());
        assertEquals("On  00:05    Off  23:55", phone.shows("txt_lbl_timer"));
    }

    @Test
    public void timeStepsAndCommandBytes() {
        connect();
        phone.act("tap btn_timer");
        // Start stepping left from 00:00 wraps to 23:55.
        phone.act("tap btn_start_left");
        assertEquals("23:55", phone.shows("txt_start"));
        phone.act("tap btn_start_right");
        assertEquals("00:00", phone.shows("txt_start"));
        // The press steps 5 minutes, repeats from 1500 ms every 250 ms, and after the 12th
        // repeat (at 4250 ms) steps 30 minutes: 5 + 12 * 5 + 30 minutes by 4500 ms.
        phone.act("hold btn_stop_right 4500");
        assertEquals("01:35", phone.shows("txt_stop"));
        phone.act("tap btn_stop_right");
        assertEquals("01:40", phone.shows("txt_stop"));

        BluetoothGatt gatt = connections().get(0);
        phone.act("tap btn_spd3");
        Calendar c = Calendar.getInstance();
        // Works out the wall clock the same way StandInDevice does: seconds since midnight divided
        // by 10.
        int wall = (c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 10;
        // stop 01:40 is 600 ten-second units.
        assertArrayEquals(new byte[] {0x02, (byte) wall, (byte) (wall >> 8), 0, (byte) (3 << 6), 0x58, 0x02},
                shadowOf(gatt).getLatestWrittenBytes());
        phone.act("tap btn_back");
        phone.act("tap btn_spd2");
        // With the timer tab closed, a speed tap sends the plain speed command [0x01, speed, 1].
        assertArrayEquals(new byte[] {0x01, 2, 1}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
