/*
 * Applies the entered text, trimmed, to the stroke on Ok. Input that is empty after trimming is
 * ignored and the stroke is left unchanged. Otherwise the text is set, the layers are redrawn and
 * a TextEditAction holding the old and new text is recorded.
 */
package com.drabelio.sketch;

import android.content.DialogInterface;
import android.widget.EditText;

class TextEditOkListener implements DialogInterface.OnClickListener {
	final TextEditClickListener outer;
	private final EditText input;
	private final Stroke stroke;
	private final String prevText;

	TextEditOkListener(TextEditClickListener outer, EditText input, Stroke stroke, String prevText) {
		this.outer = outer;
		this.input = input;
		this.stroke = stroke;
		this.prevText = prevText;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		String value = input.getText().toString().trim();
		if(value.compareTo("") != 0){
			stroke.attributes.image = value;
			LayersManager.redrawAndShowDialog();
			ActionManager.add(new TextEditAction(this, stroke, value, prevText));


		}
	}
}
