package com.talvovex.sidekeybuttonremap;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

public class MyApp extends Application {

    /**
     * Sends the key as root, the way SideActionsHybrid.runRootKeyEvent does. A missing su shows
     * the no-root toast.
     */
    public static void sendKeyEvent(Context context, int keyCode) {
        try {
            Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent " + keyCode});
            su.waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(context, context.getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }
}
