/*
 * Stand-in for the analytics library's TrackedActivity (not available here): a plain Activity
 * that tracks nothing. ProjectManager, HelpCenter and GoogleImageSearch extend it.
 */
package google.analytics.easytracker;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
