/*
 * Shows an upgrade dialog from the full_dialog layout with two buttons. One opens the full
 * version's store page through an ACTION_VIEW intent, the other just closes the dialog.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvetec.idfree.R;

public class FullDialog {

	public static final int CLOSE = 0;
	
	private SharedPreferences prefs;
	private LinearLayout linear;
	
	private static Context context;
	
	public static void show(final Activity activity) {
		// Kept in a static field on each call.
		context = activity.getBaseContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        RelativeLayout items = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.full_dialog, null);
		
		builder.setView(items);
		builder.setPositiveButton("Get Full Version", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String uri = "market://details?id=com.example.sketchfull";
				// The market URI is opened by whichever app handles it. If no app does,
				// startActivity throws ActivityNotFoundException.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				activity.startActivity(i);
				dialog.dismiss();
			}
		});
                builder.setCancelable(true);
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss();
        		}
      		});
                builder.show();
	}
	
}
