/*
 * A brush with type -4 that ignores all touch input and draws nothing live. Redrawing it wraps the
 * given attributes in a Stroke tagged with this clip's index as its id and hands it to
 * ClipManager. Saving and toString both produce -4, createFromString rebuilds the path through
 * PathTracer, and onUp returns getStroke, which is null.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.ClipManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.BrushDialog;

import java.io.BufferedWriter;
import java.io.IOException;

public class Clip extends Brush{

	/**
	 * Id stamped on every stroke this brush passes to ClipManager; copy carries it over.
	 */
	int index;
	
	public Clip(int index) {
		super();
		
		type = -4;
		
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
		
		return getStroke();
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		
	}

	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		
	}

	@Override
	public void onMultiUp() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		
		// A new Stroke is built on each redraw.
		Stroke stroke = new Stroke(attributes.brush, attributes);
		stroke.id = index;
		
		ClipManager.addClips(stroke);
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		
	}
	
	@Override
	public Brush copy() {
		
		return new Clip(index);
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public Stroke getStroke() {
		
		return null;
	}
	
	@Override
	public void setupDialog(BrushDialog d){}

	@Override
	public String toString() {
		
		return String.valueOf(-4);
	}

	@Override
	public void createFromString(String string) {
		
		this.path = PathTracer.createPathFromString(string);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attr) throws IOException {
		
		buf.write(Integer.toString(-4));
	}

}
