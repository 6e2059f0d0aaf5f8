package com.talvovex.sidekeybuttonremap;

import android.app.Activity;

/**
 * Purchase and tip screen. Billing is not part of this app, so nothing can be bought here.
 */
public class SettingsOptions extends Activity {
}
