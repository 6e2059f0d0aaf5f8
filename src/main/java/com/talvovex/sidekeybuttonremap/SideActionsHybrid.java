package com.talvovex.sidekeybuttonremap;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.Toast;

import app.settings.RemapHelper;

import com.talvovex.sidekeybuttonremap.activitytest.AppNew;
import com.talvovex.sidekeybuttonremap.activitytest.AppSecure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

public class SideActionsHybrid extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Cached platform level; hasOverlayPermission and launchSecureApp compare it with version
     * codes, while other methods read Build.VERSION.SDK_INT directly.
     */
    private static final int sdkInt = Build.VERSION.SDK_INT;
    /**
     * Package of this class, read from the Class object when the class loads; getCurrentPackage
     * declares a local with the same name that hides this field inside that method.
     */
    public static final String packageName = SideActionsHybrid.class.getPackage().getName();

    // how logcat lines are interpreted
    private static final int LOG_MODE_BIXBY = 0;
    /**
     * In this mode logcatRunnable acts on key lines only while isLocked() is true, and it also
     * reacts to activity-start and window lines; updateLogMode switches between the two modes.
     */
    private static final int LOG_MODE_BIXBY_KEYGUARD = 20;

    static {
        new StringBuilder().append(packageName).append(".pro");
    }

    /**
     * Keyguard state comes from this manager in isLocked, openCamera and keyguardLoop, which picks
     * its polling interval from it.
     */
    KeyguardManager kgMgr;
    NotificationManager notifManager;
    Vibrator vibrator;
    WindowManager windowManager;
    PowerManager powerManager;
    AudioManager audioManager;
    Context appContext;
    CameraManager cameraManager;

    /**
     * Default preferences hold every action choice and timing; handlers read them again on each
     * event, so a settings change applies from the next key press without restarting the service.
     */
    SharedPreferences prefs;

    /**
     * One editor is kept and reused: onServiceConnected writes through it with commit, while
     * resetBixbyRunnable and handleAccessibilityEvent use apply.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Registered twice in onCreate with two filters; the single unregisterReceiver call in
     * onDestroy removes both registrations.
     */
    ScreenReceiver screenReceiver;

    /**
     * Layout of the 1x1 view made in createOverlay; toggleFullscreen passes this same object to
     * updateViewLayout, so it has to stay the one the view was added with.
     */
    WindowManager.LayoutParams overlayParams;
    /**
     * Computed once in onCreate with longSide at least shortSide; openDrawer uses shortSide for x
     * and longSide for y, so its swipe is laid out for portrait and is not recomputed when the
     * screen rotates.
     */
    int longSide;
    int shortSide;

    /**
     * Created on the thread that builds the service, so it posts to the main looper. Every delayed
     * press decision goes through it, and cancelling a pending decision depends on calling
     * removeCallbacks with the same Runnable instance that was posted.
     */
    final Handler mainHandler = new Handler();

    Boolean logEnabled = true;
    ImageView imageView = null;

    /**
     * Set by onSensorChanged while the proximity sensor reads 0; the key handlers,
     * handlePackageChange, handleAccessibilityEvent and performAction return early while it is
     * true. ACTION_USER_PRESENT and clearPocketRunnable clear it.
     */
    public boolean pocketCovered = false;
    /**
     * Written only by the volume-service branch of handleAccessibilityEvent; onKeyEvent leaves
     * volume keys to the system while it is true.
     */
    public boolean cameraForeground = false;
    /**
     * Raised by a slow release in onBixbyKeyEvent when eventPackage is not an own package; if it
     * is still set when resetBixbyRunnable runs 750 ms later, prefBixbyIsDisabled is written true.
     * The next key down, or an own package showing up in handleAccessibilityEvent, lowers it
     * first.
     */
    boolean bixbyDisablePending = false;

    /**
     * Built once in onCreate; goHome and handleHomeAction reuse these same instances.
     */
    Intent homeIntent;
    Intent closeDialogsIntent;

    /**
     * The three timestamps are shared by every key handler, so presses on different keys are
     * measured against each other in the double-press and hold tests.
     */
    long eventTime = 0;
    long lastDownTime = 0;
    long lastUpTime = 0;

    SensorManager mSensorManager;
    Sensor mProximitySensor;
    /**
     * Bright screen lock used with short timeouts by acquireWakeForAction and toggleScreen;
     * ACQUIRE_CAUSES_WAKEUP makes acquiring it turn the screen on.
     */
    PowerManager.WakeLock screenWakeLock;
    /**
     * Held for a bounded time while a press is being sorted with the screen possibly off, after a
     * locked key-down line in the reader, and when the proximity sensor uncovers while the screen
     * is off.
     */
    PowerManager.WakeLock cpuWakeLock;
    PowerManager.WakeLock torchWakeLock;

    /**
     * Preference-key suffix for the volume and pen handlers: "VolUp", "VolDown" or "Pen", extended
     * to "<name>_custom_<keyPackage>" for per-app settings. longPressRunnable,
     * doubleLongPressRunnable and singlePressRunnable build their preference names from its value
     * when they fire, not when they were posted.
     */
    String btnName = "";
    String btnVolume = "";
    /**
     * Suffix for the onBixbyKeyEvent path, "_custom_<keyPackage>" or empty, read by the custom
     * long-press Runnables and assistActionRunnable when they fire.
     */
    String customSuffix = "";

    /**
     * Action strings loaded on each event by onVolumeKeyEvent and onPenButton and read later by
     * the delayed Runnables; onBixbyKeyEvent and handlePackageChange declare locals with some of
     * these names instead.
     */
    String singlePressAction;
    String doublePressAction;
    String longPressAction;
    String doubleLongPressAction;

    /**
     * Last foreground package that isOwnPackage rejects; it selects the per-app custom preferences
     * and is updated by updateForegroundPackage and by window-state events.
     */
    String keyPackage = "";
    /**
     * Package seen in the last windows-changed event while logs are readable; onBixbyKeyEvent
     * checks it before letting a slow release start the disable check.
     */
    String eventPackage = "";

    /**
     * Set when a search is chosen while locked; ScreenReceiver runs it on ACTION_USER_PRESENT, and
     * clearAssistPendingRunnable drops the request if no unlock comes within 10 s.
     */
    boolean webSearchPending = false;
    boolean voiceAssistPending = false;

    public boolean inCall = false;
    public boolean ringing = false;

    /**
     * Raised when a long or double-long Runnable has fired, so the release knows a long action ran
     * and can run the peek undo; each release clears both.
     */
    boolean longPressPending = false;
    boolean doubleLongPressPending = false;

    /**
     * Milliseconds performAction waits before running an action. Callers set it right before the
     * call: 0 from the press handlers, and 150, 350, 600 or 1000 from handlePackageChange.
     */
    int delay = 150;

    /**
     * While true, the camera-start broadcast leads to dispatchEdgeTap 600 ms later.
     */
    boolean cameraStart = false;
    /**
     * Mirror of the torch state reported by torchCallback, so toggleFlash also sees changes made
     * outside this service.
     */
    boolean torchOn = false;
    /**
     * Records whether the push-to-talk down broadcast was sent last, so prefActionZello alternates
     * between start and stop.
     */
    boolean zelloActive = false;

    /**
     * screenOn follows the screen broadcasts; screenEnabledFlag turns false at screen off and true
     * 2 s after screen on or when toggleScreen wakes the screen, and toggleScreen reads it in one
     * of its modes.
     */
    boolean screenOn = true;
    boolean screenEnabledFlag = true;

    int screenOffState;

    /**
     * Rotation locked by setRotation, or -1 when none; restoreRotation reapplies it when the
     * foreground package changes.
     */
    int savedRotation = -1;

    /**
     * Package that was in front when fullscreen was turned on with mode true, or empty;
     * clearImmersive leaves fullscreen once a different package comes to the front.
     */
    String savedPolicy = "";

    /**
     * Foreground package and activity from usage-stats events, used by launchLastApp and
     * openDrawer; lastLaunchedPackage keeps the most recent one that has a launch intent and is
     * not home.
     */
    String currentPackage = "";
    String currentActivity = "";
    String lastLaunchedPackage = "";

    UsageStatsManager usageStats;
    /**
     * Package of the default home activity, resolved in onCreate; the screen broadcasts reset
     * currentPackage to it.
     */
    String homePackage;

    /**
     * Legacy camera held open while setFlashlight has the flash on; it is released when the flash
     * goes off or an exception occurs.
     */
    private Camera camera;

    Thread logcatThread;
    Thread keyguardThread;

    /**
     * Loop condition of keyguardLoop; onDestroy clears it and the thread exits after its current
     * sleep.
     */
    boolean monitorRunning = false;

    /**
     * True while a logcat reader is wanted; startLogcat starts a reader only when it is false, and
     * stopLogcat schedules a restart while it is true.
     */
    boolean logcatRunning = false;

    int logMode = LOG_MODE_BIXBY;

    /**
     * Handles of the current logcat child process, created by logcatRunnable and closed and nulled
     * by stopLogcat.
     */
    Process logcatProcess;
    InputStream logcatStream;
    Scanner logcatScanner;

    /**
     * Joined in launchVoiceAssist in the order launchPrefix, assistMiddle, assistSuffix to form
     * the name of a SearchManager method found by reflection; searchService names the system
     * service it is invoked on.
     */
    String assistSuffix = "sist";

    String launchPrefix = "launch";
    String assistMiddle = "As";
    String searchService = "search";

    /**
     * Cleared by handlePackageChange and set again 330 ms later by resetTriggerRunnable.
     */
    boolean canTrigger = true;

    public SideActionsHybrid() {
        new Runnable() {
            @Override
            public void run() {
                cameraStart = false;
            }
        };
        new Runnable() {
            @Override
            public void run() {
            }
        };
        new ArrayList<>();
        new Runnable() {
            @Override
            public void run() {
                resetState();
            }
        };
        new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // System services are fetched before anything else, since the receiver, the sensor setup
        // and most later handlers dereference these fields without null checks.
        kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        appContext = this;


        // Watch for flashlight changes
        cameraManager.registerTorchCallback(torchCallback, null);
        // Registering here means onSharedPreferenceChanged also runs for this service's own writes
        // through prefsEditor.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();

        prefs.getBoolean("prefMethodBlock", true);

        usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);


        mSensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is null on devices without one, and registerSensor and
        // unregisterSensor check for that.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquiring this lock turns the screen on, which acquireWakeForAction and toggleScreen
        // rely on; ON_AFTER_RELEASE keeps the screen lit briefly after release.
        screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.talvovex.sidekeybuttonremap:wake");
        // Without reference counting, the timed acquires used elsewhere need no matching release
        // calls.
        screenWakeLock.setReferenceCounted(false);

        // A partial wake lock keeps only the CPU running. It is not reference counted either.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.sidekeybuttonremap:cpu");
        cpuWakeLock.setReferenceCounted(false);
        // The torch's own CPU lock, so that a key press's short timed hold does not cut its 325 s.
        torchWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.sidekeybuttonremap:torch");
        torchWakeLock.setReferenceCounted(false);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // keep the shorter side in shortSide regardless of rotation
        shortSide = size.x;
        longSide = size.y;
        // Example: a size of 2220x1080 read in landscape is swapped to shortSide 1080 and longSide
        // 2220.
        if (shortSide>longSide) {
            shortSide = size.y;
            longSide = size.x;
        }

        prefs.getInt("seekDoublePressTime", 350);

        // register screen off receiver
        screenReceiver = new ScreenReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        screenFilter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
        screenFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // Phone-state broadcasts keep inCall and ringing current, which the key handlers and
        // performAction test.
        screenFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        screenFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        screenFilter.addAction("com.talvovex.sidekeybuttonremap.singlepress");
        // Package broadcasts carry a package: URI, so only a filter with that scheme matches them.
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");

        try {
            // A failed registration is swallowed, and the service then runs without screen and
            // phone events.
            registerReceiver(screenReceiver, screenFilter);
            registerReceiver(screenReceiver, packageFilter);
        } catch (Exception e) {
        }

        prefs.getInt("seekLongPressTime", 750);

        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_HOME);

        // When no default launcher is set, the home intent resolves to the system chooser in
        // package "android"; in that case, or when nothing resolves, homePackage stays
        // "com.android.launcher".
        final ResolveInfo resolveInfo = this.getPackageManager().resolveActivity(launch, 0);
        homePackage = "com.android.launcher";
        if(resolveInfo != null && resolveInfo.activityInfo != null && !resolveInfo.activityInfo.packageName.equals("android")) {
            homePackage = resolveInfo.activityInfo.packageName;
        }

        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing home activity forward instead of stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // closes system dialogs
        closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        closeDialogsIntent.putExtra("reason", "recentapps");

        int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());


        final Path notifyPath = new Path();
        if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
            notifyPath.moveTo(0, actionBarHeight);
            notifyPath.lineTo(400,actionBarHeight);
        }else{
            notifyPath.moveTo(400, actionBarHeight);
            notifyPath.lineTo(0,actionBarHeight);
        }
        GestureDescription.Builder notifyBuilder = new GestureDescription.Builder();
        notifyBuilder.addStroke(new GestureDescription.StrokeDescription(notifyPath, 0, 1));
        notifyBuilder.build();

        // Registers or unregisters the proximity listener from prefPocketDisable before any key
        // can arrive.
        updateProximity();

        // Poll the foreground app from usage stats
        if (isMainService() && RemapHelper.hasRecentUsage(this) && (!RemapHelper.canReadLogs(this) || RemapHelper.isKeyguardLogMode(appContext))) {
            // The flag is set before the thread starts so the loop's first check passes; onDestroy
            // clears it to end polling.
            monitorRunning = true;
            Thread monitorThread = new Thread(keyguardLoop);
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
        }


        if(RemapHelper.canReadLogs(appContext)){
            RemapHelper.initLogReading(appContext);
        }

        // The log mode is set before the reader starts; startLogcat does nothing for the volume
        // service or when logs cannot be read.
        updateLogMode();

        startLogcat();

        setupHook();

        deleteLogFile();

    }

    /**
     * Picks the first controller that reports a playback state, else the first in the list, else
     * null for an empty list. Example: [A without state, B paused] gives B; [A without state]
     * gives A.
     */
    private MediaController pickActiveController(List<MediaController> controllers) {
        for (int i = 0; i < controllers.size(); i++) {
            final MediaController mc = controllers.get(i);
            if (mc != null && mc.getPlaybackState() != null) {
                Log.i("meditest","getActiveController "+mc.getPlaybackState().getState());
                return mc;
            }
        }

        if (controllers.size() > 0)
        {
            return controllers.get(0);
        }

        return null;
    }


    /**
     * Looks up a public method, inherited ones included, through getMethod; a null class or a
     * missing method gives null instead of an exception.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        if (clazz == null)
            return null;

        try {
            return clazz.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }


    /**
     * Cycles normal to vibrate to silent to normal, and any unknown mode goes to normal.
     * setRingerMode can throw SecurityException when the change needs notification policy access;
     * the settings screen opens only when that access is in fact missing.
     */
    private void toggleRingerMode() {
        int mode = audioManager.getRingerMode();
        try {
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (mode == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException se) {
            if (!notifManager.isNotificationPolicyAccessGranted()) {
                showNotificationAccessToast();
            }
        }
    }

    /**
     * Two-state toggle: normal becomes vibrate, and vibrate or silent becomes normal.
     */
    private void toggleRingerVibrate() {
        int mode = audioManager.getRingerMode();
        try {
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException se) {
            if (!notifManager.isNotificationPolicyAccessGranted()) {
                showNotificationAccessToast();
            }
        }
    }

    /**
     * Sets silent and then vibrate, so vibrate is the final mode; if the first call throws, the
     * second is skipped and the access check runs.
     */
    private void setRingerVibrate() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (SecurityException se) {
            if (!notifManager.isNotificationPolicyAccessGranted()) {
                showNotificationAccessToast();
            }
        }
    }

    /**
     * Sends an app broadcast carrying an "Action" extra for the notification observer to act on;
     * it goes out only while the observer runs and the screen is on, otherwise a toast asks for
     * notification access.
     */
    private void broadcastMarkLastRead() {
        if (RemapHelper.isNotificationObserverRunning(appContext) && screenOn) {
            Intent mrIntent = new Intent("com.talvovex.sidekeybuttonremap");
            mrIntent.putExtra("Action", "markLastRead");
            sendBroadcast(mrIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers a ringing call on Android O and later once ANSWER_PHONE_CALLS is granted; on older
     * versions nothing happens. performAction calls it in place of any action while ringing if
     * prefAcceptCall is set.
     */
    private void acceptCall() {
        TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tm != null) {
            if (!RemapHelper.hasPermission(this, "android.permission.ANSWER_PHONE_CALLS")) {
                Toast.makeText(appContext, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                return;
            }
            tm.acceptRingingCall();
        }
    }

    /**
     * Runs the input command through su and waits for it; the toast shows only when starting su
     * fails or the wait is interrupted, since the exit status is not read.
     */
    private void runRootKeyEvent() {
        String command = "input keyevent 120";
        Process su = null;
        try {
            su = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            su.waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Below Android M the overlay permission needs no runtime grant, so true is returned.
     */
    @SuppressLint("NewApi")
    private boolean hasOverlayPermission() {
        if (sdkInt >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            return true;
        }
    }


    /**
     * Same flow as broadcastMarkLastRead with "clearAll" as the Action extra.
     */
    private void broadcastClearAll() {
        if (RemapHelper.isNotificationObserverRunning(appContext) && screenOn) {
            Intent mrIntent = new Intent("com.talvovex.sidekeybuttonremap");
            mrIntent.putExtra("Action", "clearAll");
            sendBroadcast(mrIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    private void broadcastCancelAllMark() {
        if (RemapHelper.isNotificationObserverRunning(appContext) && screenOn) {
            Intent mrIntent = new Intent("com.talvovex.sidekeybuttonremap");
            mrIntent.putExtra("Action", "cancelAllMark");
            sendBroadcast(mrIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counterpart of setRingerVibrate that ends in normal mode.
     */
    private void setRingerSound() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (SecurityException se) {
            if (!notifManager.isNotificationPolicyAccessGranted()) {
                showNotificationAccessToast();
            }
        }
    }


    /**
     * Receives screen, unlock, package-replace, phone-state and camera-start broadcasts and
     * updates the shared screen, call and pending-search state.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                // Service configuration is reapplied at screen off, since isVolumeUnlockEnabled
                // depends on the lock state and decides whether key events are filtered.
                applyServiceConfig();
                screenOn = false;
                screenEnabledFlag = false;

                // A pending re-enable from a recent screen-on is cancelled, so screenEnabledFlag
                // stays false until the next screen-on plus 2 s.
                mainHandler.removeCallbacks(enableScreenFlagRunnable);

                // Resetting to homePackage makes the next usage-stats poll see a change unless the
                // foreground app is the launcher, which runs clearImmersive.
                currentPackage = homePackage;
                updateLogMode();

                screenOffState = 1;

                resetState();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                screenOn = true;
                mainHandler.removeCallbacks(enableScreenFlagRunnable);
                // Example: with the screen turned on at time t, screenEnabledFlag stays false
                // until t+2000 ms, so toggleScreen in its keyguard mode wakes instead of locking
                // during that window.
                mainHandler.postDelayed(enableScreenFlagRunnable, 2000);
                currentPackage = homePackage;
                // Restarts the reader if it has stopped; startLogcat returns at once while
                // logcatRunning is true.
                startLogcat();

            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

                // Unlocking clears the pocket state and reapplies configuration for the unlocked
                // case.
                pocketCovered = false;
                screenOffState = 1;

                applyServiceConfig();

                updateLogMode();

                resetState();

                // A search requested while locked runs now: Home is pressed, the flag is cleared,
                // and the search opens. The voice request is checked before the web search.
                if(voiceAssistPending){
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    voiceAssistPending = false;
                    launchVoiceAssist();
                }else if(webSearchPending){
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    webSearchPending = false;
                    launchWebSearch();
                }

            } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
                updateLogMode();
            } else if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
            } else if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
                String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // contains is used, so a state string that includes the constant matches; states
                // not listed leave both flags unchanged.
                if (extra != null && extra.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
                    inCall = false;
                    ringing = true;
                } else if (extra != null && extra.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    inCall = true;
                    ringing = false;
                } else if (extra != null && extra.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                    inCall = false;
                    ringing = false;
                }
            } else if(intent.getAction().equals("com.sec.android.app.camera.ACTION_CAMERA_START")){
                // The tap runs 600 ms after the camera-start broadcast, and only while cameraStart
                // is true.
                if(cameraStart){
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dispatchEdgeTap();
                        }
                    }, 600);
                }
            }
        }
    }

    /**
     * Inverts torchOn, which torchCallback keeps in step with the hardware; before the first
     * callback it is false, so the first toggle asks for on.
     */
    public void toggleFlash() {
        setTorchMode(!torchOn);
    }

    public void resetState() {
    }

    /**
     * Reads the shortcut URI stored under the action's preference name plus "ActionShortcut_uri";
     * for prefName "prefActDoublePressVolUp" the key is
     * "prefActDoublePressVolUpActionShortcut_uri". A parse error gives the not-found toast and an
     * unset value the select-app toast.
     */
    public void launchShortcut(String prefix) {
        String uri = prefs.getString(prefix + "ActionShortcut_uri", "");
        if (!uri.equals("")) {
            try {
                Intent shortcut = Intent.parseUri(uri, 0);
                // The volume service adds FLAG_ACTIVITY_TASK_ON_HOME so Back from the launched app
                // returns to home; the main service leaves it out.
                if(!isMainService()){
                    shortcut.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    shortcut.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                startIntentSafely(shortcut);
            } catch (Exception e) {
                Toast.makeText(appContext,"App not found!",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(appContext,"Please select app in settings!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the exact activity last seen in front, then the package's launch intent, then goHome.
     */
    public void launchLastApp() {
        try {
            Intent startLastIntent = new Intent();
            startLastIntent.setComponent(new ComponentName(currentPackage, currentActivity));
            startLastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // startIntentSafely only logs a launch that fails, so a missing activity is sent to
            // the fallbacks here.
            if (getPackageManager().resolveActivity(startLastIntent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new ActivityNotFoundException();
            startIntentSafely(startLastIntent);
        }
        catch (Exception e) {
            try {
                // getLaunchIntentForPackage gives null for a package without a launcher entry; the
                // NullPointerException at addFlags then lands in the catch that goes home.
                Intent startLastIntent = getPackageManager().getLaunchIntentForPackage(currentPackage);
                startLastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startIntentSafely(startLastIntent);
            }
            catch (Exception ex) {
                goHome();
            }
        }
    }

    public void setupHook() {
    }

    /**
     * Scans usage events of the last hour and keeps the last MOVE_TO_FOREGROUND package and class,
     * so each call walks the whole hour. keyguardLoop calls it through mainHandler, and
     * handleAccessibilityEvent calls it directly.
     */
    public void updateForegroundApp() {

        UsageEvents history = null;
        UsageEvents.Event currentEvent;
        String currentApp = "";
        String className = "";
        // Without the usage manager there is nothing to read.
        if(usageStats == null) return;
        final Calendar beginCal = Calendar.getInstance();
        beginCal.add(Calendar.HOUR_OF_DAY, -1);
        Calendar endCal = Calendar.getInstance();
        history = usageStats.queryEvents(beginCal.getTimeInMillis(), endCal.getTimeInMillis());

        currentEvent = new UsageEvents.Event();
        while (history.hasNextEvent()) {
            history.getNextEvent(currentEvent);
            if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentApp = currentEvent.getPackageName();
                className = currentEvent.getClassName();
            }
        }

        // actions executed on app change
        if((!currentApp.equals(currentPackage) || !className.equals(currentActivity)) && !isOwnPackage(currentApp)) {
            // Own packages are not stored, so pressing the remapped key does not replace the app
            // that launchLastApp returns to.
            currentPackage = currentApp;
            currentActivity = className;
            clearImmersive();
        }

        // store the last launchable package
        if(!currentApp.equals(homePackage) && !currentApp.equals(lastLaunchedPackage) && getPackageManager().getLaunchIntentForPackage(currentApp) != null)
            lastLaunchedPackage = currentApp;
    }

    /**
     * Closes the scanner, destroys the child process and closes its stream, nulling each handle,
     * then interrupts the reader thread. It is called from logcatRunnable's finally block, so the
     * interrupt targets the calling thread.
     */
    public void stopLogcat() {
        try {
            if (logcatScanner != null)
                logcatScanner.close();
            logcatScanner = null;
        } catch (IllegalStateException e) {

        }

        if(logcatProcess != null)
            logcatProcess.destroy();
        logcatProcess = null;

        try {
            if (logcatStream != null)
                logcatStream.close();
            logcatStream = null;
        } catch (IOException e) {

        }
        if(logcatThread != null){
            try {
                logcatThread.interrupt();
            }catch (SecurityException e){
                e.printStackTrace();
            }
        }

        // Restart only while reading is still wanted. A stream that ends by itself leaves
        // logcatRunning true, so a new reader starts a second later, which keeps a logcat that
        // fails or ends at once from restarting in a tight loop. onDestroy clears the flag first,
        // so no restart follows.
        if(logcatRunning){
            mainHandler.postDelayed(restartLogcatRunnable, 1000);
        }
    }

    /**
     * Clears logcatRunning first because startLogcat starts a reader only when the flag is false;
     * if onDestroy cleared it meanwhile, nothing restarts.
     */
    Runnable restartLogcatRunnable = new Runnable() {
        @Override
        public void run() {
            if(logcatRunning){
                logcatRunning = false;
                startLogcat();
            }
        }
    };

    /**
     * The task name comes from prefix + "TaskerTask". A blocked-access state opens the access
     * screen with a toast; only the OK state sends the task broadcast, and other states do
     * nothing.
     */
    public void runTasker(String prefix) {
        String taskerTask = prefs.getString(prefix + "TaskerTask", "");
        if (TaskerIntent.getState(this).equals(TaskerIntent.TaskerState.AccessBlocked)) {
            startIntentSafely(TaskerIntent.createAccessIntent());
            Toast.makeText(this,getString(R.string.pref_tasker_access),Toast.LENGTH_LONG).show();
        } else if (TaskerIntent.getState(this).equals(TaskerIntent.TaskerState.OK)) {
            sendBroadcast(new TaskerIntent(taskerTask));
        }
    }

    /**
     * Reads the package of the active window's root node. When bixby2Installed is set and that
     * package is RemapHelper.bixbyHomePackage, a window that is not an application window gives
     * the name with ".overlay" appended, which handlePackageChange and handleAccessibilityEvent
     * test for, and a missing window gives null. No root node, no package or any exception also
     * gives null.
     */
    public String getCurrentPackage() {

        String packageName = null;
        try {
            AccessibilityNodeInfo rootNode = getRootInActiveWindow();
            if (rootNode != null) {
                CharSequence packageNameChars = rootNode.getPackageName();
                if(packageNameChars != null) {
                    packageName = packageNameChars.toString();

                    if (isBixby2Installed() && packageName.equals(RemapHelper.bixbyHomePackage)) {
                        AccessibilityWindowInfo wi = rootNode.getWindow();
                        if (wi != null)
                            return wi.getType() != AccessibilityWindowInfo.TYPE_APPLICATION ? packageName + ".overlay" : packageName;
                        return null;
                    }
                }
                return packageName;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a short stroke near one edge of the screen, chosen by rotation. Example: portrait
     * 1080x2220 gives a stroke from (540, 1998) to (541, 1999) that starts 10 ms after dispatch
     * and lasts 100 ms.
     */
    public void dispatchEdgeTap() {
        Display mdisp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point maxSize = new Point();
        mdisp.getSize(maxSize);

        float x;
        float y;

        float width  = maxSize.x;
        float height = maxSize.y;
        final Path notifyPath = new Path();

        switch (mdisp.getRotation()) {
            case Surface.ROTATION_0: // portrait
                x = width / 2; y = height * 0.90f;
                notifyPath.moveTo(x, y);
                notifyPath.lineTo(x+1,y+1);
                break;
            case Surface.ROTATION_90: // landscape
                x = width * 0.90f; y = height / 2;
                notifyPath.moveTo(x, y);
                notifyPath.lineTo(x+1,y+1);
                break;
            case Surface.ROTATION_180: // reverse portrait
                x = width / 2; y = height * 0.10f;
                notifyPath.moveTo(x, y);
                notifyPath.lineTo(x+1,y+1);
                break;
            // Reverse landscape uses 15% of the width, where the other rotations use 90% or 10% of
            // one side.
            case Surface.ROTATION_270: // reverse landscape
                x = width * 0.15f; y = height / 2;
                notifyPath.moveTo(x, y);
                notifyPath.lineTo(x+1,y+1);
                break;
        }

        GestureDescription.Builder notifyBuilder = new GestureDescription.Builder();
        notifyBuilder.addStroke(new GestureDescription.StrokeDescription(notifyPath, 10, 100));
        GestureDescription notifyGesture = notifyBuilder.build();

        dispatchGesture(notifyGesture,new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }
        },null);


    }

    /**
     * Per-app flag: when set for keyPackage, the key handlers read preference keys with "_custom_"
     * + keyPackage appended.
     */
    public boolean isBixbyCustom() {
        return prefs.getBoolean("bixbi_custom_" + keyPackage, false);
    }

    /**
     * Looks up the SearchManager method taking a Bundle and invokes it on the search service with
     * an empty Bundle; a missing method or a failing call falls back to launchWebSearch.
     */
    public void launchVoiceAssist() {
        Object searchManager = getSystemService(searchService);

        String voiceAssistOne = launchPrefix;
        String voiceAssistTwo = assistMiddle;
        String voiceAssistThree = assistSuffix;
        Method launchAssistAction = findMethod(SearchManager.class, voiceAssistOne + voiceAssistTwo + voiceAssistThree, Bundle.class);

        if (launchAssistAction == null) {
            launchWebSearch();
        } else {
            try {
                launchAssistAction.invoke(searchManager, new Bundle());
            } catch (IllegalAccessException | InvocationTargetException e) {
                launchWebSearch();
            }
        }
    }

    public boolean isSpenCustom() {
        return prefs.getBoolean("spen_custom_" + keyPackage, false);
    }

    /**
     * Resolution is checked first because startIntentSafely does not report a missing activity;
     * with no handler, RemapHelper.launchGoogleSearch runs instead.
     */
    public void launchWebSearch() {
        Intent webSearch = new Intent("android.speech.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (getPackageManager().resolveActivity(webSearch, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new ActivityNotFoundException();
            startIntentSafely(webSearch);
        } catch (Exception e) {
            RemapHelper.launchGoogleSearch(appContext);
        }
    }

    public boolean isVolumeCustom() {
        return prefs.getBoolean("volume_custom_" + keyPackage, false);
    }

    /**
     * Flips Settings.Global heads_up_notifications_enabled, reading a missing value as 0 so the
     * first use turns it on. Without WRITE_SECURE_SETTINGS nothing happens.
     */
    public void toggleHeadsUp() {
        if (RemapHelper.checkCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            if (Settings.Global.getInt(getContentResolver(), "heads_up_notifications_enabled", 0) == 1) {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 0);
                Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.perf_heads_off), Toast.LENGTH_SHORT).show();
            } else {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 1);
                Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.pref_heads_on), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps torchOn current; registered in onCreate with a null handler, so callbacks arrive on
     * the thread that registered it.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.i("Key_event","onTorchModeChanged: "+enabled);
            torchOn = enabled;
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };

    /**
     * Starts home, asks system dialogs to close and then sends Back; a launch failure is only
     * printed, and the broadcast and Back still run.
     */
    public void goHome() {
        try {
            startIntentSafely(homeIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
        sendBroadcast(closeDialogsIntent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * Creates a hidden 1x1 view anchored top-right, with TYPE_APPLICATION_OVERLAY from Android O
     * and TYPE_SYSTEM_OVERLAY before. Without overlay permission the view is not added and the
     * settings page opens, which is why toggleFullscreen checks isAttachedToWindow before updating
     * the layout. The method returns true on every path that returns.
     */
    public boolean createOverlay() {
        imageView = new ImageView(this);
        if(sdkInt >= Build.VERSION_CODES.O){
            overlayParams = new WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
        }else{
            overlayParams = new WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
        }

        overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;

        imageView.setVisibility(View.GONE);
        if (hasOverlayPermission()) {
            windowManager.addView(imageView, overlayParams);
        }else{
            requestOverlayPermission();
        }
        return true;
    }

    public Boolean isOverlayAllowed() {
        return prefs.getBoolean("100", false) || true;
    }

    public void unregisterSensor(){
        if (mProximitySensor != null)
            mSensorManager.unregisterListener(this, mProximitySensor);
    }

    /**
     * Actions that the volume and pen release handlers answer with Back when a long hold ends
     * after a peek.
     */
    public boolean isSecureAction(String action) {
        return action.equals("prefActionApp") || action.equals("prefActionShortcut") || action.equals("prefActionNow") || action.equals("prefActionAssist") || action.equals("prefActionAssistExtra")
                || action.equals("prefActionPower") || action.equals("prefActionNotif") || action.equals("prefActionSet") || action.equals("prefActionLast");
    }

    /**
     * Polls the foreground app four times a second while unlocked and every 2 s while locked,
     * posting each poll to the main thread; an interrupt only cuts the current sleep short, and
     * the loop ends when monitorRunning is false.
     */
    Runnable keyguardLoop = new Runnable() {
        @Override
        public void run() {
            while(monitorRunning) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateForegroundApp();
                    }
                });
                try {
                    if(!kgMgr.inKeyguardRestrictedInputMode())
                        Thread.sleep(250);
                    else
                        Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The volume service and devices without log access skip the reader, and logcatRunning blocks
     * a second start while a reader is wanted. A leftover thread is interrupted before the new one
     * starts.
     */
    public void startLogcat(){
        if(!isVolumeService()) {
            if(!logcatRunning && RemapHelper.canReadLogs(this)) {
                logcatRunning = true;
                if(logcatThread!=null) {
                    try {
                        logcatThread.interrupt();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                logcatThread = new Thread(logcatRunnable);
                logcatThread.setPriority(Thread.MIN_PRIORITY);
                logcatThread.start();
            }
        }
    }

    public boolean isBixby2Installed() {
        return prefs.getBoolean("bixby2Installed", false);
    }

    /**
     * Reports whether RemapHelper.bixbyPackage is usable: false when canButtonDisabled or
     * prefBixbyIsDisabled is set, when the package is in any disabled state, or when it is not
     * installed. assistActionRunnable runs its mapped action only when this is false.
     */
    public boolean isBixbyPackageEnabled() {
        if (!prefs.getBoolean("canButtonDisabled", false)) {
            if (!prefs.getBoolean("prefBixbyIsDisabled", false)) {
                try {
                    int enabledState = getPackageManager().getApplicationEnabledSetting(RemapHelper.bixbyPackage);
                    // The three tests use non-short-circuit |, which gives the same result as ||
                    // here.
                    if ((enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                            | (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
                            | (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
                        return false;
                    }
                } catch (IllegalArgumentException e) {}
                // getApplicationEnabledSetting throws IllegalArgumentException for an unknown
                // package; this lookup then finds nothing and false is returned.
                ApplicationInfo info = null;
                try {
                    info = getPackageManager().getApplicationInfo(RemapHelper.bixbyPackage, 0);
                } catch (PackageManager.NameNotFoundException e) {}
                if (info == null) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Body of the reader thread. logcat -c clears the buffer first so key lines logged before the
     * start are not replayed; then logcat runs filtered to the listed tags, and each line is
     * matched by substring.
     */
    Runnable logcatRunnable = new Runnable() {
        @Override
        public void run() {
            updateLogMode();
            try {
                Runtime.getRuntime().exec("logcat -c").waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            String line;
            logcatProcess = null;
            try {
                // -s silences every tag except those listed, and stderr is merged into the stream
                // read below.
                logcatProcess = new ProcessBuilder("logcat", "-s", "ActivityManager", "BCL@MainUi", "InputReader", "WindowManager", "[AirCmd]_BleSpenDavinciDriver").redirectErrorStream(true).start();
                logcatStream = logcatProcess.getInputStream();
                logcatScanner = new Scanner(logcatStream);
                // Lines are read until the stream ends or logcatRunning turns false; the flag is
                // checked only between lines.
                while (logcatRunning && logcatScanner != null && logcatScanner.hasNextLine()) {
                    if (logcatScanner != null) {
                        line = logcatScanner.nextLine();
                    } else {
                        line = "";
                    }

                    // In keyguard mode key lines count only while locked; the other tests look for
                    // activity starts and window resumes.
                    if(logMode == LOG_MODE_BIXBY_KEYGUARD){
                        if (isLocked() && line.contains("notifyKey(116)") && line.contains("action=0")) {
                            // The CPU is held for 3 s so the posted key handling and the Runnables
                            // it schedules can run while the screen is off.
                            cpuWakeLock.acquire(3000);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onBixbyKeyEventLocked(KeyEvent.ACTION_DOWN);
                                }
                            });

                        } else if (isLocked() && line.contains("notifyKey(116)") && line.contains("action=1")) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onBixbyKeyEventLocked(KeyEvent.ACTION_UP);
                                }
                            });
                        }else if(line.contains("START") && line.contains("AssistantHomeActivity")){
                            // An activity start naming AssistantHomeActivity is treated as the
                            // home package coming to the front.
                            handlePackageChange(RemapHelper.bixbyHomePackage);
                        }else if(!line.contains("LightWeightWindow") || !line.contains("onResume")){
                            if(line.contains("MessageWindow") && line.contains("onResume")){
                                handleHomeAction(isLocked(), true);
                            }
                        }
                    } else if(logMode == LOG_MODE_BIXBY && line.contains("notifyKey(116)")) {
                        // In the plain mode key lines are handled whatever the lock state, and
                        // each down and up is posted to onBixbyKeyEvent on the main thread.
                        if(line.contains("action=0")){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onBixbyKeyEvent(KeyEvent.ACTION_DOWN);
                                }
                            });
                        }else if(line.contains("action=1")) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onBixbyKeyEvent(KeyEvent.ACTION_UP);
                                }
                            });
                        }
                    }

                    // Pen button lines are checked in both modes after the key tests, so one line
                    // can act in both places.
                    if(line.contains("dispatchButtonData")){
                        if(line.contains("Down(")){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPenButton(KeyEvent.ACTION_DOWN);
                                }
                            });
                        }else if(line.contains("Up(")){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPenButton(KeyEvent.ACTION_UP);
                                }
                            });
                        }
                    }

                }
            } catch (IOException | IndexOutOfBoundsException| BufferOverflowException skipped){

            } finally {
                // Any exit, normal or by exception, goes through stopLogcat, which restarts
                // reading a second later while logcatRunning is still true.
                stopLogcat();
            }
        }
    };

    /**
     * Picks LOG_MODE_BIXBY when RemapHelper.hasBixbyKey is false and LOG_MODE_BIXBY_KEYGUARD when
     * the key exists and keyguard log mode is on; with the key present and keyguard mode off,
     * logMode keeps its previous value.
     */
    public void updateLogMode(){
        if(!RemapHelper.hasBixbyKey(appContext)){
            logMode = LOG_MODE_BIXBY;
        }else if(RemapHelper.isKeyguardLogMode(appContext)){
            logMode = LOG_MODE_BIXBY_KEYGUARD;
        }
    }

    /**
     * With bixby2Installed any name containing the home package matches, so "<home>.overlay" from
     * getCurrentPackage counts too; otherwise only an exact match with RemapHelper.bixbyPackage
     * does.
     */
    public boolean isOwnPackage(String packageName){

        if(isBixby2Installed()){
            if (packageName.contains(RemapHelper.bixbyHomePackage)) {
                return true;
            }else{
                return false;
            }
        }else{
            return packageName.equals(RemapHelper.bixbyPackage);
        }
    }

    public void updateProximity() {
        if (prefs.getBoolean("prefPocketDisable", false))
            registerSensor();
        else
            unregisterSensor();
    }

    /**
     * True only when the runtime class is exactly SideActionsHybrid; SideActionsVol and any other
     * subclass get false.
     */
    public boolean isMainService() {
        String name = getClass().getName();
        return SideActionsHybrid.class.getName().equals(name);
    }

    public boolean isLocked() {
        if (kgMgr.inKeyguardRestrictedInputMode()) {
            return true;
        }
        else
            return false;
    }

    /**
     * Sends the push-to-talk down broadcast with the stay-hidden extra and records it in
     * zelloActive; stopZelloPtt sends the matching up broadcast.
     */
    public void startZelloPtt(){
        zelloActive = true;

        Intent intent = new Intent("com.zello.ptt.down");
        intent.putExtra("com.zello.stayHidden", true);
        sendBroadcast(intent);

    }

    /**
     * True when the runtime class is SideActionsVol; this selects the volume branches of
     * startLogcat, applyServiceConfig and handleAccessibilityEvent.
     */
    public boolean isVolumeService() {
        String name = getClass().getName();
        return SideActionsVol.class.getName().equals(name);
    }

    public void stopZelloPtt(){
        zelloActive = false;

        Intent intent = new Intent("com.zello.ptt.up");
        intent.putExtra("com.zello.stayHidden", true);
        sendBroadcast(intent);
    }

    /**
     * Decides whether applyServiceConfig asks for key filtering. Unlocked with per-app settings,
     * only the two custom flags count; unlocked otherwise, the global unlock flags; locked, the
     * lock flags. Example: locked with only prefVolUpUnlockEnabled set gives false.
     */
    public boolean isVolumeUnlockEnabled(){
        String volDownCustomKey = "prefVolDownUnlock_custom_" + keyPackage + "Enabled";
        String volUpCustomKey = "prefVolUpUnlock_custom_" + keyPackage + "Enabled";
        if (!isLocked() && isVolumeCustom()) {
            return prefs.getBoolean(volUpCustomKey, false) || prefs.getBoolean(volDownCustomKey, false);
        }
        if (!isLocked() && (prefs.getBoolean("prefVolDownUnlockEnabled", false) || prefs.getBoolean("prefVolUpUnlockEnabled", false))) {
            return true;
        }
        return isLocked() && (prefs.getBoolean("prefVolDownLockEnabled", false) || prefs.getBoolean("prefVolUpLockEnabled", false));
    }

    /**
     * Per-key form of the same test. Unlocked per-app settings decide outright: with custom
     * settings on, the custom up flag false and prefVolUpUnlockEnabled true, volume up gives false
     * and the key goes to the system.
     */
    public boolean isVolumeKeyEnabled(int keyCode){
        String volDownCustomKey = "prefVolDownUnlock_custom_" + keyPackage + "Enabled";
        String volUpCustomKey = "prefVolUpUnlock_custom_" + keyPackage + "Enabled";

        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && (!isLocked() && (isVolumeCustom()))) {
            return prefs.getBoolean(volUpCustomKey, false);
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && (!isLocked() && (isVolumeCustom()))){
            return prefs.getBoolean(volDownCustomKey, false);
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !isLocked() && prefs.getBoolean("prefVolDownUnlockEnabled", false)){
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isLocked() && prefs.getBoolean("prefVolDownLockEnabled", false)){
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && !isLocked() && prefs.getBoolean("prefVolUpUnlockEnabled", false)){
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && isLocked() && prefs.getBoolean("prefVolUpLockEnabled", false)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Wakes and brightens the screen for 1 s before actions that open an activity or need the
     * screen; other actions run without it.
     */
    public void acquireWakeForAction(String action){
        if (action.equals("prefActionCam") || action.equals("prefActionApp") || action.equals("prefActionShortcut") || action.equals("prefActionNow") || action.equals("prefActionAssist") || action.equals("prefActionAssistExtra") || action.equals("prefActionAssistLock") || action.equals("prefActionTask")
                || action.equals("prefActionPower") || action.equals("prefActionNotif") || action.equals("prefActionSet") || action.equals("prefActionLast") || action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")) {

            screenWakeLock.acquire(1000);
        }
    }

    /**
     * Without the notification listener the active sessions cannot be read, so the listener
     * settings open instead; otherwise the controller from pickActiveController skips ahead.
     */
    public void skipNextTrack() {
        if(!RemapHelper.isNotificationObserverRunning(appContext)){
            startIntentSafely(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            Toast.makeText(appContext,getString(R.string.pref_activate_permission),Toast.LENGTH_LONG).show();
        }else{
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            MediaController controller = pickActiveController(mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverSide.class.getName())));
            if (controller != null)
                controller.getTransportControls().skipToNext();
        }
    }

    /**
     * Sorts presses reported by the logcat reader in the plain log mode. Action names come from
     * the global keys, are replaced by the lock keys when locked, and then by the per-app keys
     * when isBixbyCustom, so per-app settings win even when locked. Locals hide the fields of the
     * same names, and no single-press action runs here.
     */
    public void onBixbyKeyEvent(int action) {
        if (pocketCovered || !prefs.getBoolean("prefRemapBixby", false)) {
            return;
        }

        if (inCall && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        if (ringing && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        prefs.getString("prefAct", "prefActionDisable");
        String doublePressAction = prefs.getString("prefActDoublePress", "prefActionAssistExtra");
        String longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
        String doubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        if(isLocked()) {
            if(isOverlayAllowed()){
                prefs.getString("prefActLock", "prefActionDisable");
            }
            doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }

        customSuffix = "";
        if(isBixbyCustom()){
            customSuffix = "_custom_" + keyPackage;
            prefs.getString("prefAct"+customSuffix, "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePress"+customSuffix, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPress"+customSuffix, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPress"+customSuffix, "prefActionDisable");
        }

        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        if (action == KeyEvent.ACTION_DOWN) {

            eventTime = SystemClock.elapsedRealtime();

            mainHandler.removeCallbacks(assistActionRunnable);
            mainHandler.removeCallbacks(launchAssistantRunnable);

            bixbyDisablePending = false;

            // A second down within doublePressTime of the previous down arms the double-long
            // Runnable when one is set; otherwise the long Runnable is armed. Either fires after
            // longPressTime unless the release cancels it.
            if (((eventTime - lastDownTime) < doublePressTime) && !doubleLongPressAction.equals("prefActionDisable")) {
                mainHandler.removeCallbacks(customDoubleLongPressRunnable);
                mainHandler.postDelayed(customDoubleLongPressRunnable, longPressTime);
            }else{
                mainHandler.removeCallbacks(customLongPressRunnable);
                mainHandler.postDelayed(customLongPressRunnable, longPressTime);
            }

            lastDownTime = eventTime;

        } else if (action == KeyEvent.ACTION_UP) {

            // Adding 1 ms makes every hold measured at release 1 ms longer: with longPressTime
            // 750, a 749 ms hold already counts as too long below and ends with no action.
            eventTime = SystemClock.elapsedRealtime() + 1;

            mainHandler.removeCallbacks(customLongPressRunnable);
            mainHandler.removeCallbacks(customDoubleLongPressRunnable);

            mainHandler.removeCallbacks(volumeUpRepeat);
            mainHandler.removeCallbacks(volumeDownRepeat);

            // Peek: the hold lasted at least longPressTime + 1000 ms (1750 ms by default), a long
            // action fired and prefPeekActions is on, so releasing undoes it: torch or flashlight
            // off, recents again, play or pause toggled, push-to-talk stopped, and any other
            // action answered with Back.
            if ((eventTime-lastDownTime>=longPressTime+1000) && (longPressPending || doubleLongPressPending) && prefs.getBoolean("prefPeekActions", false)) {

                if(doubleLongPressPending) {
                    longPressAction = doubleLongPressAction;
                }

                if (longPressAction.equals("prefActionFlash")) {
                    setTorchMode(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    setFlashlight(true);
                } else if (longPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (longPressAction.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (longPressAction.equals("prefActionZello")) {
                    stopZelloPtt();
                } else {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }

                longPressPending = false;
                doubleLongPressPending = false;

                return;
            }

            longPressPending = false;
            doubleLongPressPending = false;

            // A hold long enough for the long action ends here, without a double-press test.
            if (eventTime - lastDownTime >= longPressTime)
                return;

            // A release more than doublePressTime after the previous release, with a non-own
            // eventPackage, starts a 750 ms check; unless an own package appears or another down
            // comes first, resetBixbyRunnable then marks the package disabled.
            if ((eventTime - lastUpTime) > doublePressTime && !isOwnPackage(eventPackage)) {
                bixbyDisablePending = true;
                mainHandler.postDelayed(resetBixbyRunnable, 750);
            }

            // Example: releases at 1000 ms and 1300 ms with doublePressTime 350 give 300 < 350, so
            // the second release runs the double-press action.
            if ((eventTime - lastUpTime) < doublePressTime) {

                String name = "prefActDoublePress" + customSuffix;
                if(isLocked()) {
                    name = "prefActDoublePressLock" + customSuffix;
                }

                // delay 0 runs the action on the next handler turn; when locked, actions in
                // isDelayedAction also get AppSecure started 500 ms later.
                delay = 0;
                if(isLocked() && isDelayedAction(doublePressAction)){
                    launchSecureAppDelayed(doublePressAction);
                }
                performAction(doublePressAction, name);
            }

            lastUpTime = eventTime;

        }
    }


    /**
     * Variant for the keyguard log mode: only the double press acts, with a fixed 500 ms hold
     * limit in place of seekLongPressTime and no long-press scheduling. Example: two 100 ms
     * presses whose releases are 200 ms apart, with doublePressTime 350, run the double action.
     */
    public void onBixbyKeyEventLocked(int action) {
        if (pocketCovered || !prefs.getBoolean("prefRemapBixby", false)) {
            return;
        }

        if (inCall && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        if (ringing && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        prefs.getString("prefAct", "prefActionDisable");
        String doublePressAction = prefs.getString("prefActDoublePress", "prefActionAssistExtra");
        prefs.getString("prefActLongPress", "prefActionDisable");
        prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        if(isLocked()) {
            if(isOverlayAllowed()){
                prefs.getString("prefActLock", "prefActionDisable");
            }
            doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            prefs.getString("prefActLongPressLock", "prefActionDisable");
            prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }

        customSuffix = "";
        if(isBixbyCustom()){
            customSuffix = "_custom_" + keyPackage;
            prefs.getString("prefAct"+customSuffix, "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePress"+customSuffix, "prefActionDisable");
            prefs.getString("prefActLongPress"+customSuffix, "prefActionDisable");
            prefs.getString("prefActDoubleLongPress"+customSuffix, "prefActionDisable");
        }

        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        if (action == KeyEvent.ACTION_DOWN) {

            eventTime = SystemClock.elapsedRealtime();

            mainHandler.removeCallbacks(assistActionRunnable);
            mainHandler.removeCallbacks(launchAssistantRunnable);

            lastDownTime = eventTime;

        } else if (action == KeyEvent.ACTION_UP) {

            eventTime = SystemClock.elapsedRealtime();

            doubleLongPressPending = false;

            if (eventTime - lastDownTime >=500)
                return;

            if ((eventTime - lastUpTime) < doublePressTime) {

                String name = "prefActDoublePress" + customSuffix;
                if(isLocked()) {
                    name = "prefActDoublePressLock" + customSuffix;
                }

                delay = 0;
                if(isLocked() && isDelayedAction(doublePressAction)){
                    launchSecureAppDelayed(doublePressAction);
                }
                performAction(doublePressAction, name);
            }

            lastUpTime = eventTime;

        }
    }

    /**
     * Drops a locked search request 10 s after it was made if no unlock used it.
     */
    Runnable clearAssistPendingRunnable = new Runnable() {
        @Override
        public void run() {
            voiceAssistPending = false;
            webSearchPending = false;
        }
    };

    /**
     * When locked, these actions also start the AppSecure activity 500 ms later through
     * launchSecureAppDelayed.
     */
    public boolean isDelayedAction(String action) {
        return (action.equals("prefActionApp") || action.equals("prefActionAssist") || action.equals("prefActionDialer"));
    }

    public void launchSecureAppDelayed(final String action) {
        // This local hides the field, so the timer here leaves performAction's delay unchanged.
        int delay = 500;
        if (action.equals("prefActionAssistExtra")) {
            delay = 0;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchSecureApp();
            }
        }, delay);
    }
    
    /**
     * With keyguard log mode or no log access, and alternative mode off, the screen state is taken
     * from screenEnabledFlag; otherwise from PowerManager.isInteractive. An off screen gets the
     * bright lock for 500 ms, an on screen is locked.
     */
    public void toggleScreen(){
        if(!RemapHelper.isAlternativeMode(appContext) && (RemapHelper.isKeyguardLogMode(appContext) || !RemapHelper.canReadLogs(appContext))){
            if (!screenEnabledFlag) {
                screenWakeLock.acquire(500);
                screenEnabledFlag = true;
            } else {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
            }
        }else if (!powerManager.isInteractive()) {
            screenWakeLock.acquire(500);
            screenOn = true;
        }else {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        }
    }

    /**
     * direction 1 raises and 0 lowers; any other value does nothing. showUI true also plays the
     * click sound; the volume panel is requested in both cases.
     */
    public void adjustVolume(int direction, boolean showUI) {
        int flags = showUI
                ? AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND
                : AudioManager.FLAG_SHOW_UI;

        if (direction == 1)
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, flags);
        else if (direction == 0)
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, flags);
    }

    /**
     * Repeats every 50 ms, starting 200 ms after the long press fired, until a release removes it;
     * a hold lasting one second past the first step gives about 20 more steps.
     */
    Runnable volumeUpRepeat = new Runnable() {
        @Override
        public void run() {
            adjustVolume(1, false);
            mainHandler.removeCallbacks(volumeUpRepeat);
            mainHandler.postDelayed(volumeUpRepeat, 50);
        }
    };

    Runnable volumeDownRepeat = new Runnable() {
        @Override
        public void run() {
            adjustVolume(0, false);
            mainHandler.removeCallbacks(volumeDownRepeat);
            mainHandler.postDelayed(volumeDownRepeat, 50);
        }
    };

    /**
     * Runs when a volume or pen key has been held for longPressTime. It uses btnName and
     * longPressAction as they are when it fires, and longPressPending tells the release that a
     * long action ran.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            String name = "prefActLongPress" + btnName;
            if(isLocked()) {
                name = "prefActLongPressLock" + btnName;
            }
            delay = 0;
            if(isLocked() && isDelayedAction(longPressAction)){
                launchSecureAppDelayed(longPressAction);
            }
            performAction(longPressAction, name);
            longPressPending = true;
            if(longPressAction.equals("prefActionVolumeDown")){
                mainHandler.removeCallbacks(volumeDownRepeat);
                mainHandler.postDelayed(volumeDownRepeat, 200);
            }else if(longPressAction.equals("prefActionVolumeUp")){
                mainHandler.removeCallbacks(volumeUpRepeat);
                mainHandler.postDelayed(volumeUpRepeat, 200);
            }
            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                vibrator.vibrate(25);
            }
        }
    };

    /**
     * Same for a second press held within doublePressTime of the first; doubleLongPressPending
     * makes the peek undo use doubleLongPressAction.
     */
    Runnable doubleLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            String name = "prefActDoubleLongPress" + btnName;
            if(isLocked()) {
                name = "prefActDoubleLongPressLock" + btnName;
            }
            delay = 0;

            if(isLocked() && isDelayedAction(doubleLongPressAction)){
                launchSecureAppDelayed(doubleLongPressAction);
            }
            performAction(doubleLongPressAction, name);

            doubleLongPressPending = true;
            if(doubleLongPressAction.equals("prefActionVolumeDown")){
                mainHandler.removeCallbacks(volumeDownRepeat);
                mainHandler.postDelayed(volumeDownRepeat, 200);
            }else if(doubleLongPressAction.equals("prefActionVolumeUp")){
                mainHandler.removeCallbacks(volumeUpRepeat);
                mainHandler.postDelayed(volumeUpRepeat, 200);
            }
            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                vibrator.vibrate(25);
            }
        }
    };

    /**
     * Posted at doublePressTime - 40 after a release when double actions exist, and removed by the
     * next key down; with 350 it fires 310 ms after the release if no second press came.
     */
    Runnable singlePressRunnable = new Runnable() {
        @Override
        public void run() {
            String name = "prefActSinglePress" + btnName;
            if(isLocked()) {
                name = "prefActSinglePressLock" + btnName;
            }
            delay = 0;

            if(isLocked() && isDelayedAction(singlePressAction)){
                launchSecureAppDelayed(singlePressAction);
            }
            performAction(singlePressAction, name);
        }
    };

    /**
     * Removed at every key down of the logcat-driven handlers.
     */
    Runnable launchAssistantRunnable = new Runnable() {
        @Override
        public void run() {
            handlePackageChange(RemapHelper.bixbyPackage);
        }
    };

    /**
     * Writes prefBixbyIsDisabled true only if the pending flag survived 750 ms; the write also
     * reaches onSharedPreferenceChanged.
     */
    Runnable resetBixbyRunnable = new Runnable() {
        @Override
        public void run() {
            if (bixbyDisablePending && !prefs.getBoolean("prefBixbyIsDisabled", false)) {
                prefsEditor.putBoolean("prefBixbyIsDisabled", true);
                prefsEditor.apply();
            }
            bixbyDisablePending = false;
        }
    };

    /**
     * Armed by onBixbyKeyEvent; it reads its action at fire time from "prefActDoubleLongPress" +
     * customSuffix, or the Lock form when locked, and stores it in the longPressAction field.
     */
    Runnable customDoubleLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            String name = "prefActDoubleLongPress" + customSuffix;
            longPressAction = prefs.getString(name, "prefActionDisable");
            if(isLocked()) {
                name = "prefActDoubleLongPressLock" + customSuffix;
                longPressAction = prefs.getString(name, "prefActionDisable");
            }
            delay = 0;
            if(isLocked() && isDelayedAction(longPressAction)){
                launchSecureAppDelayed(longPressAction);
            }
            performAction(longPressAction, name);
            doubleLongPressPending = true;
            if(longPressAction.equals("prefActionVolumeDown")){
                mainHandler.removeCallbacks(volumeDownRepeat);
                mainHandler.postDelayed(volumeDownRepeat, 200);
            }else if(longPressAction.equals("prefActionVolumeUp")){
                mainHandler.removeCallbacks(volumeUpRepeat);
                mainHandler.postDelayed(volumeUpRepeat, 200);
            }
            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                vibrator.vibrate(25);
            }
        }
    };

    /**
     * Long-press counterpart; when locked the key read becomes "prefActLongPressLock" +
     * customSuffix.
     */
    Runnable customLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            String name = "prefActLongPress" + customSuffix;
            longPressAction = prefs.getString(name, "prefActionDisable");
            if(isLocked()) {
                name = "prefActLongPressLock" + customSuffix;
                longPressAction = prefs.getString(name, "prefActionDisable");
            }
            delay = 0;
            if(isLocked() && isDelayedAction(longPressAction)){
                launchSecureAppDelayed(longPressAction);
            }
            performAction(longPressAction, name);
            longPressPending = true;
            if(longPressAction.equals("prefActionVolumeDown")){
                mainHandler.removeCallbacks(volumeDownRepeat);
                mainHandler.postDelayed(volumeDownRepeat, 200);
            }else if(longPressAction.equals("prefActionVolumeUp")){
                mainHandler.removeCallbacks(volumeUpRepeat);
                mainHandler.postDelayed(volumeUpRepeat, 200);
            }
            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                vibrator.vibrate(25);
            }
        }
    };

    /**
     * Reads "prefAct" + customSuffix, defaulting to prefActionAssistExtra, or "prefActLock" +
     * customSuffix when locked, and acts only when isBixbyPackageEnabled is false. Removed at
     * every key down.
     */
    Runnable assistActionRunnable = new Runnable() {
        @Override
        public void run() {
            String name = "prefAct" + customSuffix;
            String action = prefs.getString(name, "prefActionAssistExtra");
            if (isLocked() && isOverlayAllowed()) {
                name = "prefActLock" + customSuffix;
                action = prefs.getString(name, "prefActionDisable");
            }
            if (!isBixbyPackageEnabled()) {
                delay = 0;
                if (isLocked() && isDelayedAction(action)) {
                    launchSecureAppDelayed(action);
                }
                performAction(action, name);
            }
        }
    };

    /**
     * Locked: starts the voice command activity on a fresh task; unlocked: launchVoiceAssist. The
     * toast covers only exceptions thrown before the send.
     */
    public void launchVoiceCommand() {
        if (isLocked()) {
            try {
                startIntentSafely(new Intent("android.intent.action.VOICE_COMMAND").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (Exception e) {
                Toast.makeText(appContext.getApplicationContext(),"Unfortunateley your device is not compatible",Toast.LENGTH_SHORT).show();
            }
        } else {
            launchVoiceAssist();
        }
    }

    /**
     * Deletes log.txt from the public sideActions directory if present; the result of delete is
     * not checked.
     */
    public void deleteLogFile(){
        File sdcard = Environment.getExternalStoragePublicDirectory("/sideActions/");
        File file = new File(sdcard,"log.txt");
        if(file.exists()){
            try {
                file.delete();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the intent in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT and sends it
     * from the service context. Only CanceledException is caught and printed, so a missing
     * activity is not reported to the caller, which is why several callers resolve the intent
     * first.
     */
    public void startIntentSafely(Intent intent){
        PendingIntent pi;
        pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try{
            pi.send();
        }catch (PendingIntent.CanceledException e){
            e.printStackTrace();
        }
    }

    public void dialNumber() {
        startIntentSafely(new Intent("android.intent.action.DIAL"));
    }

    /**
     * Runs the action mapped to an own package coming to the front, as reported by accessibility
     * events or logcat lines; other packages pass through without effect.
     */
    public void handlePackageChange(String actualPackage){
        if (pocketCovered || !prefs.getBoolean("prefRemapBixby", false))
            return;

        // Debounce: after one trigger, further package changes are ignored for 330 ms until
        // resetTriggerRunnable sets canTrigger again.
        if(!canTrigger) return;

        canTrigger = false;
        mainHandler.removeCallbacks(resetTriggerRunnable);
        mainHandler.postDelayed(resetTriggerRunnable, 330);

        boolean isLocked = isLocked();
        if (isOwnPackage(actualPackage)) {
            // Action choice: the double-press key by default, the long-press key for the
            // ".overlay" window, the Lock forms when locked, and the per-app forms when
            // isBixbyCustom, which override the Lock forms.
            String doublePressAction = prefs.getString("prefActDoublePress", "prefActionAssistExtra");
            String name = "prefActDoublePress";
            if(isBixby2Installed() && actualPackage.equals(RemapHelper.bixbyHomePackage + ".overlay")){
                doublePressAction = prefs.getString("prefActLongPress", "prefActionEnable");
                name = "prefActLongPress";
            }
            if (isLocked && isOverlayAllowed()) {
                doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
                name = "prefActDoublePressLock";
                if(isBixby2Installed() && actualPackage.equals(RemapHelper.bixbyHomePackage + ".overlay")){
                    doublePressAction = prefs.getString("prefActLongPressLock", "prefActionEnable");
                    name = "prefActLongPressLock";
                }
            }
            String customSuffix = "_custom_" + keyPackage;
            if (isBixbyCustom()) {
                doublePressAction = prefs.getString("prefActDoublePress"+customSuffix, "prefActionDisable");
                name = "prefActDoublePress"+customSuffix;
                if(isBixby2Installed() && actualPackage.equals(RemapHelper.bixbyHomePackage + ".overlay")){
                    doublePressAction = prefs.getString("prefActLongPress"+customSuffix, "prefActionDisable");
                    name = "prefActLongPress"+customSuffix;
                }
            }

            // prefActionEnable leaves the package's appearance without any action.
            if(!doublePressAction.equals("prefActionEnable")){
                if(doublePressAction.equals("prefActionHome")){
                    // Home followed by two Backs, returning without performAction.
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    return;
                }else {
                    if(isLocked && doublePressAction.equals("prefActionApp")){
                        // Locked app launches wait 1000 ms and start AppSecure at once, since
                        // isDelayedAction is true for prefActionApp.
                        delay=1000;
                        handleHomeAction(isLocked, isBixby2Installed() && actualPackage.equals(RemapHelper.bixbyHomePackage + ".overlay"));

                        if(isDelayedAction(doublePressAction))
                            launchSecureApp();
                    }else{
                        // Example: overlay mode gives 350 ms while unlocked and 600 ms while
                        // locked; otherwise 150 ms.
                        delay = 150;
                        if(RemapHelper.isBixbyOverlayMode(appContext)){
                            delay = 350;
                            if(isLocked()){
                                delay = 600;
                            }
                        }
                        handleHomeAction(isLocked, isBixby2Installed() && actualPackage.equals(RemapHelper.bixbyHomePackage + ".overlay"));
                    }

                    performAction(doublePressAction, name);
                }
            }
        }
    }

    Runnable resetTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            canTrigger = true;
        }
    };

    Runnable enableScreenFlagRunnable = new Runnable() {
        @Override
        public void run() {
            screenEnabledFlag = true;
        }
    };


    /**
     * Leaves fullscreen once a package other than savedPolicy is in front: with
     * WRITE_SECURE_SETTINGS by clearing policy_control, otherwise by hiding the overlay view if it
     * is shown. savedPolicy is emptied first, so this runs once per fullscreen session.
     */
    public void clearImmersive() {
        if(!currentPackage.equals(savedPolicy) && !savedPolicy.equals("")){
            savedPolicy = "";
            if (RemapHelper.checkCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            }else{
                if(imageView != null && imageView.isShown()){
                    imageView.setSystemUiVisibility(0);
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called by onKeyEvent for volume keys; returning true consumes the event and false hands it
     * to the system. During a call or while ringing with prefCallDisable the key behaves normally.
     */
    public boolean onVolumeKeyEvent(KeyEvent event) {
        if (inCall || ringing) {
            if (prefs.getBoolean("prefCallDisable", false)) {
                return false;
            }
        }

        btnName = "VolUp";
        btnVolume = "prefActionVolumeUp";
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            btnName = "VolDown";
            btnVolume = "prefActionVolumeDown";
        }

        // The single-press default is the key's own volume action, so an unconfigured key keeps
        // changing volume through performAction.
        singlePressAction = prefs.getString("prefActSinglePress" + btnName, btnVolume);
        doublePressAction = prefs.getString("prefActDoublePress" + btnName, "prefActionDisable");
        longPressAction = prefs.getString("prefActLongPress" + btnName, "prefActionDisable");
        doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + btnName, "prefActionDisable");

        if(isLocked()){
            singlePressAction = prefs.getString("prefActSinglePressLock" + btnName, btnVolume);
            doublePressAction = prefs.getString("prefActDoublePressLock" + btnName, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock" + btnName, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + btnName, "prefActionDisable");
        }

        // Per-app settings replace the lock settings too, and btnName keeps the custom suffix for
        // the delayed Runnables.
        if(isVolumeCustom()) {

            btnName = btnName + "_custom" + "_" + keyPackage;

            singlePressAction = prefs.getString("prefActSinglePress" + btnName, btnVolume);
            doublePressAction = prefs.getString("prefActDoublePress" + btnName, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPress" + btnName, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + btnName, "prefActionDisable");

        }

        // A key whose remapping is off for the current lock state and app goes to the system
        // untouched.
        if(!isVolumeKeyEnabled(event.getKeyCode()))return false;

        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The CPU stays on for longPressTime + 150 ms so the long-press Runnable can fire with
            // the screen off.
            cpuWakeLock.acquire(longPressTime+150);
            eventTime = event.getEventTime();

            mainHandler.removeCallbacks(singlePressRunnable);
            // Example: downs at 0 and 300 ms with doublePressTime 350 and a double-long action set
            // arm doubleLongPressRunnable; otherwise longPressRunnable is armed only when a long
            // action is set.
            if (((eventTime - lastDownTime) < doublePressTime) && !doubleLongPressAction.equals("prefActionDisable")) {
                mainHandler.removeCallbacks(doubleLongPressRunnable);
                mainHandler.postDelayed(doubleLongPressRunnable, longPressTime);
            }else if(!longPressAction.equals("prefActionDisable")){
                mainHandler.removeCallbacks(longPressRunnable);
                mainHandler.postDelayed(longPressRunnable, longPressTime);
            }

            lastDownTime = eventTime;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            eventTime = event.getEventTime();

            mainHandler.removeCallbacks(longPressRunnable);
            mainHandler.removeCallbacks(doubleLongPressRunnable);

            mainHandler.removeCallbacks(volumeUpRepeat);
            mainHandler.removeCallbacks(volumeDownRepeat);

            // Peek undo for volume keys; unlike onBixbyKeyEvent, only isSecureAction actions get
            // Back here, and other actions get nothing.
            if ((eventTime-lastDownTime>=longPressTime+1000) && (longPressPending || doubleLongPressPending) && prefs.getBoolean("prefPeekActions", false)) {
                if(doubleLongPressPending) {
                    longPressAction = doubleLongPressAction;
                }
                if (longPressAction.equals("prefActionFlash")) {
                    setTorchMode(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    setFlashlight(true);
                } else if (longPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (longPressAction.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (longPressAction.equals("prefActionZello")) {
                    stopZelloPtt();
                } else if(isSecureAction(longPressAction)){
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressPending = false;
                doubleLongPressPending = false;
                return true;
            }

            longPressPending = false;
            doubleLongPressPending = false;

            // After a long hold the up event is passed to the system.
            if (eventTime - lastDownTime >= longPressTime)
                return false;

            // Example with 350: a release at 1000 ms schedules the single action for 1310 ms; a
            // down at 1200 cancels it, and a release at 1250 gives 250 < 350 and runs the double
            // action. With no double or double-long action configured, the single action runs at
            // once.
            if ((eventTime - lastUpTime) < doublePressTime && !doublePressAction.equals("prefActionDisable")) {

                String name = "prefActDoublePress" + btnName;
                if(isLocked()) {
                    name = "prefActDoublePressLock" + btnName;
                }

                delay = 0;
                if(isLocked() && isDelayedAction(doublePressAction)){
                    launchSecureAppDelayed(doublePressAction);
                }
                performAction(doublePressAction, name);
            }else if(doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")){
                String name = "prefActSinglePress" + btnName;
                if(isLocked()) {
                    name = "prefActSinglePressLock" + btnName;
                }

                delay = 0;
                if(isLocked() && isDelayedAction(singlePressAction)){
                    launchSecureAppDelayed(singlePressAction);
                }
                performAction(singlePressAction, name);
            } else {
                mainHandler.postDelayed(singlePressRunnable, doublePressTime-40);
            }

            lastUpTime = eventTime;
        }

        return true;
    }
    
    /**
     * Pen button handler fed by logcat "dispatchButtonData" lines, with the same timing rules as
     * onVolumeKeyEvent; every action defaults to disabled, and the posting Runnables drop the
     * return value.
     */
    public boolean onPenButton(int action){

        if (pocketCovered || !prefs.getBoolean("prefRemapPen", false)) {
            return false;
        }

        if (inCall && prefs.getBoolean("prefCallDisable", false)) {
            return false;
        }

        if (ringing && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
            return false;
        }


        btnName = "Pen";

        singlePressAction = prefs.getString("prefActSinglePress" + btnName, "prefActionDisable");
        doublePressAction = prefs.getString("prefActDoublePress" + btnName, "prefActionDisable");
        longPressAction = prefs.getString("prefActLongPress" + btnName, "prefActionDisable");
        doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + btnName, "prefActionDisable");

        if (isLocked()) {
            singlePressAction = prefs.getString("prefActSinglePressLock" + btnName, "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePressLock" + btnName, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock" + btnName, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + btnName, "prefActionDisable");
        }

        if (isSpenCustom()) {
            btnName = btnName + "_custom" + "_" + keyPackage;

            singlePressAction = prefs.getString("prefActSinglePress" + btnName, "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePress" + btnName, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPress" + btnName, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + btnName, "prefActionDisable");

        }

        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        if (action == KeyEvent.ACTION_DOWN) {
            cpuWakeLock.acquire(longPressTime+150);
            eventTime = SystemClock.elapsedRealtime();
            mainHandler.removeCallbacks(singlePressRunnable);
            if (((eventTime - lastDownTime) < doublePressTime) && !doubleLongPressAction.equals("prefActionDisable")) {
                mainHandler.removeCallbacks(doubleLongPressRunnable);
                mainHandler.postDelayed(doubleLongPressRunnable, longPressTime);
            }else if(!longPressAction.equals("prefActionDisable")){
                mainHandler.removeCallbacks(longPressRunnable);
                mainHandler.postDelayed(longPressRunnable, longPressTime);
            }

            lastDownTime = eventTime;
        }
        if (action == KeyEvent.ACTION_UP) {
            eventTime = SystemClock.elapsedRealtime();

            mainHandler.removeCallbacks(longPressRunnable);
            mainHandler.removeCallbacks(doubleLongPressRunnable);

            mainHandler.removeCallbacks(volumeUpRepeat);
            mainHandler.removeCallbacks(volumeDownRepeat);

            // System dialogs are closed on each release unless a long action ran.
            if(!longPressPending && !doubleLongPressPending)
                sendBroadcast(closeDialogsIntent);

            if ((eventTime - lastDownTime >= longPressTime + 1000) && (longPressPending || doubleLongPressPending) && prefs.getBoolean("prefPeekActions", false)) {

                if (doubleLongPressPending) {
                    longPressAction = doubleLongPressAction;
                }

                if (longPressAction.equals("prefActionFlash")) {
                    setTorchMode(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    setFlashlight(true);
                } else if (longPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (longPressAction.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (longPressAction.equals("prefActionZello")) {
                    stopZelloPtt();
                } else if (isSecureAction(longPressAction)) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressPending = false;
                doubleLongPressPending = false;
                return true;
            }

            longPressPending = false;
            doubleLongPressPending = false;

            if (eventTime - lastDownTime >= longPressTime)
                return false;

            if ((eventTime - lastUpTime) < doublePressTime && !doublePressAction.equals("prefActionDisable")) {

                String name = "prefActDoublePress" + btnName;
                if(isLocked()) {
                    name = "prefActDoublePressLock" + btnName;
                }

                delay = 0;
                if (isLocked() && isDelayedAction(doublePressAction)) {
                    launchSecureAppDelayed(doublePressAction);
                }
                performAction(doublePressAction, name);
            } else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                String name = "prefActSinglePress" + btnName;
                if(isLocked()) {
                    name = "prefActSinglePressLock" + btnName;
                }

                delay = 0;
                if (isLocked() && isDelayedAction(singlePressAction)) {
                    launchSecureAppDelayed(singlePressAction);
                }
                performAction(singlePressAction, name);
            } else {
                mainHandler.postDelayed(singlePressRunnable, doublePressTime - 40);
            }

            lastUpTime = eventTime;
        }

        return true;
    }

    /**
     * Pauses when the chosen session reports STATE_PLAYING and plays otherwise, including when it
     * reports no state.
     */
    public void togglePlayPause() {
        if (!RemapHelper.isNotificationObserverRunning(appContext)) {
            startIntentSafely(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            Toast.makeText(appContext, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> sessions = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverSide.class.getName()));
            MediaController controller = pickActiveController(sessions);

            if (controller != null) {
                MediaController.TransportControls controls = controller.getTransportControls();
                PlaybackState playbackState = controller.getPlaybackState();
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    controls.pause();
                } else {
                    controls.play();
                }
            }
        }
    }


    public void skipPreviousTrack() {
        if(!RemapHelper.isNotificationObserverRunning(appContext)){
            startIntentSafely(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            Toast.makeText(appContext,getString(R.string.pref_activate_permission),Toast.LENGTH_LONG).show();
        }else{
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            MediaController controller = pickActiveController(mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverSide.class.getName())));
            if (controller != null)
                controller.getTransportControls().skipToPrevious();
        }
    }

    /**
     * Two Recents actions 200 ms apart; the peek release calls it again.
     */
    public void openRecents() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }, 200);
    }

    public void registerSensor() {
        if(mProximitySensor != null)
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Toggle: with auto-rotate on (a missing value reads as on) it locks the rotation to
     * ROTATION_0 for "port", ROTATION_90 for "land" or the current one otherwise, stores it and
     * vibrates 60 ms; with auto-rotate off it turns auto-rotate back on, forgets the saved
     * rotation and vibrates 180 ms. Example: auto-rotate on and "land" write USER_ROTATION 1 and
     * ACCELEROMETER_ROTATION 0.
     */
    public void setRotation(String mode) {
        if (RemapHelper.checkCallingPermission(appContext, "android.permission.WRITE_SECURE_SETTINGS")){
            int currentRotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int rotation = currentRotation;
            // "auto" keeps the current rotation.
            if(mode.equals("port")){
                rotation = Surface.ROTATION_0;
            }else if(mode.equals("land")){
                rotation = Surface.ROTATION_90;
            }
            if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1){
                Settings.System.putInt(getContentResolver(),Settings.System.USER_ROTATION, rotation);
                Settings.System.putInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0);
                savedRotation = rotation;
                if(vibrator != null)
                    vibrator.vibrate(60);
            }else{
                Settings.System.putInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 1);
                savedRotation = -1;
                if(vibrator != null)
                    vibrator.vibrate(180);
            }

        }else{
            Toast.makeText(appContext, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the saved rotation back when it differs from the display's current one;
     * updateForegroundPackage calls it on a package change.
     */
    public void restoreRotation(){
        if (RemapHelper.checkCallingPermission(appContext, "android.permission.WRITE_SECURE_SETTINGS")){
            int currentRotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int rotation = currentRotation;
            if(savedRotation != -1 && savedRotation != currentRotation){
                rotation = savedRotation;
                Settings.System.putInt(getContentResolver(),Settings.System.USER_ROTATION, rotation);
                Settings.System.putInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0);
            }
        }else{
            Toast.makeText(appContext, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android P uses the global screenshot action; before P it starts WindowHelper, which
     * needs storage permission. In keyguard log mode with the key present, both paths wait 1 s
     * first.
     */
    public void takeScreenshot() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if(RemapHelper.isKeyguardLogMode(appContext) && RemapHelper.hasBixbyKey(appContext)){
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
                    }
                }, 1000);
            }else{
                performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            }
        }else{
            if(RemapHelper.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE")){
                if(RemapHelper.isKeyguardLogMode(appContext) && RemapHelper.hasBixbyKey(appContext)){
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent mStartActivity = new Intent(appContext, WindowHelper.class);
                            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startIntentSafely(mStartActivity);
                        }
                    }, 1000);
                }else{
                    Intent mStartActivity = new Intent(this, WindowHelper.class);
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startIntentSafely(mStartActivity);
                }
            }else{
                Toast.makeText(appContext, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Extras for the one-handed-mode service; MoveDown is added only for the reach variant.
     */
    public void putHandExtras(Intent intent, boolean isReachKey) {
        intent.putExtra("StartByHomeKey", true);
        intent.putExtra("HandType", false);
        if (isReachKey)
            intent.putExtra("MoveDown", true);
    }

    /**
     * On the launcher, swipes up at the horizontal centre from 85% of the long side by 250 dp over
     * 250 ms; elsewhere it goes home. Example: 1080x2220 at density 3 gives x 540 and a swipe from
     * 1887 to 1137.
     */
    public void openDrawer(){
        if(currentPackage.equals(homePackage)){
            int x = shortSide / 2;
            int startSwipeY = (int) (longSide * 0.85f);
            int endSwipeY = startSwipeY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            final Path notifyPath = new Path();
            notifyPath.moveTo(x,startSwipeY);
            notifyPath.lineTo(x,endSwipeY);
            GestureDescription.Builder notifyBuilder = new GestureDescription.Builder();
            notifyBuilder.addStroke(new GestureDescription.StrokeDescription(notifyPath, 0, 250));
            dispatchGestureLogged(notifyBuilder.build());
        }else{
            goHome();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Ignores null and own packages; a new package becomes keyPackage, the volume service
     * reapplies its config because key filtering depends on per-app flags, and a locked rotation
     * is restored.
     */
    public void updateForegroundPackage(String foregroundPackage){
        if(foregroundPackage == null) return;
        if(!foregroundPackage.equals(keyPackage) && !isOwnPackage(foregroundPackage)) {
            keyPackage = foregroundPackage;

            if(isVolumeService())
                applyServiceConfig();

            if(savedRotation != -1){
                restoreRotation();
            }
        }
    }

    /**
     * Rewrites the service info at run time, acting only when the matching remap preference is on.
     * getServiceInfo is null before connection, which is why onServiceConnected calls this again.
     */
    public void applyServiceConfig(){
        if(isVolumeService() && prefs.getBoolean("prefRemapVolume", false)) {
            AccessibilityServiceInfo asi = getServiceInfo();
            if (asi == null)
                return;
            asi.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            asi.notificationTimeout = 1;
            asi.packageNames = null;
            // Key events are filtered only while a volume remap applies in the current lock state
            // and app; without the flag onKeyEvent is not called.
            if (isVolumeUnlockEnabled()) {

                asi.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                asi.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                        | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else {

                asi.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                asi.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            }

            asi.packageNames = new String[]{"com.sec.android.app.camera", null};
            setServiceInfo(asi);
        }else if(isMainService() && prefs.getBoolean("prefRemapBixby", false)){
            AccessibilityServiceInfo asi = getServiceInfo();
            if (asi == null)
                return;

            asi.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            asi.notificationTimeout = 1;
            asi.packageNames = null;

            // With log access and either no usage access or no key, only window changes are
            // watched; otherwise prefCompatTest chooses windows-changed or window-state events,
            // which handleAccessibilityEvent handles in matching branches.
            if(RemapHelper.canReadLogs(this) && (!RemapHelper.hasRecentUsage(this) || !RemapHelper.hasBixbyKey(appContext))) {
                asi.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                asi.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            }else{
                if(prefs.getBoolean("prefCompatTest", true)){
                    asi.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                    asi.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                            | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
                }else{
                    asi.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                    asi.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                            | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
                }
            }

            if((RemapHelper.hasRecentUsage(this) && RemapHelper.hasBixbyKey(appContext)) || !RemapHelper.canReadLogs(this)) {
                if(isMainService())
                    asi.packageNames = new String[]{RemapHelper.bixbyPackage, RemapHelper.bixbyHomePackage, null};
            }else{
                asi.packageNames = new String[]{"kkkxxxddd",null};
            }

            setServiceInfo(asi);
        }
    }

    /**
     * Completes an own package coming to the front: for the overlay window it closes system
     * dialogs; when locked it starts AppNew; unlocked, it goes home in performance or jump-home
     * mode, and otherwise returns to the last app in hybrid mode.
     */
    public void handleHomeAction(boolean isLocked, boolean isOverlay){

        if(isOverlay){
            if(RemapHelper.isBixbyOverlayMode(appContext)){
                sendBroadcast(closeDialogsIntent);

            }else{
                sendBroadcast(closeDialogsIntent);

            }
        }else if(isLocked){
            Intent openHome = new Intent(this, AppNew.class);
            openHome.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if(isBixby2Installed())
                openHome.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startIntentSafely(openHome);
        }else{

            if(prefs.getBoolean("prefBlockModePerformance", false) || prefs.getBoolean("prefJumpHome", false)){
                goHome();
            }else if(prefs.getBoolean("prefBlockModeHybrid", false)){
                launchLastApp();
            }

        }
    }

    /**
     * Two mechanisms: with WRITE_SECURE_SETTINGS it flips the global policy_control between full
     * immersive for every app and none; otherwise it shows or hides the overlay view with
     * immersive flags. mode true stores currentPackage in savedPolicy so clearImmersive ends
     * fullscreen when another app comes forward.
     */
    public void toggleFullscreen(boolean mode){
        if (RemapHelper.checkCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            String policyControl = Settings.Global.getString(getContentResolver(), "policy_control");
            if (policyControl != null && policyControl.contains("immersive.full=*")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            }else {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                if(mode){
                    savedPolicy = currentPackage;
                }else{
                    savedPolicy = "";
                }
            }
        }else{
            if(imageView == null){
                createOverlay();
            }

            if (imageView.isShown()) {
                savedPolicy = "";
                imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                if(mode){
                    savedPolicy = currentPackage;
                }else{
                    savedPolicy = "";
                }
                imageView.setVisibility(View.VISIBLE);

                imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                if(imageView.isAttachedToWindow())
                    windowManager.updateViewLayout(imageView, overlayParams);
            }
        }
    }
    /**
     * Dispatches the gesture and logs whether it completed or was cancelled.
     */
    public void dispatchGestureLogged(GestureDescription notifyGesture){
        dispatchGesture(notifyGesture, new GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                Log.i("Key_event", "onCompleted "+notifyGesture.toString());
                super.onCompleted(gestureDescription);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                Log.i("Key_event", "onCancelled");
                super.onCancelled(gestureDescription);
            }
        }, null);
    }

    /**
     * Locked: sends the secure still-image camera intent to the named camera package; unlocked:
     * that package's launch intent, where a missing package fails at setFlags and shows the toast.
     */
    public void openCamera() {
        if (kgMgr.inKeyguardRestrictedInputMode()) {

            Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);

            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setPackage("com.sec.android.app.camera");
            try {
                startIntentSafely(i);
            } catch (Exception e) {
                Toast.makeText(appContext,"App not found!",Toast.LENGTH_SHORT).show();
            }

        } else {

            try {
                Intent camera = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
                if(!isMainService()){
                    camera.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    camera.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                startIntentSafely(camera);
            } catch (Exception e) {
                Toast.makeText(appContext,"App not found!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts AppSecure without history or animation; below Lollipop nothing happens.
     */
    public void launchSecureApp() {
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            Intent mStartActivity = new Intent(this, AppSecure.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startIntentSafely(mStartActivity);
        }
    }

    /**
     * A reading of 0 counts as covered and any other value as uncovered. With prefPocketDisable
     * off the cover clears itself after 3 s. An uncovered reading while the screen is off holds
     * the CPU 3 s in the main service.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] == 0) {
                pocketCovered = true;
                if(!prefs.getBoolean("prefPocketDisable",false)) {
                    mainHandler.removeCallbacks(clearPocketRunnable);
                    mainHandler.postDelayed(clearPocketRunnable, 3000);
                }
            } else {
                pocketCovered = false;
            }

            if(!pocketCovered && !screenOn && isMainService()) {
                cpuWakeLock.acquire(3000);
            }
        }
    }

    Runnable clearPocketRunnable = new Runnable(){
        @Override
        public void run() {
            pocketCovered = false;
        }
    };
    
    /**
     * Records which kind of service connected, synchronously through commit, then applies the
     * service info, which is available from this point.
     */
    @Override
    public void onServiceConnected() {
        if (logEnabled) {
            Log.i("Notif added","onServiceConnected");
        }

        if(!isVolumeService()) {
            prefsEditor.putBoolean("prefBlockModeHybrid", isMainService());
        }else{
            prefsEditor.putBoolean("prefBlockModeVolume", isVolumeService());
        }
        prefsEditor.commit();

        applyServiceConfig();

    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Reacts to settings changes: the volume flags and prefCompatTest reapply the service info,
     * prefRemapBixby turning on refreshes the log mode in the main service, prefPocketDisable
     * switches the sensor, and controlPermissionChanged retries the reader.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (!key.equals("prefRemapBixby") && key.equals("seekDoublePressTime")) {
            prefs.getInt("seekDoublePressTime", 350);
        }
        if (key.equals("prefRemapVolume") || key.equals("prefVolDownUnlockEnabled") ||
                key.equals("prefVolUpUnlockEnabled") ||
                key.equals("prefVolDownLockEnabled") ||
                key.equals("prefVolUpLockEnabled")) {
            applyServiceConfig();
        } else if (key.equals("prefBlockModePerformance") || key.equals("prefBlockModeComfort") || key.equals("prefRemapBixbyVVVV") || key.equals("prefBlockModeVolumeVVVV")) {
            if((!isMainService() || prefs.getBoolean("prefRemapBixby", false)) && isVolumeService()){
                prefs.getBoolean("prefBlockModeVolume", false);
            }
        } else if (key.equals("prefCompatTest")) {
            applyServiceConfig();
        } else if (key.equals("seekLongPressTime")) {
            prefs.getInt("seekLongPressTime", 750);
        } else if (isMainService() && key.equals("prefRemapBixby")) {
            if(prefs.getBoolean("prefRemapBixby", false)) {
                updateLogMode();
            }
        } else if (key.equals("prefPocketDisable")) {
            updateProximity();
        } else if(key.equals("controlPermissionChanged")){
            startLogcat();

        }

    }

    /**
     * Only volume keys are considered, and only with remapping on, the pocket uncovered and the
     * camera not in front; && short-circuits so onVolumeKeyEvent sees no other key.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {

        if(prefs.getBoolean("prefRemapVolume", false) && !pocketCovered && !cameraForeground)
            return ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) && onVolumeKeyEvent(event);

        return false;
    }

    /**
     * Drives the flash through the legacy Camera API, opening the camera on demand. Turning on
     * tries torch, then on, then auto, starts a preview on a new SurfaceTexture, arranges auto-off
     * after 300000 ms and holds the torch CPU lock 325 s so it outlasts that timer. Turning off
     * stops the preview and releases the camera, as does any exception.
     */
    public void setFlashlight(final boolean turnOff) {
        try {
            if (camera == null)
                camera = Camera.open();
            final Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                return;
            }
            // turnOff false while the flash is off turns it on, and every other case turns it off.
            if (!turnOff && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null) {
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                    else {
                        if (!supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            return;
                        }
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    final SurfaceTexture surfaceTexture = new SurfaceTexture(1);
                    camera.setPreviewTexture(surfaceTexture);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    mainHandler.removeCallbacks(flashlightOffRunnable);
                    mainHandler.postDelayed(flashlightOffRunnable, 300000L);

                    torchWakeLock.acquire(325000);
                    return;
                }
            }
            else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                camera.release();
                camera = null;
                mainHandler.removeCallbacks(flashlightOffRunnable);
                if(torchWakeLock.isHeld())
                    torchWakeLock.release();
                return;
            }
        }
        catch (Exception ex) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    Runnable flashlightOffRunnable = new Runnable() {
        @Override
        public void run() {
            setFlashlight(true);
        }
    };

    /**
     * Clearing both run flags ends the polling loop and the reader's restart cycle; then the
     * preference listener, the receiver, the sensor and the torch callback are removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        monitorRunning = false;

        logcatRunning = false;

        if(logcatThread!=null){
            try {
                logcatThread.interrupt();
            }catch (SecurityException e){
                e.printStackTrace();
            }
        }


        if(keyguardThread!=null){
            try {
                keyguardThread.interrupt();
            }catch (SecurityException e){
                e.printStackTrace();
            }
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(screenReceiver);
        unregisterSensor();
        if (cameraManager != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
        }

    }
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        handleAccessibilityEvent(event);
    }

    /**
     * Starts the one-handed-mode service only when the any_screen_enabled setting is 1; a refused
     * start and a disabled setting each show their own toast.
     */
    public void toggleOneHand(boolean isReachKey) {
        if(Settings.System.getInt(getContentResolver(), "any_screen_enabled", 0) == 1) {
            Intent onehandIntent = new Intent("com.samsung.action.EASYONEHAND_SERVICE")
                    .setComponent(new ComponentName("com.sec.android.easyonehand", "com.sec.android.easyonehand.EasyOneHandService"));
            putHandExtras(onehandIntent, isReachKey);
            try {
                startService(onehandIntent);
            }catch(Exception e){
                Toast.makeText(appContext,"Launching one handed mode is not allowed on this device unfortunately!",Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(appContext,getString(R.string.pref_tool_onehand_enable),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Volume service: tracks whether the camera package is in front, updates keyPackage and stops.
     * Main service: after the pocket, enable and call guards, window-state events are handled only
     * with prefCompatTest off and windows-changed events only with it on.
     */
    public void handleAccessibilityEvent(AccessibilityEvent event){
        if (isVolumeService()) {
            String foregroundPackage = getCurrentPackage();
            if (foregroundPackage != null && foregroundPackage.equals("com.sec.android.app.camera")) {
                cameraForeground = true;
            }else{
                cameraForeground = false;
            }
            updateForegroundPackage(foregroundPackage);
            return;
        }

        if (pocketCovered || !prefs.getBoolean("prefRemapBixby", false))
            return;

        if (inCall && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        if (ringing && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
            if(prefs.getBoolean("prefCompatTest", true)){
                return;
            }
            if (event.getPackageName() == null)
                return;
            keyPackage = event.getPackageName().toString();
            if (keyPackage == null) {
                keyPackage = "";
            }
            handlePackageChange(keyPackage);
        }else if(event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED){
            if(!prefs.getBoolean("prefCompatTest", true)){
                return;
            }
            // The window package is read only when the event carries none, so events with a
            // package stop at the null check below.
            String foregroundPackage = null;
            if(event.getPackageName() == null){
                foregroundPackage = getCurrentPackage();
                updateForegroundPackage(foregroundPackage);
            }
            if(foregroundPackage == null) return;

            // With log reading, presses arrive through logcat and the event mostly refreshes
            // state; only the ".overlay" window in overlay mode with alternative mode off goes on
            // to handlePackageChange. Without log reading every change goes there.
            if(RemapHelper.canReadLogs(this)) {
                updateForegroundApp();

                if(bixbyDisablePending && isOwnPackage(foregroundPackage)){
                    bixbyDisablePending = false;
                    // Bixby opened again, so it is not disabled
                    if(prefs.getBoolean("prefBixbyIsDisabled", false)){
                        prefsEditor.putBoolean("prefBixbyIsDisabled", false);
                        prefsEditor.apply();
                    }
                }

                eventPackage = foregroundPackage;

                if (RemapHelper.isAlternativeMode(this) || !RemapHelper.isBixbyOverlayMode(appContext) || !foregroundPackage.equals(RemapHelper.bixbyHomePackage + ".overlay")) {
                    return;
                }
            }

            handlePackageChange(foregroundPackage);
        }
    }

    /**
     * Uses the camera2 torch on each back camera with a flash. Turning on arranges
     * flashOffRunnable after 300000 ms and holds the torch lock 325 s; turning off cancels the
     * timer and releases the lock. An error on one camera is ignored and the loop moves on.
     */
    public void setTorchMode(boolean newMode){
        if(cameraManager == null){
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(torchCallback, null);
        }

        // Toggle the torch on back-facing cameras with a flash
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds != null) {
                for (String cameraId : cameraIds) {
                    final CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    if (cameraCharacteristics != null) {
                        final int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        final Boolean torch = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (torch && facing == CameraCharacteristics.LENS_FACING_BACK) {
                            try {
                                cameraManager.setTorchMode(cameraId, newMode);
                                if(newMode){
                                    mainHandler.removeCallbacks(flashOffRunnable);
                                    mainHandler.postDelayed(flashOffRunnable, 300000L);

                                    torchWakeLock.acquire(325000);
                                }else{
                                    mainHandler.removeCallbacks(flashOffRunnable);

                                    if(torchWakeLock.isHeld())
                                        torchWakeLock.release();
                                }
                            }
                            catch (CameraAccessException | IllegalArgumentException ex) {}
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    Runnable flashOffRunnable = new Runnable() {
        @Override
        public void run() {
            setTorchMode(false);
        }
    };

    /**
     * Any filter other than INTERRUPTION_FILTER_ALL is treated as on and is turned off with a 180
     * ms vibration. Otherwise prefDndMode picks the filter: "1" none, "2" alarms, any other value
     * priority, with a short double vibration; the default "3" gives priority.
     */
    public void toggleDoNotDisturb() {
        if (!notifManager.isNotificationPolicyAccessGranted()){
            showNotificationAccessToast();
            return;
        }

        if(notifManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL)
        {
            notifManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            if(vibrator != null)
                vibrator.vibrate(180);
        }
        else
        {
            int curDND;

            String dndSetting = prefs.getString("prefDndMode", "3");

            if (dndSetting.equals("1")) {
                curDND = NotificationManager.INTERRUPTION_FILTER_NONE;
            } else if (dndSetting.equals("2")) {
                curDND = NotificationManager.INTERRUPTION_FILTER_ALARMS;
            } else {
                dndSetting.equals("3");
                curDND = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
            }

            long[] dnd_pattern = {0, 70, 170, 70};
            if(vibrator != null)
                vibrator.vibrate(dnd_pattern, -1);
            notifManager.setInterruptionFilter(curDND);
        }
    }

    /**
     * Shows the access toast and opens the notification policy access settings.
     */
    public void showNotificationAccessToast() {
        Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
        Intent systemIntent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
        systemIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntentSafely(systemIntent);
    }

    /**
     * Opens this package's overlay permission page; failures are ignored.
     */
    public void requestOverlayPermission(){
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startIntentSafely(i);
        }catch (Exception e){
        }
    }

    /**
     * Reads prefix + "ActionApp_pkg"; an unset value asks for a selection, and a package without a
     * launch intent fails at setFlags and shows the not-found toast.
     */
    public void launchApp(String prefix) {
        String pkg = prefs.getString(prefix + "ActionApp_pkg", "");
        if (!pkg.equals("")) {
            try {
                Intent app = getPackageManager().getLaunchIntentForPackage(pkg);
                if(!isMainService()){
                    app.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    app.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                startIntentSafely(app);
            } catch (Exception e) {
                Toast.makeText(appContext,"App not found!",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(appContext,"Please select app in settings!",Toast.LENGTH_SHORT).show();
        }
    }

    // runs the action stored under prefName after the current delay
    public void performAction(final String action, final String prefName) {
        // A covered sensor drops the action before anything else; the wake lock is taken before
        // posting so the screen is on when the delayed action runs.
        if (pocketCovered) {
            return;
        }
        acquireWakeForAction(action);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Tested when the Runnable runs, after the delay: while ringing with
                // prefAcceptCall in the main service, the call is answered in place of any action,
                // even a disabled one.
                if (ringing && prefs.getBoolean("prefAcceptCall", false) && isMainService()) {
                    acceptCall();
                    return;
                }
                if (action.equals("prefActionDisable")) {
                    return;
                }
                if (action.equals("prefActionHome")) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                } else if (action.equals("prefActionBack")) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                } else if (action.equals("prefActionCam")) {
                    openCamera();
                } else if (action.equals("prefActionCameraShutter")) {
                    // Locked with a non-camera app in front opens the camera; otherwise a camera
                    // key event is sent through MyApp.sendKeyEvent.
                    if (isLocked() && !keyPackage.contains("android.app.camera") && !keyPackage.contains("com.android.camera")) {
                        openCamera();
                    } else {
                        MyApp.sendKeyEvent(appContext, KeyEvent.KEYCODE_CAMERA);
                    }
                } else if (action.equals("prefActionApp")) {
                    launchApp(prefName);
                } else if (action.equals("prefActionShortcut")) {
                    launchShortcut(prefName);
                } else if (action.equals("prefActionAssist")) {
                    if (isLocked()) {
                        // While locked the search waits for ACTION_USER_PRESENT for up to 10 s.
                        webSearchPending = true;
                        mainHandler.removeCallbacks(clearAssistPendingRunnable);
                        mainHandler.postDelayed(clearAssistPendingRunnable, 10000);
                    } else {
                        launchWebSearch();
                    }
                } else if (action.equals("prefActionAssistExtra")) {
                    launchVoiceAssist();
                } else if (action.equals("prefActionAssistLock")) {
                    launchVoiceCommand();
                } else if (action.equals("prefActionNow")) {
                    RemapHelper.launchGoogleSearch(appContext);
                } else if (action.equals("prefActionTask")) {
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                } else if (action.equals("prefActionPower")) {
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                } else if (action.equals("prefActionNotif")) {
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                } else if (action.equals("prefActionSet")) {
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                } else if (action.equals("prefActionSplit")) {
                    performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                } else if (action.equals("prefActionLast")) {
                    openRecents();
                } else if (action.equals("prefActionSilent")) {
                    toggleDoNotDisturb();
                } else if (action.equals("prefActionFlash")) {
                    toggleFlash();
                } else if (action.equals("prefActionFlashStrong")) {
                    // The legacy flashlight needs the camera permission; turnOff false makes
                    // setFlashlight toggle it.
                    if (RemapHelper.hasPermission(appContext, "android.permission.CAMERA")) {
                        setFlashlight(false);
                    } else {
                        Toast.makeText(appContext, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                    }
                } else if (action.equals("prefActionFullscreen")) {
                    toggleFullscreen(false);
                } else if (action.equals("prefActionFullscreenCurrent")) {
                    toggleFullscreen(true);
                } else if (action.equals("prefActionRinger")) {
                    toggleRingerMode();
                } else if (action.equals("prefActionRingerVibrate")) {
                    setRingerVibrate();
                } else if (action.equals("prefActionRingerSound")) {
                    setRingerSound();
                } else if (action.equals("prefActionDrawer")) {
                    openDrawer();
                } else if (action.equals("prefActionRotate")) {
                    setRotation("auto");
                } else if (action.equals("prefActionRotateLand")) {
                    setRotation("land");
                } else if (action.equals("prefActionRotatePort")) {
                    setRotation("port");
                } else if (action.equals("prefActionDialer")) {
                    dialNumber();
                } else if (action.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (action.equals("prefActionMusicNext")) {
                    skipNextTrack();
                } else if (action.equals("prefActionMusicPrev")) {
                    skipPreviousTrack();
                } else if (action.equals("prefActionScreen")) {
                    takeScreenshot();
                } else if (action.equals("prefActionTasker")) {
                    runTasker(prefName);
                } else if (action.equals("prefActionScreenRoot")) {
                    runRootKeyEvent();
                } else if (action.equals("prefActionHeadsup")) {
                    toggleHeadsUp();
                } else if (action.equals("prefActionRingerIOS")) {
                    toggleRingerVibrate();
                } else if (action.equals("prefActionVolumeUp")) {
                    adjustVolume(1, true);
                } else if (action.equals("prefActionVolumeDown")) {
                    adjustVolume(0, true);
                } else if (action.equals("prefActionOnehandDown")) {
                    toggleOneHand(true);
                } else if (action.equals("prefActionOnehand")) {
                    toggleOneHand(false);
                } else if (action.equals("prefActionMark")) {
                    broadcastMarkLastRead();
                } else if (action.equals("prefActionCancel")) {
                    broadcastClearAll();
                } else if (action.equals("prefActionCancelMark")) {
                    broadcastCancelAllMark();
                } else if (action.equals("prefActionScreenOnOff")) {
                    toggleScreen();
                } else if (action.equals("prefActionZello")) {
                    // zelloActive makes this one action alternate between start and stop.
                    if (zelloActive) {
                        stopZelloPtt();
                    } else {
                        startZelloPtt();
                    }
                }
            }
        }, delay);
    }

}
