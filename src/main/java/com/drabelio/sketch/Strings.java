package com.drabelio.sketch;

import android.content.Context;
import android.content.res.Resources;

/**
 * Localized strings of the app. init keeps the resources they are read from.
 */
public class Strings {

	public static Resources res;

	public static void init(Context context) {
		res = context.getResources();
	}
}
