/*
 * Tests the conditions under which SideActionsHybrid skips or defers a button action, and the
 * state it tracks for them. setUp turns on Bixby remapping with Notifications as the double-press
 * action. Each test then adds its own preferences before it connects the service. Results are read
 * from the global actions the service performed, so a blocked press shows up as an empty or
 * unchanged list.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The guards and the state that SideActionsHybrid keeps: pocket, calls, screen, foreground app. */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {
    SideActionsHybrid service;

    @Before
    public void setUp() {
        prefs().edit().putBoolean("prefRemapBixby", true).putString("prefActDoublePress", "prefActionNotif").commit();
        idle(1000);
    }

    @After
    public void tearDown() {
        destroyAll();
    }

    /**
     * Every press in these tests is a Bixby window change followed by a 400 ms idle.
     */
    void bixbyOpens() {
        windowChanged(service, "com.samsung.android.bixby.agent");
        idle(400);
    }

    void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle(0);
    }

    void phone(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /** The Back of goHome, where Bixby opening leaves for home: no last app is known. */
    static final int HOME_BACK = AccessibilityService.GLOBAL_ACTION_BACK;

    List<Integer> actions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void coveredProximitySensorBlocksPressesUntilUncovered() {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        prefs().edit().putBoolean("prefPocketDisable", true).commit();
        service = connect(SideActionsHybrid.class);
        assertTrue(shadowOf(sensors).hasListener(service, proximity));
        // A proximity value of 0 reports the sensor as covered; with prefPocketDisable on, the
        // next opening performs nothing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
        bixbyOpens();
        assertTrue(actions().isEmpty());
        // A value of 5 uncovers the sensor, and the same opening then yields the Back and the
        // double-press action.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5}).build());
        bixbyOpens();
        assertEquals(List.of(HOME_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), actions());
    }

    @Test
    public void callGuardsFollowThePhoneState() {
        prefs().edit().putBoolean("prefCallDisable", true).commit();
        service = connect(SideActionsHybrid.class);
        // With prefCallDisable, both an off-hook call and a ringing call block the press.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        bixbyOpens();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        bixbyOpens();
        assertTrue(actions().isEmpty());
        // After the call goes idle and the call pref is off, presses work again; prefAcceptCall
        // alone does not block a press while the phone is idle.
        prefs().edit().putBoolean("prefAcceptCall", true).putBoolean("prefCallDisable", false).commit();
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        bixbyOpens();
        assertEquals(List.of(HOME_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), actions());
    }

    @Test
    public void screenOnOffTogglesByTheScreenState() {
        prefs().edit().putString("prefActDoublePress", "prefActionScreenOnOff").commit();
        service = connect(SideActionsHybrid.class);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With the screen off, the press is expected to give only HOME_BACK and to hold
        // screenWakeLock instead of locking.
        bixbyOpens();
        assertEquals(List.of(HOME_BACK), actions());
        assertTrue(service.screenWakeLock.isHeld());
        bixbyOpens();
        // The second press, with the screen now counted as on, locks the screen.
        assertEquals(List.of(HOME_BACK, HOME_BACK, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), actions());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(2000);
        bixbyOpens();
        // After an off broadcast, an on broadcast and a 2 s idle, one more opening adds two
        // actions, making five.
        assertEquals(5, actions().size());
    }

    @Test
    public void searchAskedForWhileLockedRunsAfterUnlock() {
        prefs().edit().putString("prefActDoublePressLock", "prefActionAssist").commit();
        ActionsTest.installSearch();
        service = connect(SideActionsHybrid.class);
        lock(true);
        bixbyOpens();
        // Drains the activities started while locked, so the next one checked is the one that runs
        // after unlock.
        while (nextActivity() != null) {
            // the locked launch helpers
        }
        lock(false);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // After USER_PRESENT the queued search runs, preceded only by a Home global action.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), actions());
        assertEquals("android.speech.action.WEB_SEARCH", nextActivity().getAction());
    }

    @Test
    public void foregroundAppFromUsageStatsIsTheLastApp() throws Exception {
        usageAccess();
        ActionsTest.installApp("com.example.app", "com.example.app.Main");
        for (final String activity : new String[]{"com.example.app.Main", "com.example.app.Gone"}) {
            // Each event is stamped one second in the past as a move to the foreground, so the
            // service reads this activity as the current one.
            shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.app")
                    .setClass(activity).setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
            if (service == null) {
                service = connect(SideActionsHybrid.class);
            }
            // The assertion fails unless currentActivity comes to equal the activity of the event
            // just added.
            assertTrue(waitFor(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return service.currentActivity.equals(activity);
                }
            }));
            // an activity that is gone opens the app's launch activity instead
            bixbyOpens();
            // Both rounds expect Main: the first because it is the recorded activity, the second
            // because Gone is not installed.
            assertEquals("com.example.app.Main", nextActivity().getComponent().getClassName());
        }
    }
}
