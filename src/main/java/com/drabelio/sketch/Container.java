package com.drabelio.sketch;

import android.content.res.Resources;
import android.os.Handler;

/**
 * Global hooks for the drawing code: the handler of the current screen (messages are sent with
 * sendEmptyMessage) and its resources. The screens set both before the drawing code runs.
 */
public class Container {

	public static Handler handler;
	public static Resources res;

}
