/*
 * Drives a Bluetooth LE device with a three-speed fan and a daily on/off timer from a single
 * full-screen activity. On resume it registers a receiver for "ble_activity" broadcasts and posts
 * startScanner. While searching, each "dev-Addr" result is shown, and the first one stronger than
 * -79 dBm stops the scan and is connected through SanAir_BleManager. "SANAIR" broadcasts carry
 * status values that are copied into the device_* fields and redrawn; "SANAIR_DISC" and failed
 * connections reset the views and restart scanning. Button handlers send fan and timer commands
 * through the manager, with timer times kept as milliseconds since midnight in 5-minute steps and
 * converted to and from the device's 10-second units.
 */
package it.talladex.sanificaaria;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Everything runs from main-thread callbacks: touch listeners, the two handlers and the broadcast
 * receiver. The fields below are therefore shared between them without locking. A non-null,
 * connected san_air_manager is what enables the controls.
 */
public class MainActivity extends AppCompatActivity {
    private AlertDialog.Builder builder;

    private ImageButton btn_spd1, btn_spd2, btn_spd3;
    private ImageButton btn_start_minus, btn_start_plus, btn_stop_minus, btn_stop_plus, btn_timer, swtch_timer, btn_on_off;
    private ImageButton btn_menu;

    private TextView text_status;
    private TextView txt_start, txt_stop, txt_lbl_timer;


    /**
     * Last status received from the device. device_start and device_stop are milliseconds since
     * midnight, rounded down to 5 minutes when a packet arrives. device_timer_fan is the timer
     * speed: a received 0 means the timer is off, but it is then replaced locally by
     * DEFAULT_SPEED.
     */
    private int device_fan = 0,
            device_timer_fan = -1,
            device_uvc = 0,
            device_fw_rev = 0,
            device_wall = 0,
            device_start = 0,
            device_stop = 0;

    private final int SLOW_TIME_INC = 5 * 60 * 1000;   // 5 minuti
    private final int FAST_TIME_INC = 30 * 60 * 1000;   // 30 minuti
    /**
     * Step used by start_time_step and stop_time_step. It is shared by both time fields, reset to
     * the slow step on every press and raised to the fast step by the repeat runnables.
     */
    private int delta_t_inc = SLOW_TIME_INC;


    Calendar cal;
    /**
     * Formats millisecond values as HH:mm in UTC, so a value counted from midnight prints as clock
     * time with no time-zone shift.
     */
    SimpleDateFormat sdf;

    private boolean we_are_paused = true;

    private BluetoothDevice device_san_air = null;
    /**
     * Device picked from the scan results; connect_to_san_air copies it into device_san_air.
     */
    private BluetoothDevice candidate = null;

    /**
     * Null while no connection attempt is alive; onPause and connection_failed close it and set it
     * back to null, so callers check it before use.
     */
    SanAir_BleManager san_air_manager = null;

    //------------------------------------------------------------------------------------------

    final int  ACCESS_LOCATION_REQUEST = 1;
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult.
     */
    final int  BLE_ENABLE_REQUEST = 2;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * repeat runnables run on the UI thread alongside the touch listeners.
     */
    private final Handler mAutorepeatHandler = new Handler();
    /**
     * Posts startScanner, immediately on resume and with a delay after a disconnect or a failed
     * connection.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ImageView img_vel_label;
    private ImageView img_lamp_error ;
    /**
     * Both lamp-error images are shown or hidden together from bit 7 of the UVC status.
     */
    private ImageView img_lamp_error_act ;


    //----- Timer settings  ----------------------------------------------------------------------
    ConstraintLayout lay_timer_tab = null;       // tutto il tab del timer
    /**
     * lay_timer_tab and lay_timer_set are both made visible only while timer_view_active is true.
     */
    ConstraintLayout lay_timer_set = null;       // tutto il tab senza bottone on/off

    /**
     * True while the timer panel is shown; the speed buttons then edit device_timer_fan instead of
     * the live fan speed. onResume sets it back to false.
     */
    boolean  timer_view_active ;


    //------------------------------------------------------------------------------------------



    final boolean ONLY_PLUS = false;

    /**
     * 3,600,000 ms; a full day is 24 of these, the 86400000 used as the wrap limit below.
     */
    final int ONE_HOUR = 1 * 60  * 60 * 1000;
    /**
     * Used when the fan is switched on from speed 0 and when the device reports timer speed 0.
     */
    final int DEFAULT_SPEED = 1;                        // Velocità minima


    /**
     * Delay between the first step on press and the first automatic repeat.
     */
    final int AUTOREPEAT_START_MS = 1500;        // ms di pausa prima di iniziare repeat del pulsante
    private final int AUTOREPEAT_PERIOD_MS = 250;        // periodo repeat del pulsante

    /**
     * Counted in repeat periods: the 12th repeat switches the step from 5 to 30 minutes, so a held
     * button starts jumping half-hours about 4.5 s after the press.
     */
    private final int AUTOREPEAT_SPEED_UP_DELAY = 12;      // dopo 12 periodi del bottone cambiano di velocita

    private int autorepeat_clicks_start = 0;
    private int autorepeat_clicks_stop = 0;
    /**
     * Repeat direction for the start and stop times, set on each ACTION_DOWN by the plus or minus
     * button.
     */
    private boolean autorepeat_start_goingup = true;
    private boolean autorepeat_stop_goingup = true;


    /**
     * Gates startScanner and the handling of scan results. It goes false once a candidate is
     * chosen or the activity pauses, and true again on resume, on disconnect and on a failed
     * connection.
     */
    private boolean searching = true;

    final String TAG = "BLE-SanAir";

    public McBLEScan scanner;

    //----------------------------------------------------------------------------------------------

    private void update_timers_views() {
        // Splits milliseconds into hours and minutes; for example 45,900,000 ms gives 12 h,
        // remainder 2,700,000 ms, which is 45 min, shown as "12:45".
        int ore = (device_start / ONE_HOUR);
        int minuti = (device_start % ONE_HOUR) / 60000;

        String txt_time = String.format("%02d:%02d", ore, minuti);
        txt_start.setText(txt_time);

        ore = (device_stop / ONE_HOUR);
        minuti = (device_stop % ONE_HOUR) / 60000;
        String txt_time2 = String.format("%02d:%02d", ore, minuti);

        txt_stop.setText(txt_time2);

        // The combined "On … Off …" label is what the main view shows under the timer button while
        // a timer is active.
        String txt_on_off = String.format("On  %s    Off  %s", txt_time, txt_time2);

        txt_lbl_timer.setText(txt_on_off);

    }

    //-----------------------------------------------------------------------------------------{TIME-FX

    void start_time_h_up() {
        int minuti_start = device_start % ONE_HOUR;   // quanto togliere per poter cambiare le ore.....
        device_start += ONE_HOUR;
        if (device_start >= 86400000)
            device_start = minuti_start;

        update_timers_views();
    }
    void start_time_m_up() {
        int tot_ore = device_start - (device_start % ONE_HOUR);
        int nuovi_minuti = (device_start % ONE_HOUR) + SLOW_TIME_INC;
        if (nuovi_minuti >= ONE_HOUR) nuovi_minuti=0;
        device_start = (nuovi_minuti + tot_ore);

        update_timers_views();
    }

    void stop_time_h_up() {
        int minuti_stop = device_stop % ONE_HOUR;   // quanto togliere per poter cambiare le ore.....
        device_stop += ONE_HOUR;
        if (device_stop >= 86400000)     // >= 24 ore ?
            device_stop = minuti_stop;

        update_timers_views();
    }
    void stop_time_m_up() {
        int tot_ore = device_stop - (device_stop % ONE_HOUR);
        int nuovi_minuti = (device_stop % ONE_HOUR) + SLOW_TIME_INC;
        if (nuovi_minuti >= ONE_HOUR) nuovi_minuti=0;
        device_stop = (nuovi_minuti + tot_ore);
        update_timers_views();
    }

    //----------------------------------------------------------> autorepeat timers

    // sono quelle che usa il repeatable...
    void start_time_step() {
        // Adds or subtracts delta_t_inc and wraps within one day. Going up, 24:00 or more becomes
        // 00:00. Going down, a negative value becomes one step before midnight: with the 30-minute
        // step, 00:10 minus 30 min gives 23:30, not 23:40.
        if (autorepeat_start_goingup) {
            device_start += delta_t_inc;
            if (device_start >= 86400000) device_start=0;
        } else {
            device_start -= delta_t_inc;
            if (device_start < 0) device_start = 86400000 - delta_t_inc;
        }
        update_timers_views();

    }

    void stop_time_step() {
        // Same wrap rules as start_time_step, driven by autorepeat_stop_goingup and the shared
        // delta_t_inc.
        if (autorepeat_stop_goingup) {
            device_stop += delta_t_inc;
            if (device_stop >= 86400000) device_stop=0;
        } else {
            device_stop -= delta_t_inc;
            if (device_stop < 0) device_stop = 86400000 - delta_t_inc;
        }
        update_timers_views();
    }


    //----------------------------------------------------------------------------->body
    // variabile in uso dalla body...

    private int speed = 0;
    boolean btn_on_off_state = false;

    boolean timer_is_active = false;

    /**
     * Must run after setContentView, since every lookup searches the inflated layout.
     */
    void connect_widgets() {
        text_status = findViewById(R.id.text_status);
        btn_on_off = findViewById(R.id.btn_on_off);
        btn_spd1 = findViewById(R.id.btn_spd1);
        btn_spd2 = findViewById(R.id.btn_spd2);
        btn_spd3 = findViewById(R.id.btn_spd3);
        swtch_timer = findViewById(R.id.swtch_timer);
        btn_timer = findViewById(R.id.btn_timer);


        // tutto il tab... lo prendo per fare visible o no
        lay_timer_tab = findViewById(R.id.lay_timer_tab);     // tutto il tab del timer
        lay_timer_set = findViewById(R.id.lay_timer_set);       // tutto il tab senza bottone on/off


        // pulsantini del timer vari
        btn_start_minus = findViewById(R.id.btn_start_left);
        btn_start_plus = findViewById(R.id.btn_start_right);

        btn_stop_minus = findViewById(R.id.btn_stop_left);
        btn_stop_plus = findViewById(R.id.btn_stop_right);


        btn_menu = findViewById(R.id.btn_menu);

        txt_start = findViewById(R.id.txt_start);
        txt_stop = findViewById(R.id.txt_stop);
        txt_lbl_timer = findViewById(R.id.txt_lbl_timer);

        img_vel_label = findViewById(R.id.img_vel_label);
        img_lamp_error = findViewById(R.id.img_lamp_error);
        img_lamp_error_act = findViewById(R.id.img_lamp_error_act);


        TextView vers = findViewById(R.id.tx_version);
        // Locale.ENGLISH keeps the digits of the version code in ASCII whatever the device
        // language is.
        vers.setText(String.format(Locale.ENGLISH, "Build version: %s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

    }


    //---------------------------------------------------------------------

    private void setup_updw_times() {

        //---------------------------- ORARIO AVANTI START ___________________________
        btn_start_plus.setOnTouchListener(new View.OnTouchListener() {
            // Start "+" button: a press steps once at once, then the handler repeats after
            // AUTOREPEAT_START_MS until release; returning true on ACTION_DOWN keeps the later UP
            // and CANCEL events coming to this listener.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The plus and minus buttons share mAutorepeatStartRunnable, so only this
                        // flag tells the runnable which way to move.
                        autorepeat_start_goingup = true;
                        delta_t_inc = SLOW_TIME_INC ;
                        autorepeat_clicks_start = 0;
                        start_time_step();      // fa una prima volta e poi parte il ciclo in automatico....
                        // Removing before posting leaves at most one pending repeat, even if a
                        // second DOWN arrives without an UP.
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStartRunnable);
                        mAutorepeatHandler.postDelayed(mAutorepeatStartRunnable, AUTOREPEAT_START_MS);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // button is released

                        // if the up or cancel event occurs, discard runnable from handler
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStartRunnable);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        //---------------------------- ORARIO INDIETRO START ___________________________

        btn_start_minus.setOnTouchListener(new View.OnTouchListener() {
            // Start "−" button: same press, repeat and release handling as the "+" button, with
            // the direction flag set to down.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        autorepeat_start_goingup = false;
                        delta_t_inc = SLOW_TIME_INC ;
                        autorepeat_clicks_start = 0;
                        start_time_step();      // fa una prima volta e poi parte il ciclo in automatico....
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStartRunnable);
                        mAutorepeatHandler.postDelayed(mAutorepeatStartRunnable, AUTOREPEAT_START_MS);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // button is released

                        // if the up or cancel event occurs, discard runnable from handler
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStartRunnable);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        //---------------------------- ORARIO AVANTI STOP ___________________________

        btn_stop_plus.setOnTouchListener(new View.OnTouchListener() {
            // Stop "+" button: drives device_stop through mAutorepeatStopRunnable with its own
            // click counter.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        autorepeat_stop_goingup = true;
                        // delta_t_inc is shared with the start buttons, so every press starts
                        // again from the 5-minute step.
                        delta_t_inc = SLOW_TIME_INC ;
                        autorepeat_clicks_stop = 0;
                        stop_time_step();      // fa una prima volta e poi parte il ciclo in automatico....
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStopRunnable);
                        mAutorepeatHandler.postDelayed(mAutorepeatStopRunnable, AUTOREPEAT_START_MS);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // button is released

                        // if the up or cancel event occurs, discard runnable from handler
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStopRunnable);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        //---------------------------- ORARIO INDIETRO STOP ___________________________

        btn_stop_minus.setOnTouchListener(new View.OnTouchListener() {
            // Stop "−" button: same handling, moving device_stop downwards.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        autorepeat_stop_goingup = false;
                        delta_t_inc = SLOW_TIME_INC ;
                        autorepeat_clicks_stop = 0;
                        stop_time_step();      // fa una prima volta e poi parte il ciclo in automatico....
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStopRunnable);
                        mAutorepeatHandler.postDelayed(mAutorepeatStopRunnable, AUTOREPEAT_START_MS);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // button is released

                        // if the up or cancel event occurs, discard runnable from handler
                        mAutorepeatHandler.removeCallbacks(mAutorepeatStopRunnable);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

    }


    private void connect_widgets_events() {

        // Only the timer-adjust buttons are wired here; the other buttons reach their on_btn_*
        // handlers, which take a View argument.
        setup_updw_times();

    }

    private void config_widgets() {
        // Makes the status text scrollable, since scan results and disconnect notes are appended
        // to it.
        text_status.setMovementMethod(new ScrollingMovementMethod());

        btn_start_plus.setImageResource(R.drawable.ic_key_plus);
        btn_start_minus.setImageResource(R.drawable.ic_key_minus);
        btn_stop_plus.setImageResource(R.drawable.ic_key_plus);
        btn_stop_minus.setImageResource(R.drawable.ic_key_minus);

        // With no connection yet, speed 0 shows all three speed buttons as disabled and turns them
        // off.
        adj_btn_speed(0);
    }
    //-----------------------------------------------------------------------------<body

    //-----------------------------------------------------------------------------------------{BLE]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: #######");

        // NASCONDO LA BARRA DEL TOP!!
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);                     //   <===
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,        //   <===
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // questo per nascondere comunque la actionbar ....
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.hide();

        cal = Calendar.getInstance();
        sdf = new SimpleDateFormat("HH:mm");
        // UTC keeps sdf from shifting the ms-since-midnight values by the local offset when they
        // are formatted as dates.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Order matters: the layout must exist before the widgets are looked up, and the widgets
        // before they are configured and filled.
        setContentView(R.layout.activity_main);
        connect_widgets();
        connect_widgets_events();
        config_widgets();
        update_timers_views();
        // BLE is started straight away only when Bluetooth is on, permissions are granted and no
        // scanner exists yet; otherwise the permission or enable-request results call initBLE.
        adj_timer_or_man_views();

        // BLE senza connettersi
        if (chk_ble_is_enabled() && hasPermissions() && scanner==null) initBLE();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the controls from the current connection state: disabled after a pause, since
        // onPause drops the manager.
        adj_btn_on_off_img();
        adj_btn_timer_img();
        adj_btn_speed(0);

        timer_view_active = false;
        adj_timer_or_man_views();   // setta vista menu principale

        // Repeats the start check from onCreate, covering a return from the settings or permission
        // screens.
        if (chk_ble_is_enabled() && hasPermissions() && scanner==null ) initBLE();

        // Not exported, so only broadcasts from this app reach the receiver; it is unregistered in
        // onPause.
        ContextCompat.registerReceiver(this, ble_activity, new IntentFilter("ble_activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED);       // eventi BLE
        searching = true;
        // startScanner waits and retries if the scanner does not exist yet.
        mMainHandler.post(startScanner);     // riparte subito
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set here and at its declaration, but never cleared or read in this class.
        we_are_paused = true;

        // esco dall'applicazione , disconnetto lo scanner ble e resetto dati vecchi
        if (san_air_manager != null) {
            if (san_air_manager.isConnected()) {
                san_air_manager.disconnect().enqueue();
                SystemClock.sleep(100);
            }
            // Resets the images while san_air_manager is still set, before it is closed and
            // cleared.
            force_all_off();
            san_air_manager.close();
            san_air_manager=null;
        }
        if (scanner != null) {
            scanner.stopScan();
            // Stops the scanner and clears searching, so no scan result or delayed startScanner
            // can start a new connection while paused.
            searching = false;

        }
        // Pairs with the registration in onResume; each pause must follow a resume for this call
        // to find the receiver registered.
        unregisterReceiver(ble_activity);
    }



    //-------------------------------------------------------------------{UI ]
    // 1 - timer and no timer views

    private void adj_timer_or_man_views() {
        // Timer panel: the on/off and timer buttons and the summary label are hidden and the time
        // editors are shown.
        if ( timer_view_active ) {
            // TIMER ATTIVATO
            btn_on_off.setVisibility(View.INVISIBLE);
            lay_timer_tab.setVisibility(View.VISIBLE);
            lay_timer_set.setVisibility(View.VISIBLE);

            btn_timer.setVisibility(View.INVISIBLE);
            txt_lbl_timer.setVisibility(View.INVISIBLE);    // i tempi del timer

        } else {
            // MANUALE
            btn_on_off.setVisibility(View.VISIBLE);
            // Manual view: the summary label appears only while the device reports an active
            // timer.
            lay_timer_tab.setVisibility(View.INVISIBLE);
            lay_timer_set.setVisibility(View.INVISIBLE);

            // se timer on, mostrare label
            if (timer_is_active)
                txt_lbl_timer.setVisibility(View.VISIBLE);
            else txt_lbl_timer.setVisibility(View.INVISIBLE);

            btn_timer.setVisibility(View.VISIBLE);
            // Refreshes the timer button image, which depends on both the connection and
            // timer_is_active.
            adj_btn_timer_img();
        }
    }

    private void adj_btn_timer_img() {
        // The on and off images are used only while connected; otherwise the disabled image hides
        // any stale timer state.
        if (san_air_manager != null && san_air_manager.isConnected()) {
            if (timer_is_active)
                btn_timer.setImageResource(R.drawable.ic_btn_timer_on); // ON
            else btn_timer.setImageResource(R.drawable.ic_btn_timer_off); // OFF
        } else
            btn_timer.setImageResource(R.drawable.ic_btn_timer_disable);
    }

    //---------------------------------------------------------------------------}

    //=============================================================================================}BODY

    //-----------------------------------------------------------------------------------------{SANAIR]
    public void initBLE() {
        // Obtains the scanner through its getInstance factory, passing this activity, and prepares
        // it; scanning starts later from startScanner.
        scanner = McBLEScan.getInstance(this);
        scanner.initScanner();
    }

    /**
     * Receives everything the BLE layer reports: scan results, device status and disconnects, one
     * key per extra.
     */
    private final BroadcastReceiver ble_activity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bndl = intent.getExtras();
            String item = "";

            // An intent with no extras is ignored; each key present is handled in turn.
            if (bndl != null)
                for (String key : bndl.keySet()) {
                    switch (key) {
                        case "stopscan":
                            item = intent.getExtras().getString(key);
                            break;
                        case "dev-Addr":
                            // Results arriving after a device was chosen, or while paused, are
                            // dropped here.
                            if (searching && scanner != null) {
                                item = intent.getExtras().getString(key);
                                String name = intent.getExtras().getString("dev-Name");
                                int rssi = intent.getExtras().getInt("dev-Rssi");

                                // Each accepted result replaces the status text with address, RSSI
                                // and name.
                                text_status.setText(String.format(Locale.ENGLISH, "\n%s %d %s", item, rssi, name));

                                // Only signals stronger than -79 dBm are accepted; for example -70
                                // connects, while -79 or -85 keeps scanning.
                                if (rssi > -79) {
                                    Log.e(TAG, "Item from scanner");
                                    candidate = scanner.get_device_from_founds(item);
                                    // Scanning is turned off before connecting, so later results
                                    // in this or other broadcasts are ignored.
                                    searching = false; // spegne
                                    if (scanner != null) scanner.stopScan();
                                    connect_to_san_air(context);
                                }
                            }
                            break;

                        // The nested bundle holds one status packet; every field is read from it
                        // before any view is updated.
                        case "SANAIR":   //   DATA RX from SANAIR
                            bndl = intent.getExtras().getBundle(key);
                            device_fan = bndl.getInt("FAN");
                            device_uvc = bndl.getInt("UVC");
                            device_fw_rev = bndl.getInt("FW_REV");
                            device_wall = bndl.getInt("WALL") * 10000;      // da unità di 10 s a ms

                            // START and STOP also come in 10-second units; for example START 4350
                            // gives 43,500,000 ms, which is 12:05.
                            device_start = bndl.getInt("START") * 10000;
                            device_stop = bndl.getInt("STOP") * 10000;

                            // Rounds down to the 5-minute grid used by the editors; for example
                            // 43,550,000 ms loses 50,000 and becomes 43,500,000, 12:05.
                            device_start -= device_start % SLOW_TIME_INC;     // sottraggo i millisecondi.....(essendo la base 5 minuti....)
                            device_stop -= device_stop % SLOW_TIME_INC;     // sottraggo i millisecondi.....

                            // se = 0 timer disattivato
                            device_timer_fan = bndl.getInt("TIMERFANSPEED");
                            // Copy kept for the status line, since device_timer_fan may be
                            // replaced by DEFAULT_SPEED below.
                            int timer_fan_rx = device_timer_fan;     // valore ricevuto, per il log
                            // A received timer speed of 0 is read as "timer off".
                            timer_is_active = device_timer_fan != 0;

                            // The live speed shown and compared by the speed buttons always comes
                            // from the device, never from a tap.
                            speed = device_fan;

                            // bit 6 e 7 di UVC: errori
                            if (0x40 == (0x40 & device_uvc)) {
                                // b6: errore ventola / ottica
                                img_vel_label.setImageResource(R.drawable.ic_fan_error_opt);
                            } else {
                                // Bit 6 clear: the normal fan image replaces any earlier error
                                // image.
                                img_vel_label.setImageResource(R.drawable.ic_fan_img);
                            }
                            //
                            if (0x80 == (0x80 & device_uvc)) {
                                //  lamp_error   b7
                                img_lamp_error.setVisibility(View.VISIBLE);
                                // Bit 7 set: both lamp-error images are shown.
                                img_lamp_error_act.setVisibility(View.VISIBLE);
                            } else {
                                img_lamp_error.setVisibility(View.INVISIBLE);
                                img_lamp_error_act.setVisibility(View.INVISIBLE);
                            }
                            //-----------------------------------------//

                            if (device_timer_fan == 0) device_timer_fan = DEFAULT_SPEED;        // in caso di default...
                            // The speed row shows the timer speed while the timer panel is open,
                            // and the live fan speed otherwise.
                            if (timer_view_active) adj_btn_speed(device_timer_fan);
                            else adj_btn_speed(speed);

                            adj_switch_timer();
                            // Times just received overwrite any unsent edits in the timer panel.
                            update_timers_views();      // ora sono modificabili in real time ;-)
                            adj_timer_or_man_views();       // setta vista menu principale
                            // Also resets btn_on_off_state from device_fan.
                            adj_btn_on_off_img();   // set img ON/off

                            // device_wall, converted to ms above, formats as a wall-clock time
                            // through the UTC formatter.
                            String txt_wall = sdf.format(new Date(device_wall));

                            // These local strings shadow the txt_start and txt_stop TextView
                            // fields inside this case.
                            String txt_start = sdf.format(new Date(device_start));
                            String txt_stop = sdf.format(new Date(device_stop));
                            // Debug line: F fan, U raw UVC byte including error bits, R firmware
                            // value, T timer speed as received, then wall, start and stop times.
                            String cstm_string = String.format(Locale.ENGLISH,
                                    "\nF%d U%d R:%d T%d %s %s %s",
                                    device_fan, device_uvc, device_fw_rev, timer_fan_rx,  txt_wall, txt_start, txt_stop);
                            text_status.setText(cstm_string);

                            break;

                        case "SANAIR_DISC":
                            // These redraw calls run while san_air_manager is still set;
                            // force_all_off then puts every control into its disabled image.
                            adj_btn_on_off_img();
                            adj_btn_timer_img();    // img TIMER
                            adj_btn_speed(0);   // btn speed img
                            force_all_off();
                            text_status.append("\nRCV Disc");


                            searching = true;   // riparte lo scanner....
                            // Scanning resumes after 400 ms; startScanner does nothing if
                            // searching was cleared in the meantime.
                            mMainHandler.postDelayed(startScanner, 400);

                            break;
                        default:
                    }
                }
        }
    };

    public void san_air_connection_completed() {
        Log.e(TAG, "SanAir connected!");
        // Redraws only the layout; button images turn active when the first status broadcast is
        // handled.
        adj_timer_or_man_views();   // setta vista menu principale
    }

    public void connection_failed(int i) {
        Log.e(TAG, "connection_failed: !!!!!" + i);
        // The status code from the connection request is shown and logged as received.
        text_status.append("\nConn FAIL: " + i);
        if (san_air_manager != null) {
            // The failed manager is closed and dropped, so the next scan result creates a fresh
            // one.
            san_air_manager.close();
            san_air_manager = null;
        }
        searching = true;   // riparte lo scanner....
        // Waits 500 ms before scanning again.
        mMainHandler.postDelayed(startScanner, 500);
    }

    public void connect_to_san_air(final Context context) {
        Log.e(TAG, "try_to_connect_to_san_air: " + candidate);
        // Returns without connecting if the scanner found no device for the address.
        if (candidate == null) return;

        device_san_air = candidate;
        // A new manager is built for every attempt; onPause and connection_failed are the places
        // that close it.
        san_air_manager = new SanAir_BleManager(context);
        // One direct connection attempt with a 4 s timeout and up to 3 retries 200 ms apart; on
        // success the views are redrawn, and on failure connection_failed closes the manager and
        // rescans.
        san_air_manager.connect(device_san_air)
                .timeout(4000)
                .retry(3,200)
                .useAutoConnect(false)
                .done(device -> san_air_connection_completed())
                .fail((device, status) -> connection_failed(status))
                .enqueue();

    }

    //===============================================================================================

    final Runnable startScanner = new Runnable() {
        // While searching, starts the scan if the scanner exists; otherwise it checks again every
        // 1.5 s until initBLE creates one or searching is cleared.
        @Override
        public void run() {
            // se scanner presente.....(cioè abilitato)
            if (searching) {
                if (scanner != null) scanner.startScan();
                else mMainHandler.postDelayed(this, 1500);
            }
        }
    };

    private boolean chk_ble_is_enabled() {
        // A null adapter means the hardware has no Bluetooth; false is returned and BLE is never
        // started.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            text_status.setText("\nBluetooth NOT Supported!");
            Log.e(TAG, "Bluetooth NOT Supported!");
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Asks the user to switch Bluetooth on; the answer comes to onActivityResult, and this
            // call returns false for now.
            Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBt, BLE_ENABLE_REQUEST);
            return false;
        }

        return true;
    }

    /**
     * Checks the location permission needed for BLE scanning and, if it is missing, requests it
     * and returns false; the grant then arrives in onRequestPermissionsResult.
     */
    private boolean hasPermissions() {
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        // Fine location is checked when both the device and the target SDK are Android 10 or
        // later; Android 6 to 9 check coarse location, and older versions grant at install, so
        // true is returned.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (targetSdkVersion >= Build.VERSION_CODES.Q)) {
            if (!(getApplicationContext().checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH,
                        },
                        ACCESS_LOCATION_REQUEST);
                return false;
            }
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (!(getApplicationContext().checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH,
                        },
                        ACCESS_LOCATION_REQUEST);
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_LOCATION_REQUEST : {
                // Only the first result, the location permission, is checked. A refusal closes the
                // activity; empty results, a cancelled request, leave it open.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Bluetooth is checked again before scanning, since it may have been switched
                    // off while the dialog was open.
                    if (chk_ble_is_enabled())  initBLE();       // dopo tutto attivo scanner
                } else if (grantResults.length > 0) {
                    Log.e(TAG, "onRequestPermissionsResult: Permission not granted");
                    finish();
                }
                return;
            }
            default:
                // Other request codes are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case BLE_ENABLE_REQUEST:
                // After Bluetooth is switched on, the permission check may still request
                // permissions; in that case initBLE runs from the permission result.
                if (resultCode == RESULT_OK) {
                    if (hasPermissions() && scanner==null) initBLE();

                } else {
                    Log.e(TAG, "onActivityResult: BLE Not Enabled");
                    text_status.setText("\nBluetooth NOT ENABLED!");
                    // Refusing to switch Bluetooth on closes the activity.
                    finish();
                }
                break;
        }
    }


    //----------------------------------------------------------------------------------

    public void on_btn_close_menu(View view) {
        // Hides the info overlay that on_btn_menu_custom shows.
        findViewById(R.id.info_view).setVisibility(View.GONE);
    }

    public void on_btn_menu_custom(View view) {
        findViewById(R.id.info_view).setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------

    private final Runnable mAutorepeatStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps device_start in the direction set by the last press.
            start_time_step();      // fa una op e poi ripiglia il timer...

            // Re-posts itself every AUTOREPEAT_PERIOD_MS until the touch listener removes it on
            // release.
            mAutorepeatHandler.postDelayed(mAutorepeatStartRunnable, AUTOREPEAT_PERIOD_MS);
            autorepeat_clicks_start++;        // questo dice quanti giri...
            // Counts from 0 after each press; the equality fires once at the 12th repeat, so the
            // next steps are 30 minutes.
            if (AUTOREPEAT_SPEED_UP_DELAY == autorepeat_clicks_start) delta_t_inc = FAST_TIME_INC ;    // accelera dopo 12 periodi
        }
    };


    private final Runnable mAutorepeatStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Same repeat cycle as the start runnable, moving device_stop with its own counter.
            stop_time_step();      // fa una op e poi ripiglia il timer...

            mAutorepeatHandler.postDelayed(mAutorepeatStopRunnable, AUTOREPEAT_PERIOD_MS);
            autorepeat_clicks_stop++;        // questo dice quanti giri...
            // Raises the shared step, so it also applies to the start runnable if both are held.
            if (AUTOREPEAT_SPEED_UP_DELAY == autorepeat_clicks_stop) delta_t_inc = FAST_TIME_INC ;    // accelera dopo 12 periodi
        }
    };

    //---- i 4 runnable degli UP.......
    private final Runnable mAutorepeatStopHRunnable = new Runnable() {
        @Override
        public void run() {
            stop_time_h_up();
            mAutorepeatHandler.postDelayed(mAutorepeatStopHRunnable, AUTOREPEAT_PERIOD_MS);
            autorepeat_clicks_stop++;        // questo dice quanti giri...
        }
    };
    private final Runnable mAutorepeatStopMRunnable = new Runnable() {
        @Override
        public void run() {
            stop_time_m_up();
            mAutorepeatHandler.postDelayed(mAutorepeatStopMRunnable, AUTOREPEAT_PERIOD_MS);
            autorepeat_clicks_stop++;        // questo dice quanti giri...

        }
    };
    private final Runnable mAutorepeatStartHRunnable = new Runnable() {
        @Override
        public void run() {
            start_time_h_up();      // fa una op e poi ripiglia il timer...
            mAutorepeatHandler.postDelayed(mAutorepeatStartHRunnable, AUTOREPEAT_PERIOD_MS);
            autorepeat_clicks_start++;        // questo dice quanti giri...
        }
    };
    private final Runnable mAutorepeatStartMRunnable = new Runnable() {
        @Override
        public void run() {
            start_time_m_up();      // fa una op e poi ripiglia il timer...
            mAutorepeatHandler.postDelayed(mAutorepeatStartMRunnable, AUTOREPEAT_PERIOD_MS);
            autorepeat_clicks_start++;        // questo dice quanti giri...

        }
    };

    //=====================----------------------------------------------------------------------->
    // CLICK ON BUTTONS


    public void on_btn_on_off(View view) {
        // Switching off sends speed 0 with second argument 0 when connected; the state is cleared
        // even if nothing could be sent.
        if (btn_on_off_state) {

            // controllo che la conn sia live
            if ((san_air_manager != null) && (san_air_manager.isConnected()))
                san_air_manager.set_fan_speed(0, 0);     // start =0 per spegnere

            btn_on_off_state = false;
        } else {
            // Switching on from speed 0 uses DEFAULT_SPEED; for example a first tap after
            // connecting to an idle fan sends speed 1.
            if (speed == 0) {
                speed = DEFAULT_SPEED;
                adj_btn_speed(speed);
            }
            // controllo che la conn sia live
            if ((san_air_manager != null) && (san_air_manager.isConnected())) {
                san_air_manager.set_fan_speed(speed, 1);
                // The on state is set only when the command was actually sent.
                btn_on_off_state = true;
            }
        }
        // When connected, this sets both the image and btn_on_off_state again from device_fan, the
        // value last reported by the device.
        adj_btn_on_off_img();   // set img ON/off
    }

    public void on_swtch_timer(View view) {
        // Turning the timer off sends the current times with speed 0, matching a received 0
        // meaning "timer off".
        if (timer_is_active) {
            // disattivo il timer sul dispositivo
            san_air_manager.set_device_timer(device_start / 10000, device_stop / 10000, 0);
            timer_is_active = false;
        } else {
            // Turning it on sends device_timer_fan, and marks the timer active only if connected.
            do_activate_timer();
        }
        // Redraws the switch from timer_is_active, so a failed activation still shows off.
        adj_switch_timer();     // aggiorna switch
    }

    /**
     * Sends start and stop converted back to 10-second units; for example 12:05, 43,500,000 ms, is
     * sent as 4350.
     */
    private void do_activate_timer() {
        // controllo che la conn sia live
        if ((san_air_manager != null) && (san_air_manager.isConnected())) {
            // attivo
            san_air_manager.set_device_timer(device_start / 10000, device_stop / 10000, device_timer_fan);
            timer_is_active = true;
        }
    }

    public void adj_switch_timer() {
        // Shows the switch image for the current timer state without sending anything.
        if (timer_is_active) swtch_timer.setImageResource(R.drawable.ic_switch_on_plain);
        else swtch_timer.setImageResource(R.drawable.ic_switch_off_plain);
    }


    public void on_btn_timer(View view) {
        // controllo che la conn sia live
        if ((san_air_manager!=null) && (san_air_manager.isConnected())) {
            // The timer panel opens only while connected; device_timer_fan is set to DEFAULT_SPEED
            // first if it holds 0, so one speed button always shows as selected.
            timer_view_active = true;
            if (device_timer_fan == 0) device_timer_fan = DEFAULT_SPEED;
            adj_btn_speed(device_timer_fan);    // default...... se speed = 0;

            adj_timer_or_man_views();       // setta vista timer

        }
    }

    public void on_btn_back(View view) {
        // Leaving the panel sends any edited times, but only while the timer is active.
        if (timer_is_active) {
            san_air_manager.set_device_timer(device_start / 10000, device_stop / 10000, device_timer_fan);
        }

        // Switches back to the manual view with the row showing the live fan speed.
        timer_view_active = false;
        adj_btn_speed(speed);
        adj_timer_or_man_views();   // setta vista menu principale
    }


    //----------------------------------------------------------------------------------------------

    private void adj_btn_on_off_img() {
        // controllo che la conn sia live
        if ((san_air_manager != null) && (san_air_manager.isConnected())) {
            // DEVICE FAN
            if (device_fan == 0) {
                // A fan value of 0 shows off; any other value shows on.
                btn_on_off.setImageResource(R.drawable.ic_button_off);   // OFF
                btn_on_off_state = false;
            } else {
                btn_on_off.setImageResource(R.drawable.ic_button_on);   // ON
                btn_on_off_state = true;

            }
        } else {
            // When disconnected, the button is shown disabled and btn_on_off_state keeps its last
            // value.
            btn_on_off.setImageResource(R.drawable.ic_button_disable_plain);  // DISABILITATO (INIZIALE)
        }
    }


    private void force_all_off() {
        // DISABILITATO (INIZIALE)
        btn_on_off.setImageResource(R.drawable.ic_button_disable_plain);

        // The off images are shown even before adj_btn_speed runs, and the buttons' enabled state
        // is left as it is.
        btn_spd1.setImageResource(R.drawable.ic_btn_spd1_off);
        btn_spd2.setImageResource(R.drawable.ic_btn_spd2_off);
        btn_spd3.setImageResource(R.drawable.ic_btn_spd3_off);

        swtch_timer.setImageResource(R.drawable.ic_switch_off_plain);

        // Clearing the flag hides the timer summary label in the manual view.
        timer_is_active = false;
        adj_timer_or_man_views();
        // Runs after adj_timer_or_man_views, which may have drawn the on or off timer image, so
        // the timer button always ends up disabled.
        btn_timer.setImageResource(R.drawable.ic_btn_timer_disable);
    }


    /**
     * Only 1, 2 and 3 select a button; 0 or any other value, such as an unset -1, shows all three
     * off while connected.
     */
    private void adj_btn_speed(int spd) {
        // controllo che la conn sia live
        if ((san_air_manager != null) && (san_air_manager.isConnected())) {

            // gli altri enabled se si cambia velocità
            btn_spd1.setEnabled(true);
            btn_spd2.setEnabled(true);
            btn_spd3.setEnabled(true);

            // DEVICE FAN    0 = off
            switch (spd) {
                case 1:
                    btn_spd1.setImageResource(R.drawable.ic_btn_spd1_on); // ON
                    btn_spd2.setImageResource(R.drawable.ic_btn_spd2_off); // OFF
                    btn_spd3.setImageResource(R.drawable.ic_btn_spd3_off); // OFF
                    break;

                case 2:
                    btn_spd1.setImageResource(R.drawable.ic_btn_spd1_off); // OFF
                    btn_spd2.setImageResource(R.drawable.ic_btn_spd2_on); // ON
                    btn_spd3.setImageResource(R.drawable.ic_btn_spd3_off); // OFF
                    break;

                case 3:
                    btn_spd1.setImageResource(R.drawable.ic_btn_spd1_off); // OFF
                    btn_spd2.setImageResource(R.drawable.ic_btn_spd2_off); // OFF
                    btn_spd3.setImageResource(R.drawable.ic_btn_spd3_on); // ON
                    break;

                default:
                    btn_spd1.setImageResource(R.drawable.ic_btn_spd1_off); // OFF
                    btn_spd2.setImageResource(R.drawable.ic_btn_spd2_off); // OFF
                    btn_spd3.setImageResource(R.drawable.ic_btn_spd3_off); // OFF
            }
        } else {
            // DISABLED!!!
            btn_spd1.setImageResource(R.drawable.ic_btn_spd1_disable);  // DISABILITATO (INIZIALE)
            btn_spd2.setImageResource(R.drawable.ic_btn_spd2_disable);  // DISABILITATO (INIZIALE)
            btn_spd3.setImageResource(R.drawable.ic_btn_spd3_disable);  // DISABILITATO (INIZIALE)

            // Disabled buttons ignore taps, so the on_btn_spd* handlers run only while connected.
            btn_spd1.setEnabled(false);
            btn_spd2.setEnabled(false);
            btn_spd3.setEnabled(false);

        }
    }

    /**
     * In the timer panel, tapping a speed sets the timer speed and resends the timer with it,
     * which also activates it when connected.
     */
    public void on_btn_spd1(View view) {
        if (timer_view_active) {
            device_timer_fan = 1;
            do_activate_timer();
            adj_btn_speed(device_timer_fan);
        } else {
            // In the manual view no command is sent when the tapped speed equals the last speed
            // the device reported.
            if (1 != speed) {
                // controllo che la conn sia live
                if ((san_air_manager != null) && (san_air_manager.isConnected())) {

                    // Same second argument 1 that on_btn_on_off uses when switching on.
                    san_air_manager.set_fan_speed(1, 1);
                }
            }
            // The icon moves to speed 1 at once, without waiting for the next status packet.
            adj_btn_speed(1);   // icona
        }
    }

    /**
     * Same as on_btn_spd1 for speed 2.
     */
    public void on_btn_spd2(View view) {
        if (timer_view_active) {
            device_timer_fan = 2;
            do_activate_timer();
            adj_btn_speed(device_timer_fan);
        } else {
            if (2 != speed) {
                // controllo che la conn sia live
                if ((san_air_manager != null) && (san_air_manager.isConnected())) {
                    san_air_manager.set_fan_speed(2, 1);
                }
            }
            adj_btn_speed(2);   // icona
        }
    }

    /**
     * Same as on_btn_spd1 for speed 3.
     */
    public void on_btn_spd3(View view) {
        if (timer_view_active) {
            device_timer_fan = 3;
            do_activate_timer();
            adj_btn_speed(device_timer_fan);
        } else {
            if (3 != speed) {
                // controllo che la conn sia live
                if ((san_air_manager != null) && (san_air_manager.isConnected())) {

                    san_air_manager.set_fan_speed(3, 1);
                }
            }
            adj_btn_speed(3);   // icona
        }
    }

    public void on_btn_priv(View view) {
        // Closes the info overlay before leaving for the browser.
        findViewById(R.id.info_view).setVisibility(View.GONE);

        // Opens the Italian page when the device language is Italian and the English page for any
        // other language.
        if (Locale.getDefault().getLanguage().equals("it")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_italian)));
            startActivity(browserIntent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_english)));
            startActivity(browserIntent);
        }
    }

}
