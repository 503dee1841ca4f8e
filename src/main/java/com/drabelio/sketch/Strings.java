package com.drabelio.sketch;

import android.content.Context;

/**
 * Localized strings of the app. The main program's strings are literals in its code, so init has
 * nothing to load.
 */
public class Strings {

	public static void init(Context context) {
	}
}
