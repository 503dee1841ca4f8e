/*
 * Builds a closed freehand polygon stroke. onDown clears earlier state and applies the style's
 * shadow, onMove records each touch point and extends the outline, and onUp closes the path and
 * turns it into a Stroke mapped out of screen coordinates. getStroke reads `points` and `path`, so
 * destroy must not run before it. In round mode the outline starts and ends at the center of the
 * chord from the first to the latest point, so the shape fans out from there. Multi-pointer events
 * go to Hand after the unfinished stroke is cleared, and setupDialog links the dialog's Round
 * toggle to BrushManager.freeRound.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FreePoly extends Brush {
	
	boolean round;
	boolean prevRound;
	
	public FreePoly(Style style, boolean smooth, boolean round) {
		// The value 2 is the same tag that toString returns, that save writes first, and that the
		// OK button stores in BrushManager.type.
		type = 2;
		this.style = style;
		this.smooth = true;
		this.round = round;
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}

	/**
	 * destroy runs first, so points or path left by a gesture that never reached onUp don't join
	 * this one.
	 */
	public void onDown(int x, int y) {
		destroy();
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		points.add(new Point(x, y));
		attributes.style.set(style);
		style.applyShadowLayer();
	}

	public void onMove(int x, int y) {
		points.add(new Point(x, y));
		List<Point> pts = new LinkedList<Point>();
		// In round mode the list is the center, then every collected point, then the center again,
		// and it is rebuilt from scratch on each move.
		if(round){
			Point startPoint = points.get(0);
			Point endPoint = points.get(points.size()-1);
			Line line = new Line(startPoint, endPoint);
			Point center = line.getCenter();
			pts.add(center);
			for(Point point : points) pts.add(point);
			pts.add(center);
		}
		// The smooth branch receives the whole point list on each move, while the other branch
		// only appends one segment to the path.
		if(smooth)
			smooth(round ? pts : points, path);
		else
			path.lineTo(x, y);
		prevX = x;
		prevY = y;
	}

	/**
	 * Returns null when the path is empty, and clears state in either case.
	 */
	public Stroke onUp() {
		Stroke stroke = null;
		if (!path.isEmpty()) {
			path.close();
			// The shadow is cleared before getStroke, so the Style that copy() duplicates for the
			// stored brush doesn't carry the preview shadow.
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	public void onMultiUp() {
		Hand.onMultiUp();
	}

	/**
	 * Closes a temporary copy, so the live path stays open and later moves can still extend it.
	 */
	public void draw(Canvas canvas) {
		PathTracer temp = new PathTracer();
		temp.set(path);
		temp.close();
		style.drawPath(canvas, temp);
	}

	/**
	 * The new brush gets its own Style, so later edits to this brush's style don't reach strokes
	 * already made.
	 */
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new FreePoly(s, smooth, round);
	}

	public void destroy() {
		path.rewind();
		points.clear();
		attributes.reset();
	}

	/**
	 * Draws from the stored attributes, not from this brush's live path.
	 */
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	/**
	 * Maps each point and the path through Camera's reverse matrix and passes 1/sizeMul to the
	 * style (0.5 when sizeMul is 2) before wrapping a copy of this brush.
	 */
	public Stroke getStroke() {
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		// The points are set on this.attributes before copy(), so the copy carries them.
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}

	public void drawCursor(Canvas canvas, int x, int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}
	
	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		// Snapshot used by the cancel button to restore BrushManager.freeRound.
		prevRound = round;
		((TableRow) brushDialog.findViewById(R.id.toggle2_row)).setVisibility(View.VISIBLE);
		TextView desc = ((TextView) brushDialog.findViewById(R.id.description));
		desc.setText(Container.res.getText(R.string.free_poly_desc));
		((TextView) brushDialog.findViewById(R.id.toggle2_text)).setText("Round");
		final ToggleButton t2 = ((ToggleButton) brushDialog.findViewById(R.id.toggle2));
		t2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Writes only BrushManager.freeRound; this instance's round field stays as it was.
				BrushManager.freeRound = isChecked;
			}});
		// The listener is already attached here, so this call sets freeRound to round at once.
		t2.setChecked(round);
		Button restore = ((Button) brushDialog.findViewById(R.id.restore_btn));
		restore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Turns Round on, and through the listener sets freeRound to true.
				t2.setChecked(true);
			}});
		Button cancel = ((Button) brushDialog.findViewById(R.id.cancel_btn));
		cancel.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				// Cancel puts back the prev* snapshots of the touch-helper settings and of
				// freeRound.
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.mode = FatFinger.prevMode;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				TangentGuide.active = TangentGuide.prevActive;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				BrushManager.freeRound = prevRound;
		        brushDialog.dismiss();
		    }});
        Button ok = ((Button) brushDialog.findViewById(R.id.ok_btn));
		ok.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				BrushManager.type = 2;
				BrushManager.create();
				Symmetry.init();
		        brushDialog.dismiss();
		    }});
	}

	@Override
	public String toString() {
		return "2";
	}

	@Override
	public void createFromString(String s) {
		// Replaces only the path; points, style and round are left as they were.
		path = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Record layout: the tag 2, two "b" markers, then the stored path.
		buf.write(Integer.toString(2));
    	buf.write("b");
    	buf.write("b");
		attrs.path.save(buf);
	}

}
