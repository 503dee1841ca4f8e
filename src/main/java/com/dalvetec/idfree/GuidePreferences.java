/*
 * Shows a settings screen built from the guide_prefs XML resource, and names three snapping
 * preference keys for other code to read from the same preference store.
 */
package com.dalvetec.idfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class GuidePreferences extends PreferenceActivity {
	
	public static final String PREF_SNAP_ON = "PREF_SNAP_ON";
	public static final String PREF_SNAP_DISTANCE = "PREF_SNAP_DISTANCE";
	public static final String PREF_SNAP_GRAVITY = "PREF_SNAP_GRAVITY";

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.guide_prefs);
	}
    
}
