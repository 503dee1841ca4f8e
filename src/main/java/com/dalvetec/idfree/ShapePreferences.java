/*
 * Settings screen loaded from R.xml.shape_prefs. The constants hold preference key strings, and
 * PREF_SNAP_ROTATE's stored key is "PREF_SNAPE_ROTATE", so lookups must go through the constant.
 */
package com.dalvetec.idfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ShapePreferences extends PreferenceActivity {

	public static final String PREF_ALIGN_ON = "PREF_ALIGN_ON";
	public static final String PREF_ALIGN_DISTANCE = "PREF_ALIGN_DISTANCE";
	public static final String PREF_SNAP_ROTATE = "PREF_SNAPE_ROTATE";
	public static final String PREF_SKEWABLE = "PREF_SKEWABLE";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.shape_prefs);
	}

}
