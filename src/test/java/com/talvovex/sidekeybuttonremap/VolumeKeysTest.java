/*
 * Feeds key events straight into SideActionsVol.onKeyEvent and checks the returned flag, true when
 * the key is consumed and false when it passes to the system, along with the global actions in the
 * service's shadow. setUp turns volume remapping on, enables the unlocked volume-up key with its
 * single press mapped to notifications, connects the service and idles one second. Every event is
 * preceded by 10 ms of idle time and stamped with the current uptime, so press gaps and long-press
 * thresholds follow the looper clock the tests advance.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** SideActionsVol: volume key presses from onKeyEvent. */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeysTest {
    static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    SideActionsVol vol;

    @Before
    public void setUp() {
        prefs().edit().putBoolean("prefRemapVolume", true).putBoolean("prefVolUpUnlockEnabled", true)
                .putString("prefActSinglePressVolUp", "prefActionNotif").commit();
        vol = connect(SideActionsVol.class);
        idle(1000);
    }

    @After
    public void tearDown() {
        destroyAll();
    }

    boolean key(int code, int action) {
        // The 10 ms step keeps events apart, so a press's down and up come 10 ms apart and two
        // presses in a row start 20 ms apart.
        idle(10);
        long now = SystemClock.uptimeMillis();
        return vol.onKeyEvent(new KeyEvent(now, now, action, code, 0));
    }

    boolean press(int code) {
        // The non-short-circuit & sends the up event even when the down is not consumed; the
        // result is true only if both were.
        return key(code, KeyEvent.ACTION_DOWN) & key(code, KeyEvent.ACTION_UP);
    }

    List<Integer> actions() {
        return shadowOf(vol).getGlobalActionsPerformed();
    }

    @Test
    public void singlePressRunsAtOnceWithoutDoubleActions() {
        // With no double press mapped, the single press runs without waiting, so idle(0) is enough
        // for it to appear.
        assertTrue(press(UP));
        idle(0);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), actions());
    }

    @Test
    public void doublePressAndTheSinglePressThatWaitsForIt() {
        prefs().edit().putString("prefActDoublePressVolUp", "prefActionTask").commit();
        // Two presses whose downs are 20 ms apart run the double-press action, recents, and never
        // the single one.
        press(UP);
        press(UP);
        idle(400);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS), actions());
        idle(1000);
        // Once a double press is mapped, a lone press waits for a second one: nothing new 300 ms
        // after release, and the notification action by 310 ms.
        press(UP);
        idle(300);
        assertEquals(1, actions().size());
        idle(10);
        assertEquals(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, (int) actions().get(1));
    }

    @Test
    public void longAndDoubleLongPress() {
        prefs().edit().putString("prefActLongPressVolUp", "prefActionPower")
                .putString("prefActDoubleLongPressVolUp", "prefActionBack").commit();
        key(UP, KeyEvent.ACTION_DOWN);
        // Holding the key 750 ms runs the long-press action while it is still down, and the
        // release that follows is not consumed.
        idle(750);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), actions());
        assertFalse(key(UP, KeyEvent.ACTION_UP));
        idle(1000);
        // A quick press followed by a held press counts as a double long press and runs Back.
        press(UP);
        key(UP, KeyEvent.ACTION_DOWN);
        idle(750);
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) actions().get(1));
    }

    @Test
    public void lockedKeysUseTheLockSettings() {
        lock(true);
        // While locked, with no lock mapping enabled, the key passes to the system; enabling
        // prefVolUpLockEnabled with its own single press makes it consumed and run Home.
        assertFalse(press(UP));
        prefs().edit().putBoolean("prefVolUpLockEnabled", true).putString("prefActSinglePressLockVolUp", "prefActionHome").commit();
        assertTrue(press(UP));
        idle(0);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), actions());
    }

    @Test
    public void perAppSettingsReplaceTheGlobalOnes() {
        prefs().edit().putBoolean("volume_custom_com.example.app", true)
                .putBoolean("prefVolDownUnlock_custom_com.example.appEnabled", true)
                .putString("prefActSinglePressVolDown_custom_com.example.app", "prefActionTask").commit();
        // Volume down has no global mapping, so it passes until com.example.app is in front. Then
        // the app's own settings fully replace the global ones: volume up, enabled only globally,
        // passes, and volume down runs recents.
        assertFalse(press(DOWN));
        windowChanged(vol, "com.example.app");
        assertFalse(press(UP));
        assertTrue(press(DOWN));
        idle(0);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS), actions());
    }

    @Test
    public void keysGoToTheSystemWhileTheCameraIsInFrontOrInACall() {
        // With the camera package in front, volume up passes to the system; so it does during an
        // off-hook call with prefCallDisable set, and the camera key is never consumed.
        windowChanged(vol, "com.sec.android.app.camera");
        assertFalse(press(UP));
        windowChanged(vol, "com.example.app");
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle(0);
        prefs().edit().putBoolean("prefCallDisable", true).commit();
        assertFalse(press(UP));
        assertFalse(press(KeyEvent.KEYCODE_CAMERA));
        assertTrue(actions().isEmpty());
    }

    @Test
    public void keyFilteringIsAskedForOnlyWhileAKeyIsEnabled() {
        // The filter-key flag is set while the volume-up key is enabled, clears once that setting
        // turns off, and stays clear after reconnecting with prefRemapVolume off even though the
        // key is enabled again.
        assertTrue((vol.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
        prefs().edit().putBoolean("prefVolUpUnlockEnabled", false).commit();
        assertEquals(0, vol.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
        destroyAll();
        prefs().edit().putBoolean("prefRemapVolume", false).putBoolean("prefVolUpUnlockEnabled", true).commit();
        vol = connect(SideActionsVol.class);
        idle(1000);
        assertEquals(0, vol.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
    }
}
