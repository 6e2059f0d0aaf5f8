/*
 * Connects SideActionsHybrid as an accessibility service, appends input and pen driver lines to
 * the log file its reader follows, and checks which global actions the shadow records. setUp
 * grants READ_LOGS, stores the remap and action preferences, empties the log and moves the clock a
 * second before start() connects the service and waits for its reader. key() writes one line and
 * blocks until the service's press, release or event time changes, which keeps the main-looper
 * clock in step with the reader thread. tearDown destroys every service connected during the test.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The side key and the pen button read from the device log through the logcat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SideKeyLogTest {
    /**
     * The DOWN and UP lines differ only in action=0 and action=1, which the tests use as press and
     * release.
     */
    static final String DOWN = "I/InputReader( 1000): notifyKey(116) action=0 flags=0x8";
    static final String UP = "I/InputReader( 1000): notifyKey(116) action=1 flags=0x8";
    SideActionsHybrid service;

    @Before
    public void setUp() {
        grant("android.permission.READ_LOGS");
        // Double press maps to notifications, long press to recents and double long press to the
        // power dialog.
        prefs().edit().putBoolean("prefRemapBixby", true)
                .putString("prefActDoublePress", "prefActionNotif")
                .putString("prefActLongPress", "prefActionTask")
                .putString("prefActDoubleLongPress", "prefActionPower").commit();
        clearLog();
        idle(1000);
    }

    @After
    public void tearDown() {
        destroyAll();
    }

    void start() throws Exception {
        service = connect(SideActionsHybrid.class);
        readerStarted();
    }

    List<Integer> actions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    /** Writes a line 10 ms on and waits until the service has taken the press or release. */
    void key(String line) throws Exception {
        // Moving the clock 10 ms before writing gives consecutive lines different times.
        idle(10);
        // A change in any of the three fields shows that the service has taken the line, whether
        // it was a press or a release.
        final long down = service.lastDownTime;
        final long up = service.lastUpTime;
        final long event = service.eventTime;
        log(line);
        assertTrue(waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return service.eventTime != event || service.lastDownTime != down || service.lastUpTime != up;
            }
        }));
    }

    void doublePress() throws Exception {
        key(DOWN);
        key(UP);
        key(DOWN);
        key(UP);
    }

    @Test
    public void doublePressRunsTheDoublePressAction() throws Exception {
        start();
        doublePress();
        assertTrue(waitForAction(service, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
    }

    @Test
    public void anEndedReaderStartsAgainASecondLater() throws Exception {
        start();
        assertTrue(waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return service.logcatProcess != null;
            }
        }));
        // After the process is destroyed, the same thread stays in place until the clock moves a
        // second; only then does a new reader start.
        Thread first = service.logcatThread;
        service.logcatProcess.destroy();
        first.join(5000);
        assertSame(first, service.logcatThread);
        clearLog();
        idle(1000);
        readerStarted();
        assertNotSame(first, service.logcatThread);
        doublePress();
        assertTrue(waitForAction(service, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
    }

    @Test
    public void longPressAndDoubleLongPress() throws Exception {
        start();
        key(DOWN);
        // Holding for 750 ms on the clock runs the long press action, recents, before the key is
        // released.
        idle(750);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS), actions());
        key(UP);
        idle(1000);
        key(DOWN);
        key(UP);
        key(DOWN);
        // A hold on the second press after a tap runs the double long press action, the power
        // dialog, as the second recorded action.
        idle(750);
        assertEquals(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG, (int) actions().get(1));
    }

    @Test
    public void peekReleaseUndoesTheLongPressAction() throws Exception {
        // With prefPeekActions, a 1000 ms hold leaves only recents, while a 1750 ms hold adds back
        // on release.
        prefs().edit().putBoolean("prefPeekActions", true).commit();
        start();
        key(DOWN);
        idle(1000);
        key(UP);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS), actions());
        idle(1000);
        key(DOWN);
        idle(1750);
        key(UP);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_BACK), actions());
    }

    @Test
    public void loneTapMarksBixbyDisabledUntilBixbyOpens() throws Exception {
        start();
        key(DOWN);
        key(UP);
        // A lone tap with no second press within 750 ms sets prefBixbyIsDisabled and runs no
        // action. When the agent window comes to the front after a tap, the flag clears.
        idle(750);
        assertTrue(prefs().getBoolean("prefBixbyIsDisabled", false));
        idle(1000);
        key(DOWN);
        key(UP);
        windowChanged(service, "com.samsung.android.bixby.agent");
        idle(750);
        assertFalse(prefs().getBoolean("prefBixbyIsDisabled", false));
        assertTrue(actions().isEmpty());
    }

    @Test
    public void keyguardLogModeTakesPressesOnlyOnTheLockScreen() throws Exception {
        bixbyKey();
        usageAccess();
        prefs().edit().putString("prefActDoublePressLock", "prefActionBack").commit();
        start();
        // With the key declared and usage access granted, connecting turns on prefKeyguardLogMode,
        // and a double press written while unlocked runs nothing.
        assertTrue(prefs().getBoolean("prefKeyguardLogMode", false));
        log(DOWN, UP, DOWN, UP);
        // The real sleep lets the reader thread take the lines before the clock moves.
        Thread.sleep(500);
        idle(400);
        assertTrue(actions().isEmpty());
        lock(true);
        doublePress();
        assertTrue(waitForAction(service, AccessibilityService.GLOBAL_ACTION_BACK));
    }

    @Test
    public void penButtonRunsItsSinglePressAction() throws Exception {
        prefs().edit().putBoolean("prefRemapPen", true).putString("prefActSinglePressPen", "prefActionNotif").commit();
        start();
        // A pen Down(1) then Up(1) runs the pen single press action, notifications.
        log("D/[AirCmd]_BleSpenDavinciDriver( 2000): dispatchButtonData Down(1)",
                "D/[AirCmd]_BleSpenDavinciDriver( 2000): dispatchButtonData Up(1)");
        assertTrue(waitForAction(service, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
    }
}
