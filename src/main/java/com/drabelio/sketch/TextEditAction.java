/*
 * Undoable text edit: it holds the stroke with the text before and after the edit, writes one or
 * the other into attributes.image, then redraws.
 */
package com.drabelio.sketch;

class TextEditAction extends Action {
	final TextEditOkListener outer;
	private final Stroke stroke;
	private final String value;
	private final String prevText;

	TextEditAction(TextEditOkListener outer, Stroke stroke, String value, String prevText) {
		this.outer = outer;
		this.stroke = stroke;
		this.value = value;
		this.prevText = prevText;
	}

	public void redo() {
		stroke.attributes.image = value;
		LayersManager.redrawAndShowDialog();
	}

	public void undo() {
		stroke.attributes.image = prevText;
		LayersManager.redrawAndShowDialog();
	}

}
