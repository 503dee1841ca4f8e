/*
 * Opens a dialog prefilled with the text of the first selected stroke, stored in attributes.image.
 * Ok goes to TextEditOkListener, which also gets the old text for undo. Needs Selection.init to
 * have set the context and at least one stroke selected.
 */
package com.drabelio.sketch;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class TextEditClickListener implements View.OnClickListener{
	public void onClick(View v) {
		Stroke stroke = Selection.getStroke();
		final String prevText = stroke.attributes.image;
		AlertDialog.Builder alert = new AlertDialog.Builder(Selection.context);
		EditText input = new EditText(Selection.context);
		input.setText(prevText);
		alert.setView(input);
		alert.setMessage("Enter Text:");
		alert.setPositiveButton("Ok", new TextEditOkListener(this, input, stroke, prevText));
		alert.setNegativeButton("Cancel", new TextEditCancelListener(this));
		alert.setCancelable(true);
		alert.show();
	}
}
