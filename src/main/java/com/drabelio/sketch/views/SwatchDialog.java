/*
 * Shows a dialog listing each file ending in .swatch from the Swatches folder that loads, each
 * drawn by the swatch's own layout. show builds the dialog and stores the owner activity in a
 * static field that refresh then uses to create views, so show must run before refresh. A tap
 * makes that swatch current and dismisses the dialog. A long press asks to delete the file and, on
 * yes, calls refresh again to rebuild the list in place.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.Swatch;
import com.drabelio.sketch.SwatchManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SwatchDialog {

	/**
	 * Set by show and read by refresh and the click handlers; it holds the owner from the most
	 * recent show call.
	 */
	static Activity activity;
	private SharedPreferences prefs;

	public static void show(Activity owner,
			DialogInterface.OnDismissListener listener) {
		activity = owner;

		AlertDialog.Builder builder = new AlertDialog.Builder(owner);

		final RelativeLayout items = (RelativeLayout) owner.getLayoutInflater()
				.inflate(R.layout.swatches, null);
		builder.setView(items);

		builder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		builder.setCancelable(true);

		final AlertDialog alert = builder.create();

		// Fills the list before the dialog is shown; refresh takes the dialog so each swatch's tap
		// handler can dismiss it.
		refresh(items, alert);

		alert.setOnDismissListener(listener);

		alert.show();
	}

	public static void refresh(final View view, final AlertDialog alert) {
		// get the layout
		final LinearLayout linear = (LinearLayout) view
				.findViewById(R.id.linear);
		
		// Clearing first lets refresh run again after a delete without duplicating rows.
		linear.removeAllViews();
		
		String[] files = FileManager.getFiles("Swatches", false);

		List<String> correctFiles = new LinkedList<String>();
		
		for(String file : files) {
			if(file.endsWith(".swatch")) {
				correctFiles.add(file);
			}
		}
		
		// The filtered names replace the array, so only .swatch files count toward the empty
		// check; a folder holding a.swatch and b.txt leaves one entry.
		files = new String[correctFiles.size()];
		for(int i = 0 ; i < files.length; i++) {
			files[i] = correctFiles.get(i);
		}

		if (files.length <= 0) {

			TextView tv = new TextView(activity);
			tv.setText("You do not have any saved Swatches.");
			tv.setPadding(20, 20, 20, 20);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
			linear.addView(tv);

		} else {

			for (final String file : files) {

				FileInputStream fileIn = FileManager.getFileInputStream(
						"Swatches", file);
				BufferedInputStream buf = new BufferedInputStream(fileIn);

				try {

					// A swatch whose load throws IOException is logged and left out, while the
					// others still appear.
					final Swatch swatch = Swatch.load(buf);

					View swatchView = swatch.getLayout(activity,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SwatchManager.setSwatch(swatch);
									alert.dismiss();
								}
							}, new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											activity);
									builder.setMessage("Would you like to delete this Swatch?");
									builder.setPositiveButton("Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													FileManager.delete(
															"Swatches", file);
													// Rebuilds the open list so the deleted swatch
													// disappears without closing the swatch dialog.
													refresh(view, alert);
												}
											});

									builder.setNegativeButton("No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											});
									builder.show();
									// Returning true consumes the long press so the tap handler
									// does not also fire.
									return true;
								}

							});

					linear.addView(swatchView);
					
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						// Closed in finally so the stream is released whether or not loading
						// succeeded.
						buf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

		}

	}

}
