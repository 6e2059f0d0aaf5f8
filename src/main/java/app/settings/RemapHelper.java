/*
 * Collects static helpers for the settings screens of a key-remapping app: inflated promo, upgrade
 * and rating dialogs, checks on running services, system settings and installed packages, and
 * small values kept in the default SharedPreferences. Shell scripts held as strings disable or
 * re-enable the agent package and grant or revoke READ_LOGS and WRITE_SECURE_SETTINGS.
 * hasRemapPermissions and canUseEasyRemap then test for that same state. setAccessibilityServices
 * and enableInputMethod write secure settings, so they can only succeed once WRITE_SECURE_SETTINGS
 * is held. isKeyguardLogMode reads a flag that only initLogReading stores, so it reports false
 * until initLogReading has run.
 */
package app.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.sidekeybuttonremap.NotificationObserverSide;
import com.talvovex.sidekeybuttonremap.R;
import com.talvovex.sidekeybuttonremap.SettingsButtonEvent;
import com.talvovex.sidekeybuttonremap.SettingsButtonUnlock;
import com.talvovex.sidekeybuttonremap.SettingsOptions;
import com.talvovex.sidekeybuttonremap.SettingsTips;
import com.talvovex.sidekeybuttonremap.SideActionsHybrid;
import com.talvovex.sidekeybuttonremap.SideActionsVol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RemapHelper {

	/**
	 * SDK level read once when the class loads; isDoublePressSingle compares it against Android 12
	 * (S).
	 */
	private static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Java package of this class, found by reflection at class load. It is therefore app.settings
     * here, not the application id that the scripts name.
     */
    public static final String packageName = RemapHelper.class.getPackage().getName();

	static {
		new StringBuilder().append(packageName).append(".pro");
	}

	/**
	 * Preference key for the custom app list, stored as package names joined by '|'.
	 * saveCustomApps, addCustomApp and getCustomApps all go through it.
	 */
	public static String customAppsKey = "prefCustomApps";
	/**
	 * Same package name that isSpageInstalled tests as a literal string.
	 */
	public static String bixbyHomePackage = "com.samsung.android.app.spage";
	/**
	 * Same package name that the scripts and the isBixby checks spell out as literals, so changing
	 * this field alone changes none of them.
	 */
	public static String bixbyPackage = "com.samsung.android.bixby.agent";
	
	/**
	 * Shell script that kills any running loga process, replaces the copy under /data/local/tmp
	 * with the one from this app's files directory, marks it executable and runs it in the
	 * foreground. The remaining lines therefore run only after it exits, and the script exits 1 if
	 * the copy is not executable. It then disables the agent package, grants both permissions and
	 * restarts this app.
	 */
	public static String logaScript = "package=com.talvovex.sidekeybuttonremap\n" +
						"loga=/data/local/tmp/loga\n" + 
						"path=/data/data/com.talvovex.sidekeybuttonremap/files/loga\n" + 
						"\n" + 
						"if [[ `pgrep -c loga` > 0 ]]; then\n" + 
						"\tkillall loga\n" + 
						"fi\n"+ 
						"\n" + 
						"if [ -f $loga ]; then\n" + 
						"\trm -rf $loga\n" + 
						"fi\n"+ 
						"\n" + 
						"cp $path $loga\n" + 
						"\n" + 
						"if [ -f $loga ]; then\n" + 
						"\tchmod 0755 $loga\n" + 
						"fi\n" + 
						"\n" + 
						"if [ -x $loga ]; then\n" + 
						"\t$loga\n" + 
						"else\n" + 
						"\texit 1\n" + 
						"fi\n" + 
						"\n" + 
						"pm disable-user com.samsung.android.bixby.agent\n" + 
						"\n" + 
						"pm grant com.talvovex.sidekeybuttonremap android.permission.READ_LOGS \n" + 
						"pm grant com.talvovex.sidekeybuttonremap android.permission.WRITE_SECURE_SETTINGS \n" + 
						"\n" + 
						"am force-stop com.talvovex.sidekeybuttonremap\n" + 
						"am start -n com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SettingsHome\n" + 
						"\n" + 
						"echo \"All done!\"\n" + 
						"\n" + 
						"exit 0";

	/**
	 * Same tail as logaScript without the binary step: it disables the agent package, grants
	 * READ_LOGS and WRITE_SECURE_SETTINGS and clears the log buffer. It then force-stops and
	 * relaunches this app so the app starts with the new grants, which is the state
	 * canUseEasyRemap looks for.
	 */
	public static String bixbyDisableScript = "pm disable-user com.samsung.android.bixby.agent\n" + 
						"\n" + 
						"pm grant com.talvovex.sidekeybuttonremap android.permission.READ_LOGS \n" + 
						"pm grant com.talvovex.sidekeybuttonremap android.permission.WRITE_SECURE_SETTINGS \n" + 
						"\n" + 
						"logcat -c\n" + 
						"\n" + 
						"am force-stop com.talvovex.sidekeybuttonremap\n" + 
						"am start -n com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SettingsHome\n" + 
						"\n" + 
						"echo \"All done!\"\n" + 
						"\n" + 
						"exit 0";
	
	/**
	 * Re-enables the agent package but keeps both grants. hasRemapPermissions stays true, while
	 * isBixbyInstalled turns true again and canUseEasyRemap turns false.
	 */
	public static String bixbyEnableScript = "pm enable com.samsung.android.bixby.agent\n" + 
						"\n" + 
						"pm grant com.talvovex.sidekeybuttonremap android.permission.READ_LOGS \n" + 
						"pm grant com.talvovex.sidekeybuttonremap android.permission.WRITE_SECURE_SETTINGS \n" + 
						"\n" + 
						"logcat -c\n" + 
						"\n" + 
						"am force-stop com.talvovex.sidekeybuttonremap\n" + 
						"am start -n com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SettingsHome\n" + 
						"\n" + 
						"echo \"Easy remapping enabled!\"\n" + 
						"\n" + 
						"exit 0";

	/**
	 * Re-enables the agent package and revokes both permissions, so hasRemapPermissions is false
	 * after the relaunch.
	 */
	public static String remappingStopScript = "pm enable com.samsung.android.bixby.agent\n" + 
						" \n" + 
						"pm revoke com.talvovex.sidekeybuttonremap android.permission.READ_LOGS \n" + 
						"pm revoke com.talvovex.sidekeybuttonremap android.permission.WRITE_SECURE_SETTINGS \n" + 
						"\n" + 
						"am force-stop com.talvovex.sidekeybuttonremap\n" + 
						"am start -n com.talvovex.sidekeybuttonremap/com.talvovex.sidekeybuttonremap.SettingsHome\n" + 
						"\n" + 
						"echo \"Remapping stopped!\"\n" + 
						"\n" + 
						"exit 0";
	
    /**
     * Shows the upgrade layout under the given title; the buy button opens SettingsButtonUnlock
     * and then dismisses the dialog. The transparent decor background lets the layout's own
     * drawables show, and the window spans the full width with its height fitted to the content.
     */
    public static void showUpgradeDialog(final Activity activity, final Context context, String popupTitle) {

		final AlertDialog d = new AlertDialog.Builder(context).create();
		d.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater li = activity.getLayoutInflater();
		View diags = li.inflate(R.layout.get_upgrade, null);

		TextView titleTV = (TextView) diags.findViewById(R.id.title);
		titleTV.setText(popupTitle);

		TextView textTV = (TextView) diags.findViewById(R.id.text);

		Button buyButton = (Button) diags.findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingsButtonUnlock.class);
				context.startActivity(intent);
				d.dismiss();
			}
		});

		d.setView(diags);
		d.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		d.show();
		
    }

    /**
     * Same dialog shell as showUpgradeDialog on the get_coffe layout, but the buy button opens
     * SettingsOptions with isDiscount set to false.
     */
    public static void showProDialog(final Activity activity, final Context context, String popupTitle, boolean promoOnly) {
		final AlertDialog d = new AlertDialog.Builder(context).create();
		d.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater li = activity.getLayoutInflater();
		View diags = li.inflate(R.layout.get_coffe, null);

		TextView titleTV = (TextView) diags.findViewById(R.id.title);
		titleTV.setText(popupTitle);

		TextView textTV = (TextView) diags.findViewById(R.id.text);
		// promoOnly shows only the promo text. Otherwise the pro text comes first, followed by a
		// blank line.
		if (promoOnly)
			textTV.setText(context.getString(R.string.pref_promo_big));
		else
			textTV.setText(context.getString(R.string.pro) + "\n\n" + context.getString(R.string.pref_promo_big));

		Button buyButton = (Button) diags.findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingsOptions.class);
				intent.putExtra("isDiscount", false);
				context.startActivity(intent);
				d.dismiss();
			}
		});

		d.setView(diags);
		d.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		d.show();
	}

    /**
     * Variant of showProDialog where the caller supplies the body. With promoOnly false the body
     * is popupText, a blank line, then the promo string; with promoOnly true, popupText is
     * ignored.
     */
    public static void showCoffeeDialog(final Activity activity, final Context context, String popupTitle, String popupText, boolean promoOnly) {

		final AlertDialog d = new AlertDialog.Builder(context).create();
		d.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater li = activity.getLayoutInflater();
		View diags = li.inflate(R.layout.get_coffe, null);

		TextView titleTV = (TextView) diags.findViewById(R.id.title);
		titleTV.setText(popupTitle);

		TextView textTV = (TextView) diags.findViewById(R.id.text);
		if (promoOnly)
			textTV.setText(context.getString(R.string.pref_promo_big));
		else
			textTV.setText(popupText + "\n\n" + context.getString(R.string.pref_promo_big));

		Button buyButton = (Button) diags.findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingsOptions.class);
				intent.putExtra("isDiscount", false);
				context.startActivity(intent);
				d.dismiss();
			}
		});

		d.setView(diags);
		d.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		d.show();
	}

    /**
     * Links to another store listing. The market: URI opens the store app; when no activity
     * handles it, the ActivityNotFoundException sends the same listing to the web URL. Touches
     * outside do not cancel, so the dialog closes via its button or back.
     */
    public static void showAlwaysOnDisplayPromo(final Activity activity, final Context context) {

		final AlertDialog d = new AlertDialog.Builder(context).create();
		d.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater li = activity.getLayoutInflater();
		View diags = li.inflate(R.layout.get_promo, null);

		TextView titleTV = (TextView) diags.findViewById(R.id.title);

		TextView textTV = (TextView) diags.findViewById(R.id.text);

		Button buyButton = (Button) diags.findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.alwaysondisplay")));
				} catch (android.content.ActivityNotFoundException anfe) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.alwaysondisplay")));
				}
				d.dismiss();
			}
		});

		d.setView(diags);
		d.setCanceledOnTouchOutside(false);
		d.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		d.show();
	}

    /**
     * Same store-link dialog as showAlwaysOnDisplayPromo for a different listing. It is pinned to
     * the bottom centre by setting gravity on the window attributes before show.
     */
    public static void showBxActionsDialog(final Activity activity, final Context context) {

		final AlertDialog d = new AlertDialog.Builder(context).create();
		d.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater li = activity.getLayoutInflater();
		View diags = li.inflate(R.layout.get_redirect, null);

		TextView titleTV = (TextView) diags.findViewById(R.id.title);

		TextView textTV = (TextView) diags.findViewById(R.id.text);

		Button buyButton = (Button) diags.findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.bxactions")));
				} catch (android.content.ActivityNotFoundException anfe) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.bxactions")));
				}
				d.dismiss();
			}
		});

		d.setView(diags);
		d.setCanceledOnTouchOutside(false);
		d.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		d.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		d.show();
	}

	/**
	 * Rating dialog whose star count persists in prefRatingVal. When keepLayoutText is false, the
	 * summary string replaces the layout's own text.
	 */
	public static void showRatingDialog(final Activity activity, final Context context, boolean keepLayoutText) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		final AlertDialog d = new AlertDialog.Builder(context).create();
		d.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		LayoutInflater li = activity.getLayoutInflater();
		View diags = li.inflate(R.layout.get_rating, null);

		TextView titleTV = (TextView) diags.findViewById(R.id.title);

		TextView textTV = (TextView) diags.findViewById(R.id.text);
		if (!keepLayoutText)
			textTV.setText(context.getString(R.string.pref_rating_sum));

		Button buyButton = (Button) diags.findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//opens google play store listing
				if (prefs.getFloat("prefRatingVal", 0) > 3.0f) {
					// Only a stored rating above 3 reaches the store. For example, 4 opens the
					// listing, while 3 or an unrated 0 shows the thanks toast instead.
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.sidekeybuttonremap")));
					} catch (android.content.ActivityNotFoundException anfe) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.sidekeybuttonremap")));
					}
				}
				else {
					Toast.makeText(context.getApplicationContext(), context.getString(R.string.pref_thanks) , Toast.LENGTH_SHORT).show();
				}
				// mRate205 is set whatever the score, so the flag records that the button was
				// pressed, not the rating given.
				prefsEditor.putBoolean("mRate205", true);
				prefsEditor.apply();
				d.dismiss();
			}
		});

		// Opens SettingsTips; it starts hidden, and the rating logic below decides when it
		// appears.
		final Button contribute = (Button) diags.findViewById(R.id.sup);
		contribute.setVisibility(View.GONE);
		contribute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(context, SettingsTips.class);
				context.startActivity(intent);
				d.dismiss();
			}
		});

		final LinearLayout layout = (LinearLayout) diags.findViewById(R.id.buttons);
		float previouslyStarredForRating = prefs.getFloat("prefRatingVal", 0);
		RatingBar rating = (RatingBar) diags.findViewById(R.id.rating);
			// setRating runs before the listener is attached, so restoring the saved score neither
			// writes it back nor animates the button.
			rating.setRating(previouslyStarredForRating);
					// The previous score sets the initial visibility: 1 to 3 stars show the
					// contribute button, while 0 means never rated and keeps it hidden.
					if ( previouslyStarredForRating <= 3.0f && previouslyStarredForRating != 0)
						contribute.setVisibility(View.VISIBLE);
						// Each change is stored at once with apply. A score of 3 or less,
						// including 0, reveals the contribute button and a higher one hides it,
						// with beginDelayedTransition animating the change.
						rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
							public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
								prefsEditor.putFloat("prefRatingVal", rating);
								prefsEditor.apply();
									if ( rating <=3) {
										TransitionManager.beginDelayedTransition(layout);
										contribute.setVisibility(View.VISIBLE);
									}
									else {
										TransitionManager.beginDelayedTransition(layout);
										contribute.setVisibility(View.GONE);
									}
							}
						});

		d.setView(diags);
		d.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
		d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		d.show();
		
	}

	/**
	 * From Android 12 on this returns true without reading anything. Before that, only a global
	 * setting holding the string 1 counts, and a missing setting gives false.
	 */
	public static boolean isDoublePressSingle(Context context) {
		if (sdkInt >= Build.VERSION_CODES.S) return true;
		String type = Settings.Global.getString(context.getContentResolver(), "function_key_config_doublepress_type");
		return type != null && type.equals("1");
	}

	public static boolean isLongPressDefault(Context context) {
		// True only when the global long-press type holds the string 0; a missing setting gives
		// false.
		String type = Settings.Global.getString(context.getContentResolver(), "function_key_config_longpress_type");
		return type != null && type.equals("0");
	}

	// checks if the hybrid service is running
	public static boolean isHybridServiceActive(Context context) {
		// Walks every running service (Integer.MAX_VALUE is only the list limit) and stops at the
		// first whose class name equals SideActionsHybrid's.
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			if (SideActionsHybrid.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as isHybridServiceActive, matching SideActionsVol instead.
	 */
	public static boolean isSideActionsVolRunning(Context context) {
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			if (SideActionsVol.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Performs the identical scan to isHybridServiceActive, so both methods give the same answer.
	 */
	public static boolean isHybridServiceRunning(Context context) {
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			if (SideActionsHybrid.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	public static boolean isNotificationObserverRunning(Context context) {
		// Same scan, matching NotificationObserverSide.
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			if (NotificationObserverSide.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the hybrid and/or vol service to the colon-separated list of enabled accessibility
	 * services and writes it back. Writing a secure setting requires WRITE_SECURE_SETTINGS.
	 */
	public static void setAccessibilityServices(Context context, boolean hybrid, boolean vol) {
		String newList = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (hybrid) {
			// contains() is a substring test, so any existing entry that includes the class name
			// counts as already enabled. An empty or null list gets the bare entry with no leading
			// colon.
			if (newList != null && !newList.equals("") && !newList.contains(SideActionsHybrid.class.getName()))
				newList = newList + ":" + SideActionsHybrid.class.getPackage().getName() + "/" + SideActionsHybrid.class.getName();
			else if (newList == null || !newList.contains(SideActionsHybrid.class.getName()))
				newList = SideActionsHybrid.class.getPackage().getName() + "/" + SideActionsHybrid.class.getName();
		}
		// The vol step works on the list the hybrid step built. Starting from null with both
		// flags, the hybrid entry becomes the whole list and the vol entry is then appended after
		// a colon.
		if (vol) {
			if (newList != null && !newList.equals("") && !newList.contains(SideActionsVol.class.getName()))
				newList = newList + ":" + SideActionsVol.class.getPackage().getName() + "/" + SideActionsVol.class.getName();
			else if (newList == null || !newList.contains(SideActionsVol.class.getName()))
				newList = SideActionsVol.class.getPackage().getName() + "/" + SideActionsVol.class.getName();
		}
		// With both flags false nothing is written, so the setting is left as it was.
		if (hybrid || vol)
			Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, newList);
	}
	
	public static void enableInputMethod(Context context) {
		//put the button event input method in the enabled input method list if not there
		String oldList = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
		String newList = null;
		// A null list leaves newList null, so nothing is written, unlike setAccessibilityServices.
		// An empty list gets the bare entry, and a list that already contains the class name also
		// writes nothing.
		if (oldList != null && !oldList.equals("") && !oldList.contains(SettingsButtonEvent.class.getName()))
			newList = oldList + ":" + SettingsButtonEvent.class.getPackage().getName() + "/" + SettingsButtonEvent.class.getName();
		else if (oldList != null && !oldList.contains(SettingsButtonEvent.class.getName()))
			newList = SettingsButtonEvent.class.getPackage().getName() + "/" + SettingsButtonEvent.class.getName();
		if (newList != null)
			Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, newList);
	}

	@SuppressLint("NewApi")
	public static boolean hasRecentUsage(Context context) {
		// The query window runs from one hour ago to now. Any UsageStats returned for it counts as
		// recent usage, while a null service or empty result gives false.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, -1);
		Calendar calTemp = Calendar.getInstance();
		UsageStatsManager usageStatsManager =  (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
		
		if (usageStatsManager != null) {
             
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, (cal.getTimeInMillis()), (calTemp.getTimeInMillis()));
            
			if (stats != null && stats.size() > 0)
				return true;	
             
		}
		return false;
	}
	
	/**
	 * Overwrites the stored list with the package names of addedList joined by '|', so entries a
	 * and b give a|b and an empty list stores an empty string. commit writes synchronously, so
	 * readers see the new list once this returns.
	 */
	public static void saveCustomApps(Context context, List<RemapEntry> addedList) {
		SharedPreferences prefsApps = PreferenceManager.getDefaultSharedPreferences(context); SharedPreferences.Editor prefsAppsEditor = prefsApps.edit();
		StringBuilder listToSave = new StringBuilder("");
		for (RemapEntry entry : addedList) {
			if (listToSave.length() > 0) listToSave.append("|");
			listToSave.append(entry.packageName);
		}
		prefsAppsEditor.putString(customAppsKey, listToSave.toString());
		prefsAppsEditor.commit();
	}
	
	/**
	 * Read-modify-write: loads the current list, appends pkg only if it is absent, and rewrites
	 * the whole string. For example, a|b plus c stores a|b|c, while adding b again stores a|b
	 * unchanged.
	 */
	public static void addCustomApp(Context context, String pkg) {
		SharedPreferences prefsApps = PreferenceManager.getDefaultSharedPreferences(context); SharedPreferences.Editor prefsAppsEditor = prefsApps.edit();
		List<String> addedList = getCustomApps(context);
		
		if (!addedList.contains(pkg)) addedList.add(pkg);
		
		StringBuilder listToSave = new StringBuilder("");
		for (String entry : addedList) {
			if (listToSave.length() > 0) listToSave.append("|");
			listToSave.append(entry);
		}
		prefsAppsEditor.putString(customAppsKey, listToSave.toString());
		prefsAppsEditor.commit();
	}
	
	/**
	 * Splits the stored string on '|', escaped because split takes a regex. With nothing stored,
	 * the default yields the one-element list [none]; an empty stored string yields one empty
	 * entry.
	 */
	public static List<String> getCustomApps(Context context) {
		SharedPreferences prefsApps = PreferenceManager.getDefaultSharedPreferences(context); SharedPreferences.Editor prefsAppsEditor = prefsApps.edit();
		List<String> installedList = new ArrayList<String>();
		String itemsBlob = prefsApps.getString(customAppsKey, "none");
		String[] items = itemsBlob.split("\\|");
		for (String item : items) {
			installedList.add(item);
		}
		return installedList;
	}

    /**
     * Starts the search app's SearchActivity by explicit component in a new task, which a
     * non-Activity context requires. Any failure, such as the app being absent, is only printed.
     */
    public static void launchGoogleSearch(Context context){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plain message dialog whose OK button cancels it; back also cancels, but touches outside do
	 * not.
	 */
	public static void showMessageDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(false);
		alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
		alert.show();
	}

    /**
     * On continue, tries to start the given intent, ignores any exception, and closes the dialog
     * either way.
     */
    public static void showContinueDialog(final Context context, String title, String message, final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.tut_continue,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							context.startActivity(intent);
						} catch (Exception e) {
						}
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(false);
		alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
		alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
		alert.show();
	}

	public static void showRemapFullToast(Context context) {
		Toast.makeText(context.getApplicationContext(), context.getString(R.string.pref_remap_full), Toast.LENGTH_LONG).show();
	}
	
	public static boolean hasPermission(Context context, String permission) {
		// checkSelfPermission exists from API 23 on and tests only this app's own grant.
		if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
		else return false;
	}

	public static boolean checkCallingPermission(Context context, String permission) {
		// Also true when an incoming IPC caller holds the permission, not only this process; the
		// remap checks below use this form.
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
		else return false;
	}

	public static boolean hasBixbyKey(Context context) {
        // Asks the key character map whether any input device reports this key code.
        return KeyCharacterMap.deviceHasKey(1082);
	}

	public static boolean isDevelopmentEnabled(Context context) {
		// A missing setting defaults to 0, so it reads as off; isAdbEnabled below works the same
		// way.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) != 0;
	}

	public static boolean isAdbEnabled(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED , 0) != 0;
	}

	public static boolean isAnyScreenEnabled(Context context) {
		// A missing setting reads as 0, so only an explicit 1 counts.
		return Settings.System.getInt(context.getContentResolver(), "any_screen_enabled", 0) == 1;
	}

	public static boolean isBixbyDisabledByPref(Context context) {
		// The preference flags here and in the next two methods default to false when never
		// stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefBixbyIsDisabled", false);
	}

	public static boolean isAlternativeMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefAlternativeMode", false);
	}

	public static boolean isBixbyOverlayMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefBixbyOverlayMode", false);
	}

	public static boolean canReadLogs(Context context) {
		// Same READ_LOGS check that hasRemapPermissions makes.
		return checkCallingPermission(context, Manifest.permission.READ_LOGS);
	}

	/**
	 * Keyguard log mode is for a device with the Bixby key and usage access: window events and the
	 * usage stats monitor catch its presses while unlocked, so the log is read only on the lock
	 * screen. Every other device reads its key presses from the log.
	 */
	public static void initLogReading(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both checks run now and the result is committed, so the mode only changes when this
		// method is called again.
		prefs.edit().putBoolean("prefKeyguardLogMode", hasBixbyKey(context) && hasRecentUsage(context)).commit();
	}

	public static boolean isKeyguardLogMode(Context context) {
		// Reads the flag stored by initLogReading; false until that has run.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefKeyguardLogMode", false);
	}

	public static boolean hasRemapPermissions(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.getBoolean("bixby2Installed", false);
		// True only when both READ_LOGS and WRITE_SECURE_SETTINGS are granted, the pair the
		// scripts grant and remappingStopScript revokes.
		return checkCallingPermission(context, Manifest.permission.READ_LOGS) &&
				checkCallingPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS);
	}

	public static boolean canRemapBixby(Context context) {
		// Delegates to isBixbyAvailable, so it always returns what that method returns.
		return isBixbyAvailable(context);
	}

	public static boolean canUseEasyRemap(Context context) {
		// True when the agent package is absent or disabled and both remap permissions are held,
		// the state bixbyDisableScript leaves behind.
		return !isBixbyInstalled(context) && hasRemapPermissions(context);
	}

	public static boolean hasAnyScreenSetting(Context context) {
		return Settings.System.getInt(context.getContentResolver(), "any_screen_enabled", -1) != -1;
	}

	public static boolean isSpageInstalled(Context context) {
		// Any disabled state counts as not installed. An unknown package makes
		// getApplicationEnabledSetting throw IllegalArgumentException, which is ignored so that
		// getApplicationInfo decides. For enabled or default states, the result depends on
		// getApplicationInfo finding the package.
		boolean exists = false;
		try {
			int state = context.getPackageManager().getApplicationEnabledSetting("com.samsung.android.app.spage");
			if ((state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) | (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) | (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
				return false;
			}
		} catch (IllegalArgumentException ignored) {
		}
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo("com.samsung.android.app.spage", 0);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		exists = (applicationInfo != null);
		return exists;
	}
	
	// Bixby installed & enabled
	public static boolean isBixbyInstalled(Context context) {
		// Same two-step test as isSpageInstalled, applied to the agent package.
		try {
			int state = context.getPackageManager().getApplicationEnabledSetting("com.samsung.android.bixby.agent");
			if ((state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) | (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) | (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
				return false;
			}
		} catch (IllegalArgumentException ignored) {
		}
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo("com.samsung.android.bixby.agent", 0);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		return applicationInfo != null;
	}

	// Bixby is always reported as available
	public static boolean isBixbyAvailable(Context context) {
		try {
			context.getPackageManager().getApplicationEnabledSetting("com.samsung.android.bixby.agent");
			return true;
		} catch (IllegalArgumentException ignored) {
		}
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo("com.samsung.android.bixby.agent", ApplicationInfo.FLAG_SYSTEM);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		return true;
	}

	public static boolean isBixbyVersionNew(Context context) {
		// A missing package leaves version at -1, so the result is false; otherwise versionCode is
		// compared against a fixed threshold.
		int version = -1;
		try {
			version = context.getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version >= 205200000;
	}

	public static boolean isBixbyVersionSupported(Context context) {
		// Same lookup with a lower threshold, so any version that passes isBixbyVersionNew also
		// passes this check.
		int version = -1;
		try {
			version = context.getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version >= 200000000;
	}

	// every model is treated as supported
	public static boolean isSupportedModel() {
		return true;
	}

}
