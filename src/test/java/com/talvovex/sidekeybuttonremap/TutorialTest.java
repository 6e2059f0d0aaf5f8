/*
 * Exercises the Tutorial as the app reaches it: SettingsHome must finish at once and start it, and
 * the start helper builds the Tutorial from that intent and idles seven seconds for the intro.
 * Tests set the device state first through the Host helpers, then press Next with raw touch events
 * and click cards with performClick. Outcomes are read from the button text, card icons, alpha and
 * offsets, stored preferences, started intents, toasts and dialogs. tearDown cancels the
 * Tutorial's three timers so their polling cannot run into the next test.
 */
package com.talvovex.sidekeybuttonremap;

import static com.talvovex.sidekeybuttonremap.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import dialog.EulaDialog;

/** The Tutorial, opened as the app starts it: SettingsHome first. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * These are fields so that tearDown can reach the timers and closingTheTutorialStopsThePolling
     * can drive the lifecycle.
     */
    Tutorial tutorial;
    ActivityController<Tutorial> controller;

    @After
    public void tearDown() {
        // A test that fails before start assigns the Tutorial leaves this null, so the timers are
        // cancelled only when it exists.
        if (tutorial != null) {
            tutorial.usageAccessTimer.cancel();
            tutorial.accessibilityTimer.cancel();
            tutorial.functionKeyTimer.cancel();
        }
    }

    /** Starts the app and lets the intro run. */
    Tutorial start() {
        Activity home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        assertTrue(home.isFinishing());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), opened.getComponent().getClassName());
        // The Tutorial is built from the exact intent SettingsHome started, so any extras that
        // intent carries reach it.
        controller = Robolectric.buildActivity(Tutorial.class, opened).setup();
        tutorial = controller.get();
        // Next stays disabled during the intro; the 7000 ms idle that follows lets the intro end,
        // and introEnablesNextAndRecordsTheVersion checks that Next is then enabled.
        assertFalse(tutorial.nextButton.isEnabled());
        idle(7000);
        return tutorial;
    }

    void next() {
        // A down then an up touch at (0, 0) goes through the button's touch handling as a tap
        // does, rather than straight to its click listener.
        tutorial.nextButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tutorial.nextButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    void functionKeySet() {
        // With usage access and both services running, this global setting completes the
        // requirements in allGrantedNextRecordsTheChoicesAndCloses; Settings.Global stores the
        // value as a string.
        Settings.Global.putString(app().getContentResolver(), "function_key_config_longpress_type", "0");
    }

    int icon(int id) {
        // The shadow reports the resource id the drawable was created from, so it can be compared
        // with R.drawable.check or R.drawable.delete.
        return shadowOf(((ImageView) tutorial.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Where the view is drawn on the screen, moves included: top and bottom. */
    static int[] span(View view) {
        // getLocationOnScreen writes x then y and includes any translation, so at[1] is the drawn
        // top and adding the height gives the bottom.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[1], at[1] + view.getHeight()};
    }

    @Test
    public void introEnablesNextAndRecordsTheVersion() {
        start();
        assertTrue(tutorial.nextButton.isEnabled());
        assertEquals("Continue", tutorial.nextButton.getText().toString());
        assertTrue(prefs().getBoolean("log_1", false));
    }

    @Test
    public void eulaLineOpensTheEula() {
        start();
        assertEquals("By continuing you accept the license agreement", tutorial.eulaText.getText().toString());
        tutorial.eulaText.performClick();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula instanceof EulaDialog);
        assertEquals(app().getString(R.string.eula_text), shadowOf(eula).getMessage().toString());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the positive button's click posted, after which the dialog must no
        // longer be showing.
        idle(0);
        assertFalse(eula.isShowing());
    }

    @Test
    public void nextWithRequirementsMissingShowsTheCards() {
        start();
        next();
        // 4000 ms lets the move to the second step finish: the function-key card is fully opaque
        // and back at x offset 0, and Next reads Done.
        idle(4000);
        assertEquals("Done", tutorial.nextButton.getText().toString());
        assertEquals(1f, tutorial.functionKeyCard.getAlpha(), 0f);
        assertEquals(0f, tutorial.functionKeyCard.getTranslationX(), 0f);
        assertTrue(tutorial.nextButton.isEnabled());
        assertFalse(tutorial.isFinishing());
    }

    @Test
    @Config(qualifiers = "w320dp-h570dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothStepsStayClearOfTheButtonOnASmallScreen() {
        start();
        // On the small screen, the first step's text must end above the EULA line, and after Next
        // the extra card must end above the button.
        assertTrue(span(tutorial.findViewById(R.id.textView2))[1] <= span(tutorial.eulaText)[0]);
        next();
        idle(4000);
        assertTrue(span(tutorial.extraCard)[1] < span(tutorial.nextButton)[0]);
    }

    @Test
    public void cardsOpenTheirSettingsAndPollForTheGrant() {
        start();
        ShadowActivity shadow = shadowOf(tutorial);
        tutorial.usageAccessCard.performClick();
        // The settings intent is only checked after 450 ms, so the card's start of the settings
        // screen may be delayed.
        idle(450);
        ShadowActivity.IntentForResult usage = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        // Request codes 1400 and 1500 separate the usage-access result from the accessibility one.
        assertEquals(1400, usage.requestCode);
        // Granting usage access while the Tutorial waits brings it back within 200 ms by
        // restarting itself with single-top, clear-top and reorder-to-front, which reuses the
        // existing instance.
        usageAccess();
        idle(200);
        Intent back = shadow.getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        tutorial.accessibilityCard.performClick();
        idle(450);
        ShadowActivity.IntentForResult service = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, service.intent.getAction());
        assertEquals(1500, service.requestCode);
        tutorial.functionKeyCard.performClick();
        assertEquals("com.android.settings.Settings$FunctionKeySettingsActivity", shadow.getNextStartedActivity().getComponent().getClassName());
        tutorial.bixbyCard.performClick();
        assertEquals("com.samsung.android.bixby.agent", shadow.getNextStartedActivity().getComponent().getPackageName());
        // Once checkActivities(true) makes intents with no matching activity fail, the same card
        // shows a toast instead of opening the assistant.
        shadowOf(app()).checkActivities(true);
        tutorial.bixbyCard.performClick();
        assertEquals("Please long press the Power button / power button to start Bixbi", lastToast());
    }

    @Test
    public void closingTheTutorialStopsThePolling() {
        start();
        tutorial.functionKeyCard.performClick();
        assertNotNull(nextActivity());
        // After pause, stop and destroy, a full minute of looper time starts no activity, so
        // destroying the Tutorial ends the polling its function-key card began.
        controller.pause().stop().destroy();
        idle(60000);
        assertNull(nextActivity());
    }

    @Test
    public void resumeShowsWhatIsGranted() {
        // With usage access granted and SideActionsHybrid running before start, the first two
        // icons show check, while switch5, whose requirement is unmet, shows delete.
        usageAccess();
        running(SideActionsHybrid.class);
        start();
        assertEquals(R.drawable.check, icon(R.id.switch1));
        assertEquals(R.drawable.check, icon(R.id.switch2));
        assertEquals(R.drawable.delete, icon(R.id.switch5));
    }

    @Test
    public void allGrantedNextRecordsTheChoicesAndCloses() {
        usageAccess();
        functionKeySet();
        running(SideActionsHybrid.class, SideActionsVol.class);
        start();
        // With every requirement met, one Next on the first step finishes at once and stores true
        // for all four keys; the key is the assertion message so a failure names it.
        next();
        assertTrue(tutorial.isFinishing());
        for (String key : new String[]{"prefRemapBixby", "prefRemapVolume", "tut_4", "prefCompatTest"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
    }

    @Test
    public void aMissingRequirementShakesItsCard() {
        usageAccess();
        running(SideActionsHybrid.class);
        start();
        next();
        idle(4000);
        // The second Next, on the Done step with the function-key setting missing, shakes only
        // that card, keeps Next disabled for the 300 ms shake, and neither finishes nor stores
        // tut_4.
        next();
        // A shake is the card's 300 ms cycle on x.
        assertTrue(tutorial.functionKeyCard.animate().getInterpolator() instanceof CycleInterpolator);
        assertFalse(tutorial.usageAccessCard.animate().getInterpolator() instanceof CycleInterpolator);
        assertFalse(tutorial.accessibilityCard.animate().getInterpolator() instanceof CycleInterpolator);
        assertFalse(tutorial.nextButton.isEnabled());
        idle(300);
        assertTrue(tutorial.nextButton.isEnabled());
        assertFalse(tutorial.isFinishing());
        assertFalse(prefs().getBoolean("tut_4", false));
    }

    @Test
    public void bixbyKeyDeviceGetsTheRedirectDialog() {
        // On a bixbyKey device, Next opens the redirect dialog and the Tutorial stays on its first
        // step, with Next still reading Continue.
        bixbyKey();
        start();
        next();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.redirect_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Continue", tutorial.nextButton.getText().toString());
    }
}
