/*
 * Runs a full-screen onboarding screen: it plays an intro animation, then guides the user through
 * the settings that the RemapHelper checks test before remapping is turned on. onCreate places
 * every card and welcome element in a hidden start pose, and the intro animation chain enables the
 * next button when it ends. The touch listener on that button drives the steps. The first tap
 * slides the welcome block out and the cards in; later taps shake the cards whose checks still
 * fail; once every check passes, it stores flags and finishes. Each card opens a system screen and
 * starts a CountDownTimer; its success or timeout calls restartActivity, so onResume refreshes the
 * check images.
 */
package com.talvovex.sidekeybuttonremap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.RemapHelper;
import dialog.EulaDialog;

public class Tutorial extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read in onCreate; the single editor below is reused for every write, with apply for the
     * version flag and commit for the completion flags.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set in onCreate and again in onResume. The timers, click listeners and Toasts read it, so
     * none of them may run before onCreate; it is null while the field initializers run.
     */
    Context context;

    /**
     * Starts null and is looked up in onCreate; startIntroAnimation tests it and subtitleText
     * before starting the chain.
     */
    ImageView logoImage = null;
    TextView titleText = null;
    TextView subtitleText = null;
    TextView eulaText = null;
    RelativeLayout welcomeLayout;
    Button nextButton;

    /**
     * Starts moved up by half of offset and slides down to -5dp on the first button tap.
     */
    TextView hintText;

    /**
     * All five cards are pushed off to the right in onCreate and slide back in with staggered
     * delays on the first button tap.
     */
    CardView usageAccessCard;
    CardView accessibilityCard;
    CardView bixbyCard;
    CardView extraCard;
    CardView functionKeyCard;

    /**
     * Smaller of the display's two dimensions, in pixels, so the value is the same in portrait and
     * landscape.
     */
    int screenWidth;
    /**
     * The 100 is only an initial value; onCreate replaces it with 250dp in pixels, e.g. 750 px at
     * density 3, before any animation reads it.
     */
    int offset = 100;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread and may touch views.
     */
    final Handler handler = new Handler();

    /**
     * True until the first tap on the next button that does not complete the tutorial; it selects
     * the slide-in step over the shake step and the button text.
     */
    boolean firstStep = true;

    /**
     * Polls every 200 ms for up to 60 000 ms, which is at most 300 checks of hasRecentUsage, while
     * the usage access settings screen is open.
     */
    CountDownTimer usageAccessTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (RemapHelper.hasRecentUsage(context)) {
                restartActivity();

                // Cancel stops later ticks and also suppresses onFinish, so a success restarts the
                // tutorial only once.
                this.cancel();
            }
        }

        @Override
        public void onFinish() {
            // Reached after 60 s without success; it still brings the tutorial back, where
            // onResume shows the unchanged state.
            restartActivity();
        }
    };

    /**
     * Same polling for the function key settings. Those are opened with startActivity, not for a
     * result, so this timer stops only on success, after 60 s or when the tutorial is closed.
     */
    CountDownTimer functionKeyTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Same pair of checks that updateSwitchImages uses for functionKeySwitch, so a success
            // here turns that image into a check mark.
            if (RemapHelper.isLongPressDefault(context) &&
                    RemapHelper.isDoublePressSingle(context)) {
                restartActivity();

                this.cancel();
            }
        }

        @Override
        public void onFinish() {
            restartActivity();
        }
    };

    /**
     * Polls while the accessibility screen is open. It stops early when either service check
     * passes, when onActivityResult sees request 1500, or when the tutorial is destroyed.
     */
    CountDownTimer accessibilityTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Either service counts as success, matching the completion test in the button
            // listener.
            if (RemapHelper.isHybridServiceRunning(context) ||
                    RemapHelper.isSideActionsVolRunning(context)) {
                restartActivity();

                this.cancel();
            }
        }

        @Override
        public void onFinish() {
            restartActivity();
        }
    };

    /**
     * Show R.drawable.check or R.drawable.delete for each check; updateSwitchImages sets them and
     * onResume calls it.
     */
    ImageView usageAccessSwitch;
    ImageView accessibilitySwitch;
    ImageView functionKeySwitch;

    /**
     * Looks up this app's own package. If the lookup fails, it logs the exception and returns
     * null.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;

        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * Starts this activity with SINGLE_TOP, CLEAR_TOP and REORDER_TO_FRONT so the tutorial comes
     * back in front of the settings screen the user left open; onResume then reruns and refreshes
     * the images.
     */
    public void restartActivity() {
        Intent i = new Intent(context, Tutorial.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Opens the EULA dialog over this activity; eulaText's click listener calls it once the intro
     * has made the text visible.
     */
    public void showEula() {
        EulaDialog eula;
        eula = new EulaDialog(this);
        eula.show();
    }

    /**
     * Converts 14dp to pixels and truncates; at density 2.625 that is 36.75, so the radius is 36
     * px.
     */
    public GradientDrawable createRoundedBackground(int color) {
        final int radius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14f,
                getResources().getDisplayMetrics());

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Eight values, an x and a y radius for each of the four corners, so every corner gets the
        // same circular rounding.
        background.setCornerRadii(new float[]{
                radius, radius, radius, radius,
                radius, radius, radius, radius});
        background.setColor(color);

        return background;
    }

    /**
     * 0 draws the pressed shade colMain_1 (sent on ACTION_DOWN); any other value draws colMain
     * (sent on ACTION_UP and in onResume).
     */
    public void updateButtonBackground(int mod) {
        if (mod == 0) {
            nextButton.setBackground(createRoundedBackground(getColor(R.color.colMain_1)));
        } else {
            nextButton.setBackground(createRoundedBackground(getColor(R.color.colMain)));
        }
    }

    /**
     * Reads firstStep. Because the touch listener flips it before calling this, the first
     * completed tap already switches the label to the done text.
     */
    public void updateButtonText() {
        if (firstStep) {
            nextButton.setText(R.string.tut_continue);
        } else {
            nextButton.setText(R.string.pref_tut_done);
        }
    }

    /**
     * Plays logo fade (250 ms), bounce (2050 ms), 300 ms wait plus scale (350 ms), subtitle 300 ms
     * wait plus slide (650 ms), 150 ms wait plus scale (450 ms). It then reveals the EULA text, so
     * the button is enabled about 5750 ms after the chain starts.
     */
    public void startIntroAnimation() {
        if (logoImage != null && subtitleText != null) {
            logoImage.animate()
                    .alpha(1)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the logo from its start at -offset to offset/6, e.g. 125 px
                            // when offset is 750 px, and BounceInterpolator makes it settle there
                            // with bounces.
                            logoImage.animate()
                                    .translationY(offset / 6)
                                    .setDuration(2050)
                                    .setInterpolator(new BounceInterpolator())
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A start delay set on a view's animator stays for
                                            // that view's later animations, which is why the
                                            // button listener later resets delays to 0 before
                                            // animating again.
                                            logoImage.animate()
                                                    .setStartDelay(300)
                                                    .translationY(0)
                                                    .scaleX(1.1f)
                                                    .scaleY(1.1f)
                                                    .setDuration(350)
                                                    .setInterpolator(new OvershootInterpolator())
                                                    .withEndAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            subtitleText
                                                                    .animate()
                                                                    .setStartDelay(300)
                                                                    .alpha(1)
                                                                    .translationX(0)
                                                                    .setDuration(650)
                                                                    .setInterpolator(new OvershootInterpolator())
                                                                    .withEndAction(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            subtitleText.animate()
                                                                                    .setStartDelay(150)
                                                                                    .scaleX(1)
                                                                                    .scaleY(1)
                                                                                    .setDuration(450)
                                                                                    .setInterpolator(new OvershootInterpolator())
                                                                                    .withEndAction(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            // The text was INVISIBLE as well as transparent, so
                                                                                            // it could not be tapped before this point; it is
                                                                                            // made visible first so the fade below can show it.
                                                                                            eulaText.setVisibility(View.VISIBLE);


                                                                                            // This fade ends at 600 + 450 = 1050 ms, before the
                                                                                            // EULA fade ends at 900 + 350 = 1250 ms, so enabling
                                                                                            // the button is tied to the EULA fade's end.
                                                                                            nextButton.animate()
                                                                                                    .setStartDelay(600)
                                                                                                    .alpha(1)
                                                                                                    .setDuration(450)
                                                                                                    .setInterpolator(new DecelerateInterpolator());
                                                                                            eulaText.animate()
                                                                                                    .setStartDelay(900)
                                                                                                    .alpha(1)
                                                                                                    .setDuration(350)
                                                                                                    .setInterpolator(new DecelerateInterpolator())
                                                                                                    .withEndAction(new Runnable() {
                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                            // Only after this can the touch listener's ACTION_UP
                                                                                                            // branch be reached by a tap, since the button is
                                                                                                            // disabled from onCreate until here.
                                                                                                            nextButton.setEnabled(true);
                                                                                                        }
                                                                                                    });
                                                                                        }
                                                                                    });
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * First tries the standard usage access action for result 1400, so returning from it cancels
     * usageAccessTimer in onActivityResult.
     */
    void openUsageAccessSettings() {
        try {
            startActivityForResult(new Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS), 1400);
        } catch (ActivityNotFoundException e) {
            // This fallback uses startActivity in a new task, so no result comes back; the timer
            // keeps polling until success or 60 s.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$UsageAccessSettingsActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                // Reached only when both the standard action and the explicit settings component
                // are missing; the timer is still started by the caller.
                Toast.makeText(
                        context,
                        "Please give sideActions access to app data in system settings!",
                        Toast.LENGTH_LONG).show();
                e2.printStackTrace();
            }
        }
    }

    /**
     * Each image reflects one live RemapHelper check and is recomputed on every onResume, so no
     * state is cached between visits.
     */
    public void updateSwitchImages() {
        if (!RemapHelper.hasRecentUsage(context)) {
            usageAccessSwitch.setImageResource(R.drawable.delete);
        } else {
            usageAccessSwitch.setImageResource(R.drawable.check);
        }

        // Only isHybridServiceRunning decides this image, while the accessibility timer and the
        // completion test also accept isSideActionsVolRunning.
        if (!RemapHelper.isHybridServiceRunning(context)) {
            accessibilitySwitch.setImageResource(R.drawable.delete);
        } else {
            accessibilitySwitch.setImageResource(R.drawable.check);
        }

        if (RemapHelper.isLongPressDefault(context) &&
                RemapHelper.isDoublePressSingle(context)) {
            functionKeySwitch.setImageResource(R.drawable.check);
        } else {
            functionKeySwitch.setImageResource(R.drawable.delete);
        }
    }

    /**
     * Requests 1400 and 1500 come from the usage access and accessibility screens. When the user
     * returns from them, their polling stops, because onResume already refreshes the state; the
     * function key screen has no request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1400) {
            usageAccessTimer.cancel();
        } else if (requestCode == 1500) {
            accessibilityTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this and the fullscreen flag
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.tut_1);

        logoImage = findViewById(R.id.imageView2);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();


        // UI tricks
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The listener's method is empty, so this registration does not change what the screen
        // does.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Assigned before any listener or timer can fire, since those run only after onCreate
        // returns.
        context = this;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Keeps the shorter side; e.g. 1080×2220 gives 1080, and 2220×1080 also gives 1080.
        if (screenWidth > size.y) {
            screenWidth = size.y;
        }

        // The field offset becomes 250dp in pixels and sets the hidden start poses of the logo,
        // subtitle and hint and the welcome block's exit distance.
        offset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 250f,
                getResources().getDisplayMetrics());

        LinearLayout l = findViewById(R.id.permission);

        hintText = findViewById(R.id.hint);
        // A 5 ms animation acts as an immediate move while keeping the position on the animator,
        // so the later slide starts from here.
        hintText.animate().translationY(-offset / 2).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));

        usageAccessSwitch = findViewById(R.id.switch1);
        accessibilitySwitch = findViewById(R.id.switch2);
        functionKeySwitch = findViewById(R.id.switch5);

        usageAccessCard = findViewById(R.id.card1);
        accessibilityCard = findViewById(R.id.card2);
        bixbyCard = findViewById(R.id.card3);
        extraCard = findViewById(R.id.card4);
        functionKeyCard = findViewById(R.id.card5);

        usageAccessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing once hasRecentUsage passes, so a completed card cannot reopen
                // settings or restart polling.
                if (!RemapHelper.hasRecentUsage(context)) {
                    Toast.makeText(context,
                            getString(R.string.app_select) + " " +
                                    getString(R.string.pref_tut_service) + " > " +
                                    getString(R.string.pref_access_bix), Toast.LENGTH_LONG)
                            .show();

                    // The toast is shown first and the settings screen opens 450 ms later; the
                    // timer starts only after the screen is launched.
                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                openUsageAccessSettings();

                                                usageAccessTimer.start();
                                            }
                                        }
                            , 450);
                }
            }
        });
        // Same guard as the usage card, but it tests only isHybridServiceRunning and not
        // isSideActionsVolRunning.
        accessibilityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!RemapHelper.isHybridServiceRunning(context)) {
                    Toast.makeText(context,
                            getString(R.string.app_select) + "\n\n" +
                                    getString(R.string.app_service) + "\n\n" +
                                    getString(R.string.pref_access_bix),
                            Toast.LENGTH_LONG).show();

                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Uses a vendor-specific action when some activity
                                                // resolves it, and otherwise falls back to the
                                                // standard accessibility settings, so
                                                // startActivityForResult does not throw on other
                                                // devices.
                                                Intent i = new Intent("com.samsung.accessibility.installed_service");
                                                if (i.resolveActivity(getPackageManager()) == null) {
                                                    i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                                }

                                                // Request code 1500 matches the branch in
                                                // onActivityResult that cancels accessibilityTimer.
                                                startActivityForResult(i, 1500);

                                                accessibilityTimer.start();
                                            }
                                        }
                            , 450);
                }
            }
        });
        functionKeyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the screen when either of the two checks fails, the inverse of the timer's
                // success test.
                if (!RemapHelper.isLongPressDefault(context) ||
                        !RemapHelper.isDoublePressSingle(context)) {
                    Intent intent = new Intent();
                    intent.setComponent(
                            new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.Settings$FunctionKeySettingsActivity"));
                    // NEW_TASK plus startActivity means no result returns, so only
                    // functionKeyTimer or onDestroy stops the polling.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // A missing settings component is ignored; the timer and the toast below
                        // still run and restart the tutorial after 60 s.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                    functionKeyTimer.start();

                    Toast.makeText(context, getString(R.string.pref_tut_remap_set), Toast.LENGTH_LONG).show();
                }
            }
        });
        bixbyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches a fixed component of another app by explicit ComponentName; any failure
                // to start it, not only a missing activity, ends in the toast.
                Intent openBixbyView = new Intent(Intent.ACTION_MAIN)
                        .setComponent(new ComponentName("com.samsung.android.bixby.agent",
                                "com.samsung.android.bixby.assistanthome.AssistantHomeLauncherActivity"));
                try {
                    startActivity(openBixbyView);
                } catch (Exception e) {
                    Toast.makeText(
                            context,
                            "Please long press the Power button / power button to start Bixbi",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        firstStep = true;

        // Each card starts screenWidth + 50 px to the right, e.g. 1130 px for a 1080 px side, and
        // the first tap slides it back to 0.
        usageAccessCard.animate().translationX(screenWidth + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        accessibilityCard.animate().translationX(screenWidth + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        bixbyCard.animate().translationX(screenWidth + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        extraCard.animate().translationX(screenWidth + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        functionKeyCard.animate().translationX(screenWidth + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));

        welcomeLayout = findViewById(R.id.welcome);

        titleText = findViewById(R.id.textView1);
        // Sizes are set in dip here, so the text does not follow the user's font scale.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45f);
        TextView titleText2 = findViewById(R.id.textView3);
        titleText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45f);

        subtitleText = findViewById(R.id.textView2);
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

        eulaText = findViewById(R.id.eula);
        // Starts transparent and INVISIBLE; startIntroAnimation makes it visible and fades it in
        // near the end.
        eulaText.animate().alpha(0).setDuration(5);
        eulaText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        eulaText.setVisibility(View.INVISIBLE);

        eulaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEula();
            }
        });

        String hint = getString(R.string.eula_hint);
        // The eula_hint resource marks underlined text with "+u " and " -u"; e.g. "Read +u terms
        // -u" becomes "Read <u>terms</u>" before HTML parsing.
        hint = hint.replace("+u ", "<u>");
        hint = hint.replace(" -u", "</u>");
        eulaText.setText(Html.fromHtml(hint, Html.FROM_HTML_MODE_LEGACY));

        // Records that this version's tutorial was opened under a key built from versionCode, e.g.
        // "log_12" for version 12, saved asynchronously with apply.
        PackageInfo pi = getPackageInfo();
        prefsEditor.putBoolean("log_" + pi.versionCode, true);
        prefsEditor.apply();

        // Start pose for the intro: the subtitle is transparent, scaled to 75% and shifted left by
        // offset/2, and the logo is transparent, at 70% and raised by offset.
        subtitleText.animate().alpha(0).scaleY(.75f).scaleX(.75f).translationX(-offset / 2).setDuration(5);
        logoImage.animate().alpha(0).scaleY(.7f).scaleX(.7f).translationY(-offset).setDuration(5);

        nextButton = findViewById(R.id.next);

        nextButton.animate().alpha(0).setDuration(5);

        // Stays disabled until the intro chain's last end action, so taps during the intro are
        // ignored.
        nextButton.setEnabled(false);

        // Handles the raw touch instead of a click, colouring the button on ACTION_DOWN and acting
        // on ACTION_UP.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    // Checked in this order: hasBixbyKey shows a dialog and stops there, a failed
                    // isBixbyAvailable shows a toast, and only otherwise do the tutorial steps
                    // run.
                    if (RemapHelper.hasBixbyKey(context)) {
                        RemapHelper.showBxActionsDialog(Tutorial.this, context);
                    } else if (!RemapHelper.isBixbyAvailable(context)) {
                        Toast.makeText(context, "Your phone is not compatible with this app unfortunately!", Toast.LENGTH_LONG).show();
                    } else {
                        // The completion test: usage plus both function key checks, and at least
                        // one of the two services. It is the same test onResume uses before
                        // nudging the button.
                        if (RemapHelper.hasRecentUsage(context) &&
                                RemapHelper.isLongPressDefault(context) &&
                                RemapHelper.isDoublePressSingle(context) &&
                                (RemapHelper.isHybridServiceRunning(context) ||
                                        RemapHelper.isSideActionsVolRunning(context))) {

                            nextButton.setEnabled(false);

                            if (RemapHelper.isHybridServiceRunning(context)) {
                                // Stores a flag for each service that is running; a flag for a
                                // stopped service is left as it was.
                                prefsEditor.putBoolean("prefRemapBixby", true);
                            }
                            if (RemapHelper.isSideActionsVolRunning(context)) {
                                prefsEditor.putBoolean("prefRemapVolume", true);
                            }

                            prefsEditor.putBoolean("tut_4", true);
                            prefsEditor.putBoolean("prefCompatTest", true);

                            // commit writes synchronously, so the flags are stored before finish
                            // closes the tutorial.
                            prefsEditor.commit();

                            finish();

                        } else {
                            if (firstStep) {
                                nextButton.setEnabled(false);

                                firstStep = false;

                                // This local 75dp value hides the field offset inside this branch;
                                // the welcome animation below reads the field through
                                // Tutorial.this.
                                int offset = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 75f,
                                        getResources().getDisplayMetrics());

                                // Delays are reset to 0 because the intro chain left 900 ms on
                                // eulaText's animator and 600 ms on the button's.
                                eulaText.animate().setStartDelay(0).alpha(0).setDuration(250).setInterpolator(new DecelerateInterpolator());

                                // Moves the button down by 75dp. The steps that follow run one
                                // after another through end actions: welcome block out, hint in,
                                // then the cards.
                                nextButton.animate()
                                        .setStartDelay(0)
                                        .translationY(offset)
                                        .setDuration(450)
                                        .setInterpolator(new OvershootInterpolator(0.85f))
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                eulaText.setVisibility(View.INVISIBLE);

                                                // Reads the field, 250dp in pixels, not the 75dp
                                                // local, so the welcome block leaves by the same
                                                // distance the logo started above.
                                                welcomeLayout.animate()
                                                        .translationX(-Tutorial.this.offset)
                                                        .alpha(0)
                                                        .setDuration(350)
                                                        .setInterpolator(new AccelerateInterpolator())
                                                        .withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                int offsetY = (int) TypedValue.applyDimension(
                                                                        TypedValue.COMPLEX_UNIT_DIP, 5f,
                                                                        getResources().getDisplayMetrics());

                                                                // Slides the hint from -offset/2 down to -5dp and
                                                                // fades it in before the cards start.
                                                                hintText
                                                                        .animate()
                                                                        .setStartDelay(150)
                                                                        .translationY(-offsetY)
                                                                        .alpha(1)
                                                                        .setDuration(550)
                                                                        .setInterpolator(new OvershootInterpolator(0.8f))
                                                                        .withEndAction(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Cards start 300 ms apart, and the button
                                                                                // re-enables when the last card ends, 1200 + 650 =
                                                                                // 1850 ms after this step begins.
                                                                                usageAccessCard.animate().setStartDelay(0).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                                                accessibilityCard.animate().setStartDelay(300).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                                                functionKeyCard.animate().setStartDelay(600).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                                                bixbyCard.animate().setStartDelay(900).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                                                extraCard.animate().setStartDelay(1200).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f))
                                                                                        .withEndAction(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                nextButton.setEnabled(true);
                                                                                            }
                                                                                        });
                                                                            }
                                                                        });
                                                            }
                                                        });
                                            }
                                        });
                            } else {
                                // Later taps that do not complete the tutorial shake the cards
                                // whose checks fail. Because usage, services and function keys are
                                // tested in turn, exactly one branch below runs and re-enables the
                                // button.
                                nextButton.setEnabled(false);

                                int offset = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 2f,
                                        getResources().getDisplayMetrics());

                                if (!RemapHelper.hasRecentUsage(context) &&
                                        !RemapHelper.isHybridServiceRunning(context) &&
                                        !RemapHelper.isSideActionsVolRunning(context)) {

                                    // x sets an absolute target, and CycleInterpolator(2) follows
                                    // a sine that returns to 0. Each card therefore swings twice
                                    // toward x = -2dp and back, and ends where it started.
                                    usageAccessCard.animate().setStartDelay(0).x(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300);
                                    accessibilityCard.animate().setStartDelay(0).x(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300);
                                    // In this branch the function key card shakes 450 ms later
                                    // whatever its own checks say, and its end action re-enables
                                    // the button.
                                    functionKeyCard.animate().setStartDelay(450).x(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });
                                } else if (!RemapHelper.hasRecentUsage(context)) {
                                    // Reached when usage fails but at least one service check
                                    // passes, so only the usage card shakes.
                                    usageAccessCard.animate().setStartDelay(0).x(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });
                                } else if (!RemapHelper.isHybridServiceRunning(context) &&
                                        !RemapHelper.isSideActionsVolRunning(context)) {
                                    // Usage passes here and both services fail, so only the
                                    // accessibility card shakes.
                                    accessibilityCard.animate().setStartDelay(0).x(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });
                                } else if (!RemapHelper.isLongPressDefault(context) ||
                                        !RemapHelper.isDoublePressSingle(context)) {
                                    // Usage and a service pass, so a failed function key check is
                                    // the only case left.
                                    functionKeyCard.animate().setStartDelay(0).x(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // Runs after every ACTION_UP, including the completion branch; it shows the
                    // done text once firstStep is false and restores the unpressed colour.
                    updateButtonText();
                    updateButtonBackground(1);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_UP and ACTION_DOWN change anything; other actions are consumed
                    // without effect.
                    updateButtonBackground(0);
                }
                // Returning true consumes every event, so the button's own click handling never
                // runs and ACTION_UP acts as the click.
                return true;
            }
        });

        // Waits 500 ms after onCreate before starting the intro chain.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startIntroAnimation();
            }
        }, 500);
    }

    /**
     * No preference change is acted on; the screen state comes from the RemapHelper checks in
     * onResume.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closed tutorial stops its polling, so no timer brings it back.
        usageAccessTimer.cancel();
        accessibilityTimer.cancel();
        functionKeyTimer.cancel();
        System.gc();
    }

    @Override
    public void onResume() {
        // Runs on first show and each time restartActivity brings the tutorial back, so the label,
        // colour and check images always match the current state.
        super.onResume();

        prefs.registerOnSharedPreferenceChangeListener(this);

        updateButtonText();
        updateButtonBackground(1);
        updateSwitchImages();

        // Refreshed before the checks below read it.
        context = this;

        // The button is enabled only after the intro or after a step animation, so this nudge
        // never plays over those animations.
        if (nextButton.isEnabled() &&
                RemapHelper.hasRecentUsage(context) &&
                RemapHelper.isLongPressDefault(context) &&
                RemapHelper.isDoublePressSingle(context) &&
                (RemapHelper.isHybridServiceRunning(context) ||
                        RemapHelper.isSideActionsVolRunning(context))) {

            // 2dp in pixels, e.g. 6 px at density 3, the shake amplitude for the nudge.
            final int offset = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2f,
                    getResources().getDisplayMetrics());

            // xBy moves relative to the current x, so after 1 s the button swings twice by 2dp and
            // returns to its place, hinting that the tutorial can be finished.
            nextButton.animate().setStartDelay(1000).xBy(-offset).setInterpolator(new CycleInterpolator(2)).setDuration(300);
        }
    }
}
