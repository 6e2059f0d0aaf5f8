/*
 * Calls RemapHelper's static methods from a bare Activity and checks what they show, write and
 * report. This covers the dialogs, the secure, global and system settings they write or read, the
 * custom app list kept in preferences, and the permission, package and running-service checks.
 * dialog() always reads the most recently shown AlertDialog, so each assertion applies to the
 * dialog just opened. tap() clicks a view in that dialog and returns the activity the click
 * started, or null when it started none. The settings writers are checked by reading
 * Settings.Secure back after each call, going from an unset value to an empty string to an
 * existing entry.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.settings.RemapEntry;
import app.settings.RemapHelper;

/** RemapHelper's dialogs, settings writers and checks, as the app's screens call them. */
@RunWith(RobolectricTestRunner.class)
public class RemapHelperTest {
    /**
     * Flattened package/class component names as the settings lists hold them; the assertions
     * compare whole strings, so these must match exactly what RemapHelper writes.
     */
    static final String HYBRID = "com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SideActionsHybrid";
    static final String VOL = "com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SideActionsVol";
    static final String IME = "com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SettingsButtonEvent";
    /**
     * A plain Activity is enough, passed as both of the first two arguments of the dialog helpers.
     */
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    AlertDialog dialog() {
        // This returns the newest dialog shown in the test, whether or not it is still showing,
        // which lets the tests assert that it was dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    Intent tap(int id) {
        dialog().findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap sees only what its own
        // click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    String secure(String name) {
        return Settings.Secure.getString(app().getContentResolver(), name);
    }

    /**
     * bixbyVersionThresholds calls this again and again with rising version codes for the same
     * package name.
     */
    void installBixby(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = RemapHelper.bixbyPackage;
        info.versionCode = versionCode;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void upgradeProAndCoffeeDialogsLeadToTheirScreens() {
        RemapHelper.showUpgradeDialog(activity, activity, "Upgrade now");
        assertEquals("Upgrade now", text(R.id.title));
        // The buy button opens SettingsButtonUnlock and also dismisses the dialog.
        assertEquals(SettingsButtonUnlock.class.getName(), tap(R.id.buy).getComponent().getClassName());
        assertFalse(dialog().isShowing());
        String promo = activity.getString(R.string.pref_promo_big);
        RemapHelper.showProDialog(activity, activity, "Pro", false);
        // When the last argument is false, the text is the pro string, a blank line, then the
        // promo. The buy intent then carries isDiscount set to false, since its default here is
        // true.
        assertEquals(activity.getString(R.string.pro) + "\n\n" + promo, text(R.id.text));
        Intent options = tap(R.id.buy);
        assertEquals(SettingsOptions.class.getName(), options.getComponent().getClassName());
        assertFalse(options.getBooleanExtra("isDiscount", true));
        RemapHelper.showProDialog(activity, activity, "Pro", true);
        // When the last argument is true, only the promo text is shown.
        assertEquals(promo, text(R.id.text));
        RemapHelper.showCoffeeDialog(activity, activity, "Coffee", "Thanks", false);
        // The coffee dialog puts its own message before the promo in the same way, with a blank
        // line between them.
        assertEquals("Thanks\n\n" + promo, text(R.id.text));
        assertEquals(SettingsOptions.class.getName(), tap(R.id.buy).getComponent().getClassName());
    }

    @Test
    public void promoAndRedirectDialogsOpenTheStorePages() {
        RemapHelper.showAlwaysOnDisplayPromo(activity, activity);
        // Each buy button opens the store details page for the package named in the expected data
        // string.
        assertEquals("market://details?id=com.talvovex.alwaysondisplay", tap(R.id.buy).getDataString());
        RemapHelper.showBxActionsDialog(activity, activity);
        assertEquals("market://details?id=com.talvovex.bxactions", tap(R.id.buy).getDataString());
    }

    @Test
    public void ratingIsSavedAndDecidesWhereTheButtonsLead() {
        // With false, the contribute button starts hidden and the text is pref_rating_sum.
        RemapHelper.showRatingDialog(activity, activity, false);
        assertEquals(activity.getString(R.string.pref_rating_sum), text(R.id.text));
        Button contribute = (Button) dialog().findViewById(R.id.sup);
        assertEquals(View.GONE, contribute.getVisibility());
        RatingBar rating = (RatingBar) dialog().findViewById(R.id.rating);
        // setRating goes through the bar's listener. The value is saved at once under
        // prefRatingVal, and a rating of 2 makes the contribute button visible.
        rating.setRating(2);
        assertEquals(2f, prefs().getFloat("prefRatingVal", 0), 0f);
        assertEquals(View.VISIBLE, contribute.getVisibility());
        // After a low rating, buy starts no activity; it shows the thanks toast and sets mRate205.
        assertNull(tap(R.id.buy));
        assertEquals(activity.getString(R.string.pref_thanks), lastToast());
        assertTrue(prefs().getBoolean("mRate205", false));
        // With true, the contribute button shows before any rating and opens SettingsTips.
        RemapHelper.showRatingDialog(activity, activity, true);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.sup).getVisibility());
        assertEquals(SettingsTips.class.getName(), tap(R.id.sup).getComponent().getClassName());
        // A rating of 5 hides the contribute button again.
        RemapHelper.showRatingDialog(activity, activity, true);
        ((RatingBar) dialog().findViewById(R.id.rating)).setRating(5);
        assertEquals(View.GONE, dialog().findViewById(R.id.sup).getVisibility());
        // Without a store app the web page opens.
        shadowOf(app()).checkActivities(true);
        // With checkActivities on, an intent that nothing handles fails to start. Buy then falls
        // back to this web page, which resolves only because the browser entry is registered for
        // this exact intent.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.sidekeybuttonremap"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getDataString(), tap(R.id.buy).getDataString());
    }

    @Test
    public void messageAndContinueDialogs() {
        RemapHelper.showMessageDialog(activity, "Note", "Hello");
        assertEquals("Hello", shadowOf(dialog()).getMessage().toString());
        // The positive button closes the message dialog once the looper has run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog().isShowing());
        // The continue dialog labels its positive button with tut_continue, starts the given
        // intent and closes.
        RemapHelper.showContinueDialog(activity, "Next", "Go on", new Intent(Settings.ACTION_SETTINGS));
        assertEquals(activity.getString(R.string.tut_continue), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog().isShowing());
        // With checkActivities on, the unresolvable intent cannot start, yet the dialog still
        // closes and no exception reaches the test.
        shadowOf(app()).checkActivities(true);
        RemapHelper.showContinueDialog(activity, "Next", "Go on", new Intent("com.example.NOWHERE"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog().isShowing());
        RemapHelper.showRemapFullToast(activity);
        assertEquals(activity.getString(R.string.pref_remap_full), lastToast());
    }

    @Test
    public void accessibilityServiceListIsColonSeparated() {
        // The two flags select the HYBRID and VOL entries. An empty string is treated like an
        // unset value and gets no leading colon, and turning on both joins them with ":".
        RemapHelper.setAccessibilityServices(app(), true, false);
        assertEquals(HYBRID, secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        RemapHelper.setAccessibilityServices(app(), true, false);
        assertEquals(HYBRID, secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        RemapHelper.setAccessibilityServices(app(), true, true);
        assertEquals(HYBRID + ":" + VOL, secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/b");
        // With both flags off, the existing entry "a/b" is kept; turning on only the second flag
        // appends VOL after a colon.
        RemapHelper.setAccessibilityServices(app(), false, false);
        assertEquals("a/b", secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        RemapHelper.setAccessibilityServices(app(), false, true);
        assertEquals("a/b:" + VOL, secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test
    public void inputMethodIsAddedOnce() {
        RemapHelper.enableInputMethod(app());
        // enableInputMethod leaves an unset list unset, adds IME only once even when called twice,
        // and over an empty string writes IME alone.
        assertNull(secure(Settings.Secure.ENABLED_INPUT_METHODS));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, "a/b");
        RemapHelper.enableInputMethod(app());
        RemapHelper.enableInputMethod(app());
        assertEquals("a/b:" + IME, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, "");
        RemapHelper.enableInputMethod(app());
        assertEquals(IME, secure(Settings.Secure.ENABLED_INPUT_METHODS));
    }

    @Test
    public void customAppListIsKeptJoinedByBars() {
        // With nothing stored, the list reads as the single entry "none". addCustomApp appends
        // with "|" and skips a package that is already there.
        assertEquals(List.of("none"), RemapHelper.getCustomApps(app()));
        RemapHelper.addCustomApp(app(), "a.b");
        RemapHelper.addCustomApp(app(), "a.b");
        assertEquals("none|a.b", prefs().getString(RemapHelper.customAppsKey, null));
        List<RemapEntry> entries = new ArrayList<>();
        for (String pkg : new String[]{"c.d", "e.f"}) {
            RemapEntry entry = new RemapEntry();
            entry.packageName = pkg;
            entries.add(entry);
        }
        // saveCustomApps replaces the whole list with the entries' package names. An empty list
        // stores an empty string, which reads back as one empty entry rather than "none".
        RemapHelper.saveCustomApps(app(), entries);
        assertEquals(List.of("c.d", "e.f"), RemapHelper.getCustomApps(app()));
        RemapHelper.saveCustomApps(app(), new ArrayList<RemapEntry>());
        assertEquals(List.of(""), RemapHelper.getCustomApps(app()));
    }

    @Test
    public void permissionAndPackageChecks() {
        // hasRemapPermissions needs both READ_LOGS and WRITE_SECURE_SETTINGS; one alone reads
        // false.
        assertFalse(RemapHelper.hasRemapPermissions(app()));
        grant("android.permission.READ_LOGS");
        assertFalse(RemapHelper.hasRemapPermissions(app()));
        grant("android.permission.WRITE_SECURE_SETTINGS");
        assertTrue(RemapHelper.hasRemapPermissions(app()));
        // canUseEasyRemap is true while RemapHelper.bixbyPackage is absent or disabled by the
        // user, and false once it is installed and enabled.
        assertTrue(RemapHelper.canUseEasyRemap(app()));
        installBixby(1);
        assertTrue(RemapHelper.isBixbyInstalled(app()));
        assertFalse(RemapHelper.canUseEasyRemap(app()));
        // A package disabled by the user counts as not installed.
        app().getPackageManager().setApplicationEnabledSetting(RemapHelper.bixbyPackage,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertFalse(RemapHelper.isBixbyInstalled(app()));
        assertTrue(RemapHelper.canUseEasyRemap(app()));
    }

    @Test
    public void bixbyVersionThresholds() {
        // Without the package neither check passes. Version code 199999999 is below the supported
        // range and 205199999 is inside it. isBixbyVersionNew turns true exactly between 205199999
        // and 205200000.
        assertFalse(RemapHelper.isBixbyVersionSupported(app()));
        installBixby(199999999);
        assertFalse(RemapHelper.isBixbyVersionSupported(app()));
        installBixby(205199999);
        assertTrue(RemapHelper.isBixbyVersionSupported(app()));
        assertFalse(RemapHelper.isBixbyVersionNew(app()));
        installBixby(205200000);
        assertTrue(RemapHelper.isBixbyVersionNew(app()));
    }

    @Test
    public void settingChecks() {
        // isLongPressDefault needs function_key_config_longpress_type set to "0"; both unset and
        // "1" read false.
        assertFalse(RemapHelper.isLongPressDefault(app()));
        Settings.Global.putString(app().getContentResolver(), "function_key_config_longpress_type", "1");
        assertFalse(RemapHelper.isLongPressDefault(app()));
        Settings.Global.putString(app().getContentResolver(), "function_key_config_longpress_type", "0");
        assertTrue(RemapHelper.isLongPressDefault(app()));
        // isDoublePressSingle is true with nothing configured.
        assertTrue(RemapHelper.isDoublePressSingle(app()));
        assertFalse(RemapHelper.isAdbEnabled(app()));
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(RemapHelper.isAdbEnabled(app()));
        // hasAnyScreenSetting turns true once any_screen_enabled exists, even with a value of 2,
        // while isAnyScreenEnabled still reads false for 2.
        assertFalse(RemapHelper.hasAnyScreenSetting(app()));
        Settings.System.putInt(app().getContentResolver(), "any_screen_enabled", 2);
        assertTrue(RemapHelper.hasAnyScreenSetting(app()));
        assertFalse(RemapHelper.isAnyScreenEnabled(app()));
    }

    @Test
    public void serviceChecksReadTheRunningServices() {
        // Each running() call replaces the whole list. After the second call the vol service and
        // the observer no longer count as running.
        running(SideActionsVol.class, NotificationObserverSide.class);
        assertFalse(RemapHelper.isHybridServiceRunning(app()));
        assertFalse(RemapHelper.isHybridServiceActive(app()));
        assertTrue(RemapHelper.isSideActionsVolRunning(app()));
        assertTrue(RemapHelper.isNotificationObserverRunning(app()));
        running(SideActionsHybrid.class);
        assertTrue(RemapHelper.isHybridServiceRunning(app()));
        assertFalse(RemapHelper.isNotificationObserverRunning(app()));
    }

    @Test
    public void scriptsStartTheLauncherActivity() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // find() takes only the first "am start -n" command in each script, and its component must
        // unflatten to the app's launcher activity.
        Pattern start = Pattern.compile("am start -n (\\S+)");
        for (String script : new String[]{RemapHelper.logaScript, RemapHelper.bixbyDisableScript,
                RemapHelper.bixbyEnableScript, RemapHelper.remappingStopScript}) {
            Matcher m = start.matcher(script);
            assertTrue(m.find());
            assertEquals(launcher.getComponent(), ComponentName.unflattenFromString(m.group(1)));
        }
    }
}
