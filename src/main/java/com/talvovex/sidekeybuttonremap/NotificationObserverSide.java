/*
 * Runs as the notification listener and acts on a broadcast from the side-key service: it marks
 * the newest notification read, clears all notifications, or marks each one read and then clears
 * them. The receiver is registered in onCreate and unregistered in onDestroy, so commands only
 * arrive while the listener service exists. markRead only sends an action that the posting app has
 * tagged as mark-as-read, so notifications without such an action are left as they are.
 */
package com.talvovex.sidekeybuttonremap;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The notification listener. SideActionsHybrid reads media sessions through it and sends it the
 * broadcast "com.talvovex.sidekeybuttonremap" with the extra "Action": "markLastRead",
 * "clearAll" or "cancelAllMark".
 */
public class NotificationObserverSide extends NotificationListenerService {

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("Action");
            if ("markLastRead".equals(action)) {
                StatusBarNotification newest = null;
                for (StatusBarNotification sbn : getActiveNotifications()) {
                    // Strict greater-than keeps the first of two notifications with the same post
                    // time; with none active, newest stays null and nothing is sent.
                    if (newest == null || sbn.getPostTime() > newest.getPostTime()) {
                        newest = sbn;
                    }
                }
                if (newest != null) {
                    markRead(newest);
                }
            } else if ("clearAll".equals(action)) {
                cancelAllNotifications();
            } else if ("cancelAllMark".equals(action)) {
                // Marking comes before cancelAllNotifications because once they are cleared, the
                // notifications no longer appear in getActiveNotifications.
                for (StatusBarNotification sbn : getActiveNotifications()) {
                    markRead(sbn);
                }
                cancelAllNotifications();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(actionReceiver, new IntentFilter("com.talvovex.sidekeybuttonremap"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
    }

    /**
     * Sends the notification's mark-as-read action, where it has one.
     */
    void markRead(StatusBarNotification sbn) {
        Notification.Action[] actions = sbn.getNotification().actions;
        // getSemanticAction exists only from API 28, so older devices return here without sending
        // anything.
        if (actions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        for (Notification.Action action : actions) {
            if (action.getSemanticAction() == Notification.Action.SEMANTIC_ACTION_MARK_AS_READ) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // Only the first mark-as-read action is sent, even if the notification has
                // several.
                return;
            }
        }
    }
}
