/*
 * Writes debug messages to the Android log under one tag; the overloads append a number or string
 * to the text.
 */
package custom.utils;

import android.util.Log;

/** Debug output to the log. */
public class Debugger {
    private static final String TAG = "Debugger";

    public static void print(String s) {
        Log.d(TAG, String.valueOf(s));
    }

    public static void print(String s, int value) {
        print(s + value);
    }

    public static void print(String s, String value) {
        print(s + value);
    }
}
