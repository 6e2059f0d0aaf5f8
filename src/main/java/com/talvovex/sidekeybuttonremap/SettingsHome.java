/*
 * A launcher entry that forwards straight to the Tutorial screen and finishes itself, so it never
 * stays in the back stack.
 */
package com.talvovex.sidekeybuttonremap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: it opens the Tutorial.
 */
public class SettingsHome extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Tutorial.class));
        finish();
    }
}
