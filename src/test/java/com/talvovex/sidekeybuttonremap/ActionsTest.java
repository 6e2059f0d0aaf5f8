/*
 * Tests each action name that SideActionsHybrid.performAction accepts by calling it directly with
 * the button key prefActSinglePressVolUp and checking what follows: global actions recorded by the
 * accessibility shadow, started activities and services, broadcasts, toasts, ringer and
 * interruption modes, and system settings. setUp connects a fresh service and resets the two
 * custom shadows, which record volume adjustments and accepted calls in static fields, and
 * tearDown destroys everything. Several tests first run an action without a needed permission, app
 * or setting to check its toast, then grant it and run the action again.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The actions of performAction, run as a key press reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActionsTest.Volume.class, ActionsTest.Telecom.class})
public class ActionsTest {
    /** The device's volume control and call answering, recorded. */
    @Implements(AudioManager.class)
    public static class Volume extends ShadowAudioManager {
        /**
         * Static so the record survives whichever AudioManager instance the service uses; setUp
         * clears it because it would otherwise carry over between tests.
         */
        static final List<Integer> adjusted = new ArrayList<>();

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            adjusted.add(direction);
        }
    }

    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * Counts calls to acceptRingingCall; it is static for the same reason as Volume.adjusted
         * and is reset to 0 in setUp.
         */
        static int accepted;

        @Implementation
        protected void acceptRingingCall() {
            accepted++;
        }
    }

    SideActionsHybrid service;

    @Before
    public void setUp() {
        Volume.adjusted.clear();
        Telecom.accepted = 0;
        service = connect(SideActionsHybrid.class);
        idle(1000);
    }

    @After
    public void tearDown() {
        destroyAll();
    }

    void run(String action) {
        // Zeroing the service's delay before every call is what lets each assertion follow its
        // action directly, and the idle after the call lets the action's queued work run.
        service.delay = 0;
        // The second argument is the button's preference key; per-button targets are read from
        // keys built on it, such as prefActSinglePressVolUpActionApp_pkg in the launch tests.
        service.performAction(action, "prefActSinglePressVolUp");
        idle(0);
    }

    List<Integer> actions() {
        // The list grows over the whole test, so assertions compare the full sequence of global
        // actions since setUp.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    static void installApp(String pkg, String cls) {
        installActivity(pkg, cls, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    /** A search app that takes the web search intent. */
    static void installSearch() {
        installActivity("com.example.search", "com.example.search.Search", "android.speech.action.WEB_SEARCH", Intent.CATEGORY_DEFAULT);
    }

    // Adds both the activity and an intent filter, so the package manager can resolve launches by
    // action and category, not only by component.
    static void installActivity(String pkg, String cls, String action, String category) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName component = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(component, filter);
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Throws if nothing was broadcast, so callers use it only after an action that should
        // broadcast.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void globalActions() {
        for (String action : new String[]{"prefActionDisable", "prefActionHome", "prefActionBack", "prefActionTask",
                "prefActionPower", "prefActionNotif", "prefActionSet", "prefActionSplit", "prefActionScreen"}) {
            // prefActionDisable adds no global action, so the eight other loop entries map
            // one-to-one to the first eight expected values.
            run(action);
        }
        run("prefActionLast");
        // The wait before comparing allows for prefActionLast, which is expected to produce two
        // Recents entries.
        idle(200);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_RECENTS), actions());
    }

    @Test
    public void launchesStartTheirScreens() throws Exception {
        installApp("com.sec.android.app.camera", "com.sec.android.app.camera.Camera");
        installApp("com.example.app", "com.example.app.Main");
        installSearch();
        prefs().edit().putString("prefActSinglePressVolUpActionApp_pkg", "com.example.app")
                .putString("prefActSinglePressVolUpActionShortcut_uri", new Intent("com.example.SHORTCUT").toUri(0)).commit();
        run("prefActionCam");
        // nextActivity removes one started activity per call, so each check looks only at the
        // launch of the action just run.
        assertEquals("com.sec.android.app.camera.Camera", nextActivity().getComponent().getClassName());
        run("prefActionApp");
        assertEquals("com.example.app.Main", nextActivity().getComponent().getClassName());
        run("prefActionShortcut");
        assertEquals("com.example.SHORTCUT", nextActivity().getAction());
        run("prefActionDialer");
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
        run("prefActionAssist");
        assertEquals("android.speech.action.WEB_SEARCH", nextActivity().getAction());
        run("prefActionNow");
        // The expected class is checked without installing a matching app.
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity", nextActivity().getComponent().getClassName());
        run("prefActionAssistExtra");
        // prefActionAssistExtra is expected as a broadcast, not as an activity start.
        assertEquals("android.intent.action.ASSIST", lastBroadcast().getAction());
        // From here the device counts as locked, so the assist and camera actions are expected to
        // use their lock-screen intents; prefActionCam now gives the secure still-image camera
        // instead of the installed camera app.
        lock(true);
        run("prefActionAssistLock");
        assertEquals("android.intent.action.VOICE_COMMAND", nextActivity().getAction());
        run("prefActionCam");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, nextActivity().getAction());
    }

    @Test
    public void launchesWithoutATargetSayWhy() {
        run("prefActionApp");
        // With no package stored under the key, the action only shows this toast.
        assertEquals("Please select app in settings!", lastToast());
        prefs().edit().putString("prefActSinglePressVolUpActionApp_pkg", "com.example.missing").commit();
        run("prefActionApp");
        assertEquals("App not found!", lastToast());
        // Neither failure should start an activity.
        assertNull(nextActivity());
    }

    @Test
    public void torchTogglesTheBackCamerasFlash() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", back);
        run("prefActionFlash");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The test reports the torch turning on through the service's own torch callback, as the
        // camera service would; the second press is then expected to switch it off.
        service.torchCallback.onTorchModeChanged("0", true);
        run("prefActionFlash");
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void legacyFlashNeedsTheCameraPermission() {
        run("prefActionFlashStrong");
        assertEquals("Please select action again and grant permission!", lastToast());
        grant("android.permission.CAMERA");
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The flash is set off directly and the camera released, so the first action press turns
        // it on and the second turns it back off.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.release();
        run("prefActionFlashStrong");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Camera.open().getParameters().getFlashMode());
        run("prefActionFlashStrong");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
    }

    @Test
    public void doNotDisturbNeedsPolicyAccess() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        run("prefActionSilent");
        assertEquals(app().getString(R.string.pref_accnoti), lastToast());
        // Without policy access, the action shows a toast and opens the access settings screen
        // instead of changing the filter.
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", nextActivity().getAction());
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        run("prefActionSilent");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        run("prefActionSilent");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        // With prefDndMode set to "1", switching on from the all state picks no interruptions
        // instead of priority only.
        prefs().edit().putString("prefDndMode", "1").commit();
        run("prefActionSilent");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void ringerModes() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Starting from normal, prefActionRinger steps through vibrate, silent and normal, so
        // three presses come back to the start.
        int[] expected = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : expected) {
            run("prefActionRinger");
            assertEquals(mode, audio.getRingerMode());
        }
        // prefActionRingerIOS swaps between vibrate and normal without the silent step; the last
        // two actions each set a mode outright.
        run("prefActionRingerIOS");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        run("prefActionRingerIOS");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        run("prefActionRingerVibrate");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        run("prefActionRingerSound");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void rotationHeadsUpAndFullscreenWriteTheSecureSettings() throws Exception {
        run("prefActionRotateLand");
        // Without WRITE_SECURE_SETTINGS the rotation action only shows a toast.
        assertEquals("Please grant permission over PC", lastToast());
        grant("android.permission.WRITE_SECURE_SETTINGS");
        run("prefActionRotateLand");
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.USER_ROTATION));
        // The landscape lock writes user rotation 1 and turns auto-rotation off; prefActionRotate
        // is expected to turn auto-rotation back on.
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        run("prefActionRotate");
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        run("prefActionHeadsup");
        assertEquals(1, Settings.Global.getInt(app().getContentResolver(), "heads_up_notifications_enabled"));
        assertEquals(app().getString(R.string.pref_heads_on), lastToast());
        run("prefActionHeadsup");
        assertEquals(0, Settings.Global.getInt(app().getContentResolver(), "heads_up_notifications_enabled"));
        run("prefActionFullscreen");
        // The two policy_control values alternate on each press: the first ends in * and the
        // second has nothing after the equals sign.
        assertEquals("immersive.full=*", Settings.Global.getString(app().getContentResolver(), "policy_control"));
        run("prefActionFullscreen");
        assertEquals("immersive.full=", Settings.Global.getString(app().getContentResolver(), "policy_control"));
    }

    @Test
    public void fullscreenWithoutSecureSettingsUsesTheOverlay() {
        // With overlays allowed and no secure settings permission, the current-app fullscreen
        // action shows the service's overlay view and then hides it.
        ShadowSettings.setCanDrawOverlays(true);
        run("prefActionFullscreenCurrent");
        assertEquals(View.VISIBLE, service.imageView.getVisibility());
        assertTrue(service.imageView.isAttachedToWindow());
        run("prefActionFullscreenCurrent");
        assertEquals(View.GONE, service.imageView.getVisibility());
    }

    @Test
    public void volumeUpAndDown() {
        run("prefActionVolumeUp");
        run("prefActionVolumeDown");
        // The Volume shadow records directions in call order: raise for up, then lower for down.
        assertEquals(List.of(AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER), Volume.adjusted);
    }

    @Test
    public void mediaKeysGoToTheActiveSession() {
        run("prefActionPlay");
        // Until the notification listener runs, play opens the listener settings and shows a toast
        // instead of sending a key.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextActivity().getAction());
        assertEquals(app().getString(R.string.pref_activate_permission), lastToast());
        running(NotificationObserverSide.class);
        final List<String> calls = new ArrayList<>();
        // The proxy implements the session interface by recording each called method name and
        // returning whatever nothing gives for that method's return type.
        ISessionController session = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return nothing(method);
                    }
                });
        MediaController controller = new MediaController(app(), new MediaSession.Token(0, session));
        shadowOf(app().getSystemService(MediaSessionManager.class)).addController(controller);
        // Calls made while the controller was built and registered are dropped, so only the four
        // presses are compared.
        calls.clear();
        run("prefActionPlay");
        // With no playback state, the first play press is expected to call play; once the state is
        // playing, the same action calls pause.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        run("prefActionPlay");
        run("prefActionMusicNext");
        run("prefActionMusicPrev");
        assertEquals(List.of("play", "pause", "next", "previous"), calls);
    }

    @Test
    public void notificationActionsAreSentToTheListener() {
        run("prefActionMark");
        assertEquals(app().getString(R.string.pref_notif_access), lastToast());
        running(NotificationObserverSide.class);
        // Each action maps by index to the Action extra that NotificationObserverSide's receiver
        // acts on.
        String[] expected = {"markLastRead", "clearAll", "cancelAllMark"};
        String[] actions = {"prefActionMark", "prefActionCancel", "prefActionCancelMark"};
        for (int i = 0; i < actions.length; i++) {
            run(actions[i]);
            assertEquals("com.talvovex.sidekeybuttonremap", lastBroadcast().getAction());
            assertEquals(expected[i], lastBroadcast().getStringExtra("Action"));
        }
    }

    @Test
    public void shutterAndRootScreenshotSendKeysAsRoot() throws Exception {
        // The file named by INPUT_EVENTS is deleted first, so after the two presses it is expected
        // to hold just their key events, in order.
        File events = new File(System.getenv("INPUT_EVENTS"));
        events.delete();
        run("prefActionCameraShutter");
        run("prefActionScreenRoot");
        assertEquals(List.of("keyevent 27", "keyevent 120"), Files.readAllLines(events.toPath()));
        installApp("com.sec.android.app.camera", "com.sec.android.app.camera.Camera");
        // While locked, the shutter action opens the secure camera rather than sending a key.
        lock(true);
        run("prefActionCameraShutter");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, nextActivity().getAction());
    }

    @Test
    public void screenshotBelowApi28StartsWindowHelper() {
        // SDK_INT is a static field, so the finally block sets it back whatever happens. Below 28,
        // the screenshot action needs storage permission and starts WindowHelper.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            run("prefActionScreen");
            assertEquals("Please select action again and grant permission!", lastToast());
            grant("android.permission.WRITE_EXTERNAL_STORAGE");
            run("prefActionScreen");
            assertEquals(WindowHelper.class.getName(), nextActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Neither run below API 28 may use the global screenshot action.
        assertTrue(actions().isEmpty());
    }

    @Test
    public void taskerRunsTheTaskOnceAccessIsAllowed() {
        prefs().edit().putString("prefActSinglePressVolUpTaskerTask", "Night").commit();
        run("prefActionTasker");
        // With Tasker absent, nothing is started.
        assertNull(nextActivity());
        installApp(TaskerIntent.TASKER_PACKAGE, TaskerIntent.TASKER_PACKAGE + ".Main");
        run("prefActionTasker");
        assertEquals(TaskerIntent.TASKER_PACKAGE, nextActivity().getPackage());
        // When Tasker is installed but the run-tasks permission is missing, Tasker is opened with
        // a toast; after the grant, the task named in prefActSinglePressVolUpTaskerTask is
        // broadcast.
        assertEquals(app().getString(R.string.pref_tasker_access), lastToast());
        grant(TaskerIntent.PERMISSION_RUN_TASKS);
        run("prefActionTasker");
        assertEquals(TaskerIntent.ACTION_TASK, lastBroadcast().getAction());
        assertEquals("Night", lastBroadcast().getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
    }

    @Test
    public void zelloPushToTalkToggles() {
        run("prefActionZello");
        assertEquals("com.zello.ptt.down", lastBroadcast().getAction());
        run("prefActionZello");
        // Alternate presses send the down broadcast and then the up broadcast.
        assertEquals("com.zello.ptt.up", lastBroadcast().getAction());
    }

    @Test
    public void oneHandedModeNeedsItsSetting() {
        run("prefActionOnehand");
        assertEquals(app().getString(R.string.pref_tool_onehand_enable), lastToast());
        // Without any_screen_enabled the action only shows a toast; once it is 1, the move-down
        // variant starts the one-hand service with MoveDown set to true.
        Settings.System.putInt(app().getContentResolver(), "any_screen_enabled", 1);
        run("prefActionOnehandDown");
        Intent onehand = shadowOf(app()).getNextStartedService();
        assertEquals("com.sec.android.easyonehand.EasyOneHandService", onehand.getComponent().getClassName());
        assertTrue(onehand.getBooleanExtra("MoveDown", false));
    }

    @Test
    public void ringingCallIsAnsweredInsteadOfTheAction() {
        prefs().edit().putBoolean("prefAcceptCall", true).commit();
        // The ringing broadcast sets the call state that the service checks when the next press
        // comes.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(0);
        run("prefActionHome");
        assertEquals("Please select action again and grant permission!", lastToast());
        grant("android.permission.ANSWER_PHONE_CALLS");
        run("prefActionHome");
        assertEquals(1, Telecom.accepted);
        // While the phone rings, the press answers the call and the Home action is not performed;
        // without ANSWER_PHONE_CALLS it only shows a toast.
        assertTrue(actions().isEmpty());
    }

    @Test
    public void lockedAppLaunchGoesThroughAppNewAndAppSecure() {
        installApp("com.example.app", "com.example.app.Main");
        prefs().edit().putBoolean("prefRemapBixby", true).putString("prefActDoublePressLock", "prefActionApp")
                .putString("prefActDoublePressLockActionApp_pkg", "com.example.app").commit();
        lock(true);
        // A Bixby window that appears while locked is expected to run the action stored under
        // prefActDoublePressLock, with its app read from that key plus ActionApp_pkg.
        windowChanged(service, "com.samsung.android.bixby.agent");
        idle(0);
        // the newest first
        assertEquals("com.talvovex.sidekeybuttonremap.activitytest.AppSecure", nextActivity().getComponent().getClassName());
        assertEquals("com.talvovex.sidekeybuttonremap.activitytest.AppNew", nextActivity().getComponent().getClassName());
        // Only the two helpers start at first; the target app follows after the later idle.
        assertNull(nextActivity());
        idle(1000);
        assertEquals("com.example.app.Main", nextActivity().getComponent().getClassName());
    }
}
