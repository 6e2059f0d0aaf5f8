/*
 * Drives the notification listener through the app's command broadcast, then checks when the
 * AppNew, AppSecure and WindowHelper activities finish. Each notification built here carries two
 * actions whose pending intents broadcast different intent actions. sent() can therefore read the
 * recorded broadcast history and tell which action the listener fired. ask() sends the command and
 * runs the main looper, so the listener has handled it before the assertions read its effects.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.talvovex.sidekeybuttonremap.activitytest.AppNew;
import com.talvovex.sidekeybuttonremap.activitytest.AppSecure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

/** The notification listener and the activities that the actions start. */
@RunWith(RobolectricTestRunner.class)
public class HelperScreensTest {

    Notification withMarkAction(String tag) {
        // Only the Mark as read action carries the semantic mark-as-read flag and the tag in its
        // intent action. For tag "new" that action is "mark.new", while the Reply action is always
        // plain "reply", so a test can see which notification was marked and that Reply never
        // fired.
        Notification.Action mark = new Notification.Action.Builder(null, "Mark as read",
                PendingIntent.getBroadcast(app(), 0, new Intent("mark." + tag), PendingIntent.FLAG_IMMUTABLE))
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).build();
        return new Notification.Builder(app(), "chat").addAction(new Notification.Action.Builder(null, "Reply",
                PendingIntent.getBroadcast(app(), 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE)).build())
                .addAction(mark).build();
    }

    List<String> sent() {
        // The broadcast history builds up over the whole test, so once an action has been sent a
        // contains check on it stays true for the rest of the test.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    void ask(String action) {
        app().sendBroadcast(new Intent("com.talvovex.sidekeybuttonremap").putExtra("Action", action));
        // idle(0) runs only work that is already due on the main looper and does not move the
        // clock.
        idle(0);
    }

    @Test
    public void notificationListenerMarksAndClears() {
        NotificationObserverSide listener = Robolectric.buildService(NotificationObserverSide.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(listener);
        // Post times 1000 and 2000 make "new" the latest of the two notifications.
        shadow.addActiveNotification(new StatusBarNotification("a", "a", 1, "old", 0, 0,
                withMarkAction("old"), Process.myUserHandle(), null, 1000));
        shadow.addActiveNotification(new StatusBarNotification("b", "b", 2, "new", 0, 0,
                withMarkAction("new"), Process.myUserHandle(), null, 2000));
        // markLastRead fires only the newest notification's mark action and leaves both
        // notifications active.
        ask("markLastRead");
        assertTrue(sent().contains("mark.new"));
        assertFalse(sent().contains("mark.old"));
        assertEquals(2, listener.getActiveNotifications().length);
        // cancelAllMark then fires the remaining mark action and removes every active
        // notification, without firing Reply.
        ask("cancelAllMark");
        assertTrue(sent().contains("mark.old"));
        assertFalse(sent().contains("reply"));
        assertEquals(0, listener.getActiveNotifications().length);
        shadow.addActiveNotification(new StatusBarNotification("c", "c", 3, "last", 0, 0,
                withMarkAction("last"), Process.myUserHandle(), null, 3000));
        // clearAll removes the notification without firing its mark action.
        ask("clearAll");
        assertEquals(0, listener.getActiveNotifications().length);
        assertFalse(sent().contains("mark.last"));
    }

    @Test
    public void appNewClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(AppNew.class).setup().get().isFinishing());
    }

    @Test
    public void appSecureClosesOnceTheKeyguardIsDismissed() {
        KeyguardManager keyguard = app().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        // Only create runs here, so the activity is checked straight after onCreate while the
        // keyguard is still locked.
        Activity secure = Robolectric.buildActivity(AppSecure.class).create().get();
        assertFalse(secure.isFinishing());
        // Unlocking through the shadow is enough to finish the activity, with no further lifecycle
        // call.
        shadowOf(keyguard).setKeyguardLocked(false);
        assertTrue(secure.isFinishing());
    }

    @Test
    public void windowHelperAsksForTheCaptureAndClosesWhenRefused() {
        WindowHelper helper = Robolectric.buildActivity(WindowHelper.class).setup().get();
        // Setup alone makes the helper start an activity for result; answering that request with
        // RESULT_CANCELED finishes the helper.
        Intent ask = shadowOf(helper).getNextStartedActivityForResult().intent;
        assertNotNull(ask);
        shadowOf(helper).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(helper.isFinishing());
    }
}
