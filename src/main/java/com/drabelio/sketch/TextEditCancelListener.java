/*
 * Closes the text dialog on Cancel without changing the stroke, so no action is recorded.
 */
package com.drabelio.sketch;

import android.content.DialogInterface;

class TextEditCancelListener implements DialogInterface.OnClickListener{
	final TextEditClickListener outer;

	TextEditCancelListener(TextEditClickListener outer) {
		this.outer = outer;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}
