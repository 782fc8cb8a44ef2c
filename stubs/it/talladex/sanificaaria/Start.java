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
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: hosts the app under Robolectric, the host that runs Android code here, with the
 * stand-in device. It starts MainActivity with Bluetooth off, reads a person's actions from
 * standard input, one a line (../shared/JOBS.md, "The start"), and after each prints what the
 * screen shows. It is run by README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final PrintStream out = System.out;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StandInDevice device;
    private Intent pendingEnable;
    private ShadowActivity.PermissionsRequest answeredPermissions;

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        device = new StandInDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            out.println("> " + line.trim());
            try {
                act(w);
            } catch (RuntimeException e) {
                out.println("?? " + e);
            }
            show();
        }
    }

    private void act(String[] w) {
        switch (w[0]) {
            case "tap": touch(view(w[1]), 0); break;
            case "hold": touch(view(w[1]), Long.parseLong(w[2])); break;
            case "wait": idle(Long.parseLong(w[1])); break;
            case "answer": answer(w[1].equals("yes")); break;
            case "pause": controller.pause().stop(); break;
            case "resume": controller.restart().resume(); break;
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
    }

    private View view(String id) {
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
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
                if (pendingEnable == null) out.println("  request: enable Bluetooth (answer yes|no)");
                pendingEnable = started;
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                out.println("  started: " + started.getAction() + " " + started.getDataString());
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredPermissions) {
            out.println("  request: permissions " + String.join(", ", request.requestedPermissions) + " (answer yes|no)");
        }
        if (activity.isFinishing()) out.println("  finished");
    }

    private void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
            return;
        }
        if (v.getId() == View.NO_ID) return;
        String what = "";
        if (v instanceof TextView) what = ((TextView) v).getText().toString().trim().replace("\n", " | ");
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
            what = res > 0 ? activity.getResources().getResourceEntryName(res) : "-";
        }
        out.println("  " + activity.getResources().getResourceEntryName(v.getId()) + ": " + what + (v.isEnabled() ? "" : " (disabled)"));
    }
}
