/*
 * Robolectric tests that click the help screen's buttons, then check section visibility, the
 * tutorial dialog, finishing, and the intent started for the guides video.
 */
package com.dalvetec.idfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The help centre: its sections open and close, the tutorial shows its dialog, back leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test starts with a freshly
	 * set-up activity.
	 */
	HelpCenter help = Robolectric.buildActivity(HelpCenter.class).setup().get();

	@Test
	public void sectionsExpandAndCollapse() {
		for(int n : new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10 }) {
			// Ids are looked up by name. For a name that does not exist, getIdentifier returns 0,
			// findViewById then returns null, and performClick throws.
			View button = help.findViewById(help.getResources().getIdentifier("help_" + n + "_button", "id", help.getPackageName()));
			View list = help.findViewById(help.getResources().getIdentifier("help_" + n + "_list", "id", help.getPackageName()));
			// Each section is clicked twice: the first click must show its list and the second
			// must hide it again.
			button.performClick();
			assertEquals(View.VISIBLE, list.getVisibility());
			button.performClick();
			assertEquals(View.GONE, list.getVisibility());
		}
	}

	@Test
	public void tutorial() {
		help.findViewById(R.id.tutorial_button).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void back() {
		help.findViewById(R.id.back_button).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void guidesVideo() {
		help.findViewById(R.id.guides_video_button).performClick();
		// This returns the intent the click launched, and its data string must equal the constant.
		Intent video = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpCenter.GUIDES_VIDEO, video.getDataString());
	}
}
