package com.talvovex.sidekeybuttonremap.activitytest;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Asks for the keyguard to be dismissed, so that an app launched while locked shows once the user
 * unlocks, and closes.
 */
public class AppSecure extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            kgMgr.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    finish();
                }

                @Override
                public void onDismissCancelled() {
                    finish();
                }

                @Override
                public void onDismissError() {
                    finish();
                }
            });
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Below Android O the window flag dismisses the keyguard once this window shows.
        if (hasFocus) {
            finish();
        }
    }
}
