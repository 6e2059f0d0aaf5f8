package com.talvovex.sidekeybuttonremap.activitytest;

import android.app.Activity;
import android.os.Bundle;

/**
 * Takes the front from Bixby while locked and closes at once.
 */
public class AppNew extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
