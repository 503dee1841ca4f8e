package com.drabelio.sketch.brushes;

import android.graphics.Canvas;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.ClipManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The knife's counterpart of Clip: wraps the strokes of a Knife (type -1). Draws nothing itself.
 * Replaying a stroke passes it to ClipManager, tagged with the clip index as its id.
 */
public class Cut extends Brush{

	int index;
	
	public Cut(int index) {
		super();
		
		// -2 matches what toString and save write out.
		type = -2;
		
		this.index = index;
	}

	@Override
	public void onDown(int x, int y) {
	}

	@Override
	public void onMove(int x, int y) {
	}

	@Override
	public Stroke onUp() {
		// A gesture always yields null, since getStroke returns null.
		return getStroke();
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		Stroke stroke = new Stroke(attributes.brush, attributes);
		stroke.id = index;
		
		ClipManager.addClips(stroke);
	}

	@Override
	public Brush copy() {
		return new Cut(index);
	}

	@Override
	public String toString() {
		return String.valueOf(-2);
	}

	@Override
	public void createFromString(String string) {
		// Only the path is restored from the string. index comes from the constructor.
		this.path = PathTracer.createPathFromString(string);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attr) throws IOException {
		buf.write(Integer.toString(-2));
	}
}
