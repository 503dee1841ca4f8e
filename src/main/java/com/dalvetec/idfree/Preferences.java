/*
 * Builds a settings screen from the R.xml.prefs resource and attaches listeners to seven of its
 * entries. Two list entries, orientation and wheel mode, get their labels set in code. When one of
 * them changes, the chosen index is written as an int into the default shared preferences.
 * Orientation is also applied to this activity at once, and wheel mode also updates the static
 * ColorButton.wheelMode. The other five entries are click actions: composing a bug e-mail, opening
 * the developer site, opening a store page, and showing the new-features and coming-soon dialogs.
 * Most of the public PREF_ key constants are not used inside this class.
 */
package com.dalvetec.idfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import com.drabelio.sketch.ColorButton;
import com.drabelio.sketch.views.ComingSoonDialog;
import com.drabelio.sketch.views.NewFeaturesDialog;
import com.drabelio.sketch.views.StrokeView;

public class Preferences extends PreferenceActivity {

	public static final String PREF_SHOW_CHANGES = "PREF_SHOW_CHANGES";
	public static final String PREF_SHOW_COMING = "PREF_SHOW_COMING";
	public static final String PREF_EMAIL_DEV = "PREF_EMAIL_DEV";
	public static final String PREF_VISIT_DEV = "PREF_VISIT_DEV";
	public static final String PREF_RATE_APP = "PREF_RATE_APP";
	public static final String PREF_FILTER_ON = "PREF_FILTER_ON";
	public static final String PREF_LAYERS_ON = "PREF_LAYERS_ON";
	public static final String PREF_VIBRATE_ON = "PREF_VIBRATE_ON";
	public static final String PREF_SIZE = "PREF_SIZE";
	public static final String PREF_PRESSURE_MUL = "PREF_PRESSURE_MUL";
	public static final String PREF_PRESSURE_FADE = "PREF_PRESSURE_FADE";
	public static final String PREF_PRESSURE_AMP = "PREF_PRESSURE_AMP";
	public static final String PREF_HAND_ROTATE = "PREF_HAND_ROTATE";
	public static final String PREF_ORIENTATION = "PREF_ORIENTATION";
	public static final String PREF_SPEN_FINGER_MODE = "PREF_SPEN_FINGER_MODE";
	public static final String PREF_DOCK_ASKED = "PREF_DOCK_ASKED";
	public static final String PREF_HIDE_BUTTONS = "PREF_HIDE_BUTTONS";
	public static final String PREF_FORCE_ENGLISH = "PREF_FORCE_ENGLISH";
	public static final String PREF_DOCK_OPEN = "PREF_DOCK_OPEN";
	public static final String PREF_DOUBLE_TAP_ZOOM = "PREF_DOUBLE_TAP_ZOOM";

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every key looked up below must exist in R.xml.prefs, because findPreference returns null
		// for an unknown key and the next call on the result would throw.
		addPreferencesFromResource(R.xml.prefs);

		final ListPreference orientation = (ListPreference) findPreference(PREF_ORIENTATION);
		// These set only the visible labels; the entry values come from the XML. The listener
		// parses the chosen value as an int, so the values must be "0", "1" and "2" in this order
		// to match the switch below.
		CharSequence[] orients = { "Unspecified", "Portrait", "Landscape" };
		orientation.setEntries(orients);
		orientation.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue arrives as the entry's String value, and Integer.valueOf throws
				// NumberFormatException if that value is not numeric.
				int o = Integer.valueOf((String) newValue);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor edit = prefs.edit();
				edit.putInt(Preferences.PREF_ORIENTATION, o);
				// commit() writes synchronously, so the int is saved before the orientation
				// request below, which can restart the activity.
				edit.commit();
				// Maps the index to an ActivityInfo constant: 0 is unspecified, 1 is portrait and
				// 2 is landscape. Any other index is saved but changes nothing. Each case requests
				// a change only when the current request differs, so choosing 1 while already
				// portrait does nothing.
				switch (o) {
				case 0:
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					break;
				case 1:
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;
				case 2:
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
				}
				// Returning true lets the ListPreference accept the new value and update its shown
				// selection.
				return true;
			}
		});

		final ListPreference sweepList = (ListPreference) findPreference("PREF_WHEEL_MODE");
		// The label order fixes the values: index 0 changes shade and index 1 changes opacity. The
		// index is parsed as an int in the listener.
		CharSequence[] entries = { "Change Shade", "Change Opacity" };
		sweepList.setEntries(entries);
		sweepList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The static field is set before saving, so the new mode takes effect without
				// rereading preferences. The same int is then committed under PREF_WHEEL_MODE.
				ColorButton.wheelMode = Integer.valueOf((String) newValue);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor edit = prefs.edit();
				edit.putInt("PREF_WHEEL_MODE", ColorButton.wheelMode);
				edit.commit();
				return true;
			}
		});

		Preference email = findPreference(PREF_EMAIL_DEV);
		email.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "developer@example.com" });
				try {
					StringBuilder app = new StringBuilder("");
					// The subject is one of two app titles, chosen by Main.lock, plus the
					// package's versionName. If the package lookup throws, the subject is left
					// unset and the chooser still opens.
					app.append(Main.lock ? "Infinite Design Free" : "Infinite Design");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							app.toString() + " (Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ")");
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

				// createChooser lets the user pick which app sends the message instead of using a
				// default handler.
				startActivity(Intent.createChooser(emailIntent, "Send Bug to the Developer"));

				return true;
			}
		});

		Preference visit = findPreference(PREF_VISIT_DEV);
		visit.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String url = "http://www.developer.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
		});

		Preference rate = findPreference(PREF_RATE_APP);
		rate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// When Main.amazon is set, an http store link is opened as a new task. Otherwise
				// Main.lock picks a market: URI, which points at the idfree package when set and
				// at the id package when not.
				if (Main.amazon) {
					Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dalvetec.id"));
					goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(goToAppstore);
				} else {
					String url = "";
					if (Main.lock) {
						url = "market://details?id=com.dalvetec.idfree";
					} else {
						url = "market://details?id=com.dalvetec.id";
					}
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
				return true;
			}
		});

		Preference changes = findPreference(PREF_SHOW_CHANGES);
		changes.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Both dialog listeners build the same frame: a StrokeView title drawn from a
				// drawable, and a vertical, horizontally centred LinearLayout inside a ScrollView.
				// NewFeaturesDialog then fills the layout with content.
				AlertDialog.Builder features = new AlertDialog.Builder(Preferences.this);
				features.setCustomTitle(new StrokeView(Preferences.this, R.drawable.features));

				ScrollView scroll = new ScrollView(Preferences.this);
				LinearLayout linear = new LinearLayout(Preferences.this);
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				linear.setLayoutParams(params);
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.setGravity(Gravity.CENTER_HORIZONTAL);
				// The LinearLayout is placed inside the ScrollView so that long content scrolls
				// within the dialog.
				scroll.addView(linear);

				NewFeaturesDialog.create(Preferences.this, linear);

				features.setView(scroll);

				// The Close handler is empty because an AlertDialog dismisses itself after a
				// button click.
				features.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				features.show();
				return true;
			}
		});

		Preference coming = findPreference(PREF_SHOW_COMING);
		coming.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder features = new AlertDialog.Builder(Preferences.this);
				features.setCustomTitle(new StrokeView(Preferences.this, R.drawable.coming_soon));

				ScrollView scroll = new ScrollView(Preferences.this);
				LinearLayout linear = new LinearLayout(Preferences.this);
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				linear.setLayoutParams(params);
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.setGravity(Gravity.CENTER_HORIZONTAL);
				scroll.addView(linear);

				// This uses the same layout as the features dialog above; only the title drawable
				// and the class that fills the layout differ.
				ComingSoonDialog.create(Preferences.this, linear);

				features.setView(scroll);

				features.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				features.show();
				return true;
			}
		});
	}

}
