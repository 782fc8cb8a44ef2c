// The start: the host's part that runs the app under Robolectric (see README, "Start"); not part of the app.
package it.talladex.sanificaaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: hosts the app under Robolectric, the host that runs Android code here, with the
 * stand-in device. It starts MainActivity with Bluetooth off, reads a person's actions from
 * standard input, one a line (../shared/JOBS.md, "The start"), and after each prints what the
 * screen shows. It is run by README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final PrintStream out = System.out;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StandInDevice device;
    /** The activities that the app started (the system's requests aside), not yet shown. */
    final List<Intent> started = new ArrayList<>();
    Intent pendingEnable;
    private ShadowActivity.PermissionsRequest answeredPermissions;

    @Test
    public void start() throws Exception {
        open(false);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty()) continue;
            out.println("> " + line.trim());
            try {
                act(line);
            } catch (RuntimeException e) {
                out.println("?? " + e);
            }
            show();
        }
    }

    /** Switches the device on and starts MainActivity, with Bluetooth on or off. */
    void open(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Drawing a frame takes no time, so that delayed work runs when it is due, as on a phone.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        device = new StandInDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        collectStarted();
    }

    /** Carries out one of a person's actions, as ../shared/JOBS.md lists them. */
    void act(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "tap": touch(view(w[1]), 0); break;
            case "hold": touch(view(w[1]), Long.parseLong(w[2])); break;
            case "wait": idle(Long.parseLong(w[1])); break;
            case "answer": answer(w[1].equals("yes")); break;
            case "pause": controller.pause().stop(); break;
            case "resume": controller.restart().resume(); break;
            // This only changes the JVM's default locale, whereas on a phone a language change
            // alters the activity's configuration and recreates it.
            case "locale": Locale.setDefault(new Locale(w[1])); break;
            case "device":
                switch (w[1]) {
                    case "rssi": device.rssi = Integer.parseInt(w[2]); break;
                    case "uvc": device.setUvc(Integer.decode(w[2])); break;
                    case "off": device.off(); break;
                    case "on": device.on(); break;
                    case "mute": device.mute(); break;
                    default: throw new IllegalArgumentException("device " + w[1]);
                }
                break;
            default: throw new IllegalArgumentException(w[0]);
        }
        idle(0);
        collectStarted();
    }

    View view(String id) {
        View v = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        if (v == null) throw new IllegalArgumentException("no view " + id);
        return v;
    }

    /** Touches the middle of the view, keeps it pressed for the given time and lets go. */
    private void touch(View v, long ms) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the pending system request: the Bluetooth enable request first, then the permission request. */
    private void answer(boolean yes) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (pendingEnable != null) {
            if (yes) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            Intent enable = pendingEnable;
            pendingEnable = null;
            shadow.receiveResult(enable, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (request != null && request != answeredPermissions) {
            answeredPermissions = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (yes) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            throw new IllegalStateException("no pending request");
        }
    }

    /** Prints each visible widget with an id: its image's name or its text, and whether it is disabled. */
    private void show() {
        print(activity.getWindow().getDecorView());
        for (Intent intent : started) out.println("  started: " + intent.getAction() + " " + intent.getDataString());
        started.clear();
        if (pendingEnable != null) out.println("  request: enable Bluetooth (answer yes|no)");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredPermissions) {
            out.println("  request: permissions " + String.join(", ", request.requestedPermissions) + " (answer yes|no)");
        }
        if (activity.isFinishing()) out.println("  finished");
    }

    /** Notes the activities that the app started: the enable request, and the others in started. */
    private void collectStarted() {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) pendingEnable = intent;
            else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) started.add(intent);
        }
    }

    private void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
            return;
        }
        if (v.getId() == View.NO_ID) return;
        out.println("  " + activity.getResources().getResourceEntryName(v.getId()) + ": " + shows(v) + (v.isEnabled() ? "" : " (disabled)"));
    }

    /** What a widget shows: its image's name or its text. */
    String shows(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim().replace("\n", " | ");
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return res > 0 ? activity.getResources().getResourceEntryName(res) : "-";
    }

    String shows(String id) {
        return shows(view(id));
    }
}
