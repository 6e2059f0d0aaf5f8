/*
 * Drives SideActionsHybrid with accessibility window events and checks, through its shadow's list
 * of global actions, which action a side-key window coming to the front triggers. Before each
 * test, stored preferences turn the remap on and map the double press to the notification action.
 * The service is then connected and one second of idle time passes before any event arrives, and
 * tearDown calls destroyAll after each test. The front helper sends each event and then idles, and
 * tests change preferences between events, expecting the service to honour the values present when
 * each event comes in.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The side key seen through Bixby's window coming to the front. */
@RunWith(RobolectricTestRunner.class)
public class SideKeyWindowTest {
    SideActionsHybrid service;

    @Before
    public void setUp() {
        // The commit comes before connect so the service starts with the remap on and the double
        // press mapped to notifications; every test below builds on this mapping.
        prefs().edit().putBoolean("prefRemapBixby", true).putString("prefActDoublePress", "prefActionNotif").commit();
        service = connect(SideActionsHybrid.class);
        // One second of idle time passes after connecting, so the first event in each test comes
        // after whatever the service schedules at startup.
        idle(1000);
    }

    @After
    public void tearDown() {
        destroyAll();
    }

    /**
     * A windows-changed event goes through windowChanged, which takes the package name, while any
     * other type carries the package on a hand-built event. The 200 ms pause afterwards is shorter
     * than the 330 ms gap in secondTriggerWithin330msIsIgnored, so two calls in a row still fall
     * inside that gap.
     */
    void front(String pkg, int type) {
        if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            windowChanged(service, pkg);
        } else {
            AccessibilityEvent event = new AccessibilityEvent(type);
            event.setPackageName(pkg);
            service.onAccessibilityEvent(event);
        }
        idle(200);
    }

    /**
     * Actions are listed in the order performed and accumulate over the whole test, so later
     * assertions index past earlier entries.
     */
    List<Integer> actions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void bixbyWindowRunsTheDoublePressAction() {
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        assertTrue(actions().contains(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
    }

    @Test
    public void compatTestPicksTheEventType() {
        // With prefCompatTest false, the windows-changed event yields nothing but the
        // window-state-changed event runs the action, so this key picks which of the two event
        // types counts.
        prefs().edit().putBoolean("prefCompatTest", false).commit();
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        assertTrue(actions().isEmpty());
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        assertTrue(actions().contains(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
    }

    @Test
    public void onlyBixbyWindowsCountAndOnlyWhileRemapIsOn() {
        // A package other than the assistant's gives no action; with prefRemapBixby off, even the
        // assistant's window gives none.
        front("com.example.app", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        assertTrue(actions().isEmpty());
        prefs().edit().putBoolean("prefRemapBixby", false).commit();
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        assertTrue(actions().isEmpty());
    }

    @Test
    public void lockedAndPerAppVariants() {
        // Three mappings: a locked double press to the power dialog, the per-app switch for
        // com.example.app, and that app's own double press to recents.
        prefs().edit().putString("prefActDoublePressLock", "prefActionPower")
                .putBoolean("bixbi_custom_com.example.app", true)
                .putString("prefActDoublePress_custom_com.example.app", "prefActionTask").commit();
        lock(true);
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        // While locked, the lock mapping replaces the global notification one, so the power dialog
        // is the only action recorded.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), actions());
        lock(false);
        idle(400);
        // Bringing com.example.app to the front first makes it the current app, so the following
        // trigger is expected to use its per-app mapping, recents.
        front("com.example.app", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        idle(400);
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        // after goHome's Back: with no last app known, Bixby is left for home
        assertEquals(AccessibilityService.GLOBAL_ACTION_RECENTS, (int) actions().get(2));
    }

    @Test
    public void secondTriggerWithin330msIsIgnored() {
        // One trigger records Back then notifications, and a second trigger 200 ms later adds
        // nothing, so the list holds just those two actions.
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), actions());
        // The extra 330 ms puts the third trigger 530 ms after the second, outside the ignored
        // gap, so it adds two more actions for four in all.
        idle(330);
        front("com.samsung.android.bixby.agent", AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        assertEquals(4, actions().size());
    }

    @Test
    public void overlayWindowRunsTheLongPressActionAndIsTheOnlyOneWithLogsInOverlayMode() {
        // The active window's root node belongs to the spage package and sits in a system-type
        // window, log reading is granted, bixby2Installed is set, and the long press maps to Back.
        grant("android.permission.READ_LOGS");
        prefs().edit().putBoolean("bixby2Installed", true).putString("prefActLongPress", "prefActionBack").commit();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.samsung.android.app.spage");
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_SYSTEM);
        shadowOf(root).setAccessibilityWindowInfo(window);
        shadowOf(service).setRootInActiveWindow(root);
        // The event carries no package, so only the root node identifies the window; without
        // prefBixbyOverlayMode it yields nothing, and with it the same event runs the long-press
        // action.
        service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        idle(400);
        assertTrue(actions().isEmpty());
        prefs().edit().putBoolean("prefBixbyOverlayMode", true).commit();
        service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        idle(400);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), actions());
    }
}
