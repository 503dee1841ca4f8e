/*
 * Draws a plain freehand line through the touch points. onDown clears the last stroke, copies the
 * style into attributes and turns its shadow on. onMove adds points and extends path with
 * cubicSmooth or straight segments. onUp finishes with cubicSmooth2, clears the shadow and returns
 * a Stroke whose points and path are mapped back through the camera's reverse matrix. A two-finger
 * gesture sets multi, which makes onMove and onUp ignore touches until destroy clears it.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Simple extends Brush {

	/**
	 * True from onMultiDown until the next destroy; while it is set, single-touch moves are
	 * ignored and onUp returns null.
	 */
	private boolean multi;

	public Simple(Style style, boolean smooth){
		type = 0;
		this.smooth = true;
		
		this.style = style;
		
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1.0f, 1.0f, 1.0f, Color.LTGRAY);
	}
	
	@Override
	public void onDown(int x, int y) {
		destroy();
		
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);
		points.add(new Point(x,y));
		
		// The shadow is on only while drawing; onUp clears it before the stroke is captured.
		style.applyShadowLayer();
	}
	
	boolean dots = false;

	@Override
	public void onMove(int x, int y) {
		if(multi)
			return;
		
		points.add(new Point(x, y));
		
		if(smooth)
			cubicSmooth(points, path);
		else
			path.lineTo(x, y);
		prevX = x;
		prevY = y;
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		if(!multi){
			// If smoothing leaves path empty and dots is set, a fallback segment is added so a tap
			// still draws: from the first point to the last, or a 1 px diagonal for a single
			// point.
			cubicSmooth2(points, path);
			if(path.isEmpty() && !points.isEmpty() && dots){
				Point p = points.get(0);
				path.moveTo(p.x, p.y);
				if(points.size() > 1){
					Point point = points.get(points.size()-1);
					path.lineTo(point.x, point.y);
				}else{
					path.lineTo(p.x + 1.0f, p.y + 1.0f);
				}
			}
			 
			 style.clearShadowLayer();
			 stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		// Set after destroy, which clears it, so the rest of the gesture is ignored until the next
		// onDown.
		multi = true;
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas canvas) {
		style.drawPath(canvas, path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Simple(s, smooth);
	}

	@Override
	public void destroy() {
		points.clear();
		path.rewind();
		attributes.reset();
		multi = false;
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points){
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		//transform path back to 1:1 position and original stroke size
		PathTracer path = new PathTracer();
		// A copy is needed because destroy rewinds this.path right after onUp takes the stroke.
		path.set(this.path);
		// Divides out the current sizeMul so the stored style has its base size.
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}
	
	@Override
	public void setupDialog(final BrushDialog brushDialog){
		// Cancel restores smoothing from this value and restores the other helpers from their own
		// prev fields.
		prevSmooth = BrushManager.freeSmooth;
		
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.simple_desc));
		
		final Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		final Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				FatFinger.mode = FatFinger.prevMode;
				
				 LazyFinger.active = LazyFinger.prevActive;
				 LazyFinger.radius = LazyFinger.prevRadius;
				 
				 TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				 
				 BrushManager.freeSmooth = prevSmooth;
				 
				 FatFinger.mode = FatFinger.prevMode;
				 
				 TangentGuide.active = TangentGuide.prevActive;
				brushDialog.dismiss();
			}
		});

		final Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BrushManager.type = 0;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		// Matches the type number 0 that save writes first.
		return "0";
	}
	
	@Override
	public void createFromString(String s){
		// Replaces path with the one parsed from s; points are not rebuilt.
		path = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Written format: the type number 0, two 'b' characters, then the path as PathTracer.save
		// writes it.
		buf.write(Integer.toString(0));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}
}
