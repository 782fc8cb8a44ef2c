/*
 * Checks how MainActivity starts: it asks to enable Bluetooth and then for location permission,
 * and it finishes on either refusal. It also covers the message shown without Bluetooth support
 * and the info page with its language-dependent privacy link. Each test gets a new Start host.
 */
package it.talladex.sanificaaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Job 1 (start) and job 10 (info page), through MainActivity as README's start runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Start phone = new Start();

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalClosesTheApp() {
        // With Bluetooth off, the enable intent stays pending, and until a connection exists the
        // controls are disabled and the timer tab is hidden.
        phone.open(false);
        assertNotNull(phone.pendingEnable);
        assertFalse(phone.view("btn_spd1").isEnabled());
        assertEquals("ic_button_disable_plain", phone.shows("btn_on_off"));
        assertEquals(View.INVISIBLE, phone.view("lay_timer_tab").getVisibility());

        // With the enable request pending, answering no delivers RESULT_CANCELED.
        phone.act("answer no");
        assertEquals("Bluetooth NOT ENABLED!", phone.shows("text_status"));
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void enablingBluetoothGoesOnToAskForLocation() {
        phone.open(false);
        // Answering yes switches the adapter on before delivering RESULT_OK, and the app then asks
        // for permissions.
        phone.act("answer yes");
        assertTrue(Arrays.asList(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(phone.activity.isFinishing());
    }

    @Test
    public void refusingLocationClosesTheApp() {
        phone.open(true);
        // onCreate and onResume both ask; the platform cancels the second request with empty results.
        assertFalse(phone.activity.isFinishing());
        // Answers the latest permission request with a denial for each permission.
        phone.act("answer no");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void withoutBluetoothTheStatusSaysNotSupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Built directly, without Start, so neither the enable flow nor a device is involved.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("\nBluetooth NOT Supported!", ((TextView) activity.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void infoPageShowsTheVersionClosesAndOpensThePrivacyPageInTheLanguage() {
        phone.open(true);
        phone.act("tap btn_menu");
        assertEquals(View.VISIBLE, phone.view("info_view").getVisibility());
        assertEquals("Build version: 1.0.0 (25)", phone.shows("tx_version"));
        phone.act("tap btn_close_menu");
        assertEquals(View.GONE, phone.view("info_view").getVisibility());

        phone.act("locale en");
        phone.act("tap btn_menu");
        phone.act("tap btn_priv");
        // Start does not clear started unless show() runs, and the tests never call it, so the two
        // privacy intents land at index 0 and 1.
        assertEquals(phone.activity.getString(R.string.privacy_english), phone.started.get(0).getDataString());
        assertEquals(View.GONE, phone.view("info_view").getVisibility());

        phone.act("locale it");
        phone.act("tap btn_menu");
        phone.act("tap btn_priv");
        assertEquals(phone.activity.getString(R.string.privacy_italian), phone.started.get(1).getDataString());
        // Locale.setDefault is JVM-wide, so the default is put back before it can reach later
        // tests.
        Locale.setDefault(Locale.US);
    }
}
