package com.talvovex.sidekeybuttonremap;

import android.inputmethodservice.InputMethodService;

/**
 * The input method that RemapHelper.enableInputMethod adds to the enabled list.
 */
public class SettingsButtonEvent extends InputMethodService {
}
