/*
 * Drives the settings screens as a user would, by tapping rows and picking dialog entries, and
 * then checks that each choice lands where the app reads it: a static field, a shared preference,
 * an intent extra or the vibrator. The tap, choose and reapply helpers are static so that
 * ProjectManagerTest can reuse choose.
 */
package com.dalvetec.idfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.drabelio.sketch.ColorButton;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.brushes.Shape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens: a setting chosen there is stored under the name its reader uses (the
 * launcher applies the guide and shape settings when it starts).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Taps the row of the preference with this key.
	 */
	static void tap(PreferenceActivity screen, String key) {
		// Idling first lets rows the screen posts during setup reach the list before it is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		Preference pref = screen.findPreference(key);
		ListView list = screen.getListView();
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object; an unknown key matches
			// nothing, and the method then returns without clicking.
			if(list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps a list setting and picks its entry at index.
	 */
	static void choose(PreferenceActivity screen, String key, int index) {
		tap(screen, key);
		// Relies on the tap having opened a list dialog; otherwise the latest dialog is an older
		// one or none.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		// The application's default preferences file, which the settings screens write to.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Taps a setting in a settings screen; the launcher, started afterwards, applies it.
	 */
	static void reapply(Class<? extends PreferenceActivity> type, String key) {
		tap(Robolectric.buildActivity(type).setup().get(), key);
		// Starting the launcher after the tap is what copies the stored setting into the static
		// fields that the guide and shape tests assert.
		Robolectric.buildActivity(ProjectManager.class).setup();
	}

	@Test
	public void wheelMode() {
		// Picking entry 1 must both set ColorButton.wheelMode and store the int 1, which is read
		// back with a default of 0.
		choose(Robolectric.buildActivity(Preferences.class).setup().get(), "PREF_WHEEL_MODE", 1);
		assertEquals(1, ColorButton.wheelMode);
		assertEquals(1, prefs().getInt("PREF_WHEEL_MODE", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void vibrationAndImageFilterReachTheDrawingScreen() {
		ActivityController<Main> main = Start.openBlank(Robolectric.buildActivity(ProjectManager.class).setup());
		Start.send(69);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
		// The drawing screen's own request intent is used to build the settings screen, so the
		// receiveResult below answers that same request.
		Intent settings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		Preferences screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		tap(screen, Preferences.PREF_VIBRATE_ON);
		tap(screen, Preferences.PREF_FILTER_ON);
		// Returning RESULT_OK to the drawing screen is what makes it re-read the settings;
		// filterImages is checked straight after.
		shadowOf(main.get()).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(LayersManager.filterImages);
		Start.send(3);
		assertTrue(shadowOf((Vibrator) main.get().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void bugMailNamesTheVersion() {
		tap(Robolectric.buildActivity(Preferences.class).setup().get(), Preferences.PREF_EMAIL_DEV);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tap starts a chooser, and the mail intent travels inside it as EXTRA_INTENT, as
		// Intent.createChooser packs it.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Infinite Design Free (Version 1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void guideSnapping() {
		reapply(GuidePreferences.class, GuidePreferences.PREF_SNAP_ON);
		// A single tap toggles the checkbox, so expecting false after one tap relies on snapping
		// starting enabled.
		assertFalse(GuideLines.snap);
	}

	@Test
	public void shapeAlign() {
		reapply(ShapePreferences.class, ShapePreferences.PREF_ALIGN_ON);
		// As with snapping, one tap must leave alignment off once the launcher has re-applied it.
		assertFalse(Shape.align);
	}
}
