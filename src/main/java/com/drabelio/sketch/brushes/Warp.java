/*
 * Bends a template outline along the stroke the user drags. The constructor, and transform again
 * later, scales the template so its width equals style.size. It then builds five versions of it,
 * one per cutUp value. For each version it records every moveable point as a TPoint: t is the
 * point's height as a fraction of the scaled height, and r is its horizontal offset from the
 * centre. Each onMove extends path and calls warp, which picks a version by stroke length, moves
 * its points onto the stroke and copies the result into temp for draw. onUp turns that version
 * into a Stroke, then destroy clears the stroke state.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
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

public class Warp extends Brush {
	
	/**
	 * Holds BrushManager.warpCut as it was when the dialog opened, so Cancel can put it back.
	 */
	private float prevCut = 0;
	
	/**
	 * One reshaped template per state, at indices 0 to states-1, kept in step with pts and
	 * tPoints.
	 */
	private List<PathTracer> myPaths = new LinkedList<PathTracer>();
	/**
	 * Unscaled template, kept so copy and transform can rebuild every version from it.
	 */
	private PathTracer origPath = new PathTracer();	
	/**
	 * The warped outline that draw paints; warp refreshes it and destroy rewinds it.
	 */
	public PathTracer temp = new PathTracer();
	/**
	 * For each state, one TPoint per moveable point, in the same order as that state's pts list,
	 * so index i pairs them.
	 */
	List<LinkedList<TPoint>> tPoints = new LinkedList<LinkedList<TPoint>>();
	List<LinkedList<Point>> pts = new LinkedList<LinkedList<Point>>();
	Interpolator interp = new LinearInterpolator();
	int states = 5;
	/**
	 * Version chosen by the latest warp; getStroke reads it, and it stays 0 until a warp runs.
	 */
	int index;
	
	public Warp(PathTracer path, Style style){
		super();
		type = 15;
		this.style = style;
		// A null template becomes an empty PathTracer.
		this.origPath = path != null ? path : new PathTracer();
		// This local shadows the temp field, which the constructor leaves empty.
		PathTracer temp = new PathTracer();
		temp.set(origPath);
		RectF rect = new RectF();
		origPath.computeBounds(rect, true);
		// Scale factor that makes the template style.size wide, e.g. size 40 over width 200 gives
		// 0.2.
		float mul = style.size / rect.width();
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		temp.transform(m);
		
		RectF rect1 = new RectF();
		temp.computeBounds(rect1, true);
		float h = rect1.height();
		
		for(int i = 0; i < states; i++) {
			float cut = getCut(i);
			PathTracer tmp = new PathTracer();
			tmp.set(temp);
			// Each state starts from a fresh copy of the scaled template, so the cut values never
			// stack.
			PathTracer myPath = tmp.cutUp(cut).replaceCornersWithCurves().replaceLinesWithCurves();
			myPaths.add(myPath);
			
			LinkedList<Point> ps = myPath.getMoveablePoints();
			pts.add(ps);
			
			LinkedList<TPoint> tps = new LinkedList<TPoint>();
			for(Point point : ps) {
				// E.g. top 10, height 100 and y 60 give t 0.5; centerX 20 and x 5 give r 15.
				float t = (point.y - rect1.top) / h;
				float r = rect1.centerX() - point.x;
				tps.add(new TPoint(t, r));
			}
			tPoints.add(tps);
		}
	}

	@Override
	public void onDown(int x, int y) {
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);
		points.add(new Point(x, y));
	}
	
	@Override
	public void onMove(int x, int y){
		points.add(new Point(x, y));
		if(smooth)cubicSmooth(points, path);
		else path.lineTo(x, y);

		prevX = x;
		prevY = y;
		// The outline is rebuilt on every move; onDown does not warp, so temp stays empty until
		// the first move.
		warp();
	}
	
	/**
	 * Measures the drawn path, picks a version by its length, then places each point at a distance
	 * along the path derived from t through interp times the length. Each point is pushed r along
	 * the direction that is the tangent's angle plus a quarter turn. The version is then smoothed
	 * and reconstructed.
	 */
	public void warp() {
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		float[] pos = new float[2];
		float[] tan = new float[2];
		
		index = getIndexFromLength(length);
		List<Warp.TPoint> tps = tPoints.get(index);
		List<Point> pts = this.pts.get(index);
		PathTracer myPath = myPaths.get(index);
		for(int i = 0; i < tps.size(); i++){
			Warp.TPoint tPoint = tps.get(i);
			Point point = pts.get(i);
			pm.getPosTan(interp.interpolate(1.0f, tPoint.t, 1) * length, pos, tan);
			
			// A long segment along the tangent, used only to get its angle.
			Line line = new Line(pos[0], pos[1], pos[0] + tan[0] * 10000, pos[1] + tan[1] * 10000);
			
			Point pt = tPoint.getMovedPoint(pos[0], pos[1], (float) (line.getAngle() + Math.PI / 2));
			point.x = pt.x;
			point.y = pt.y;
		}
		
		myPath.smooth();
		myPath.reconstruct();
		
		// Refreshes this version's point list so the next warp works on the path as it stands
		// after smooth and reconstruct.
		this.pts.remove(index);
		this.pts.add(index, myPath.getMoveablePoints());
		
		temp.set(myPath);
	}
	
	private float getCut(int i) {
		switch(i) {
			case 0: return 64;
			case 1: return 36;
			case 2: return 12;
			case 3: return 6;
			case 4: return 3;
			default: return 1000;
		}
	}
	
	/**
	 * Thresholds are strict, e.g. 1200 gives 2 and exactly 500 gives 0.
	 */
	private int getIndexFromLength(float length) {
		if(length > 2000) return 4;
		if(length > 1500) return 3;
		if(length > 1000) return 2;
		if(length > 500) return 1;
		return 0;
	}
	
	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		if(!path.isEmpty()) {
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2){
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	@Override
	public void onMultiUp(){
		Hand.onMultiUp();
	}
	
	@Override
	public void draw(Canvas canvas){
		style.drawPath(canvas, temp);
	}
	
	@Override
	public void drawCursor(Canvas canvas, int eventX, int eventY) {
	}
	
	@Override
	public Brush copy(){
		Style s = new Style();
		s.set(style);
		return new Warp(origPath, s);
	}
	
	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		prevCut = BrushManager.warpCut;
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.warp_desc));
		
		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Restore settings from before dialog opened
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				BrushManager.warpCut = prevCut;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;
				brushDialog.dismiss();
			}
		});
		
		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Apply settings
				BrushManager.type = 15;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}
	
	@Override
	public void destroy(){
		points.clear();
		temp.rewind();
		path.rewind();
		attributes.reset();
	}
		
	@Override
	public void redraw(Canvas canvas, Attributes attributes){
		// Paints the stored path with its stored style, without warping again.
		attributes.style.drawPath(canvas, attributes.path);
	}
	
	@Override
	public String toString(){
		return "15";
	}

	@Override
	public void createFromString(String string) {
		
	}
	
	@Override
	public Stroke getStroke(){
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(myPaths.get(index));
		attributes.style.transform(1.0f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		Style s = new Style();
		s.set(style);
		return new Stroke(new Warp(null, s), attributes);
	}
	
	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		
	}
	
	/**
	 * Rebuilds every version from origPath at the current style.size, clearing all three lists
	 * first so their indices stay aligned.
	 */
	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		PathTracer temp = new PathTracer();
		temp.set(origPath);
		RectF rect = new RectF();
		origPath.computeBounds(rect, true);
		float mul = style.size / rect.width();
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		temp.transform(m);
		
		RectF rect1 = new RectF();
		temp.computeBounds(rect1, true);
		float h = rect1.height();
		
		myPaths.clear();
		pts.clear();
		tPoints.clear();
		for(int i = 0; i < states; i++) {
			float cut = getCut(i);
			PathTracer tmp = new PathTracer();
			tmp.set(temp);
			PathTracer myPath = tmp.cutUp(cut).replaceCornersWithCurves().replaceLinesWithCurves();
			myPaths.add(myPath);
			
			LinkedList<Point> ps = myPath.getMoveablePoints();
			pts.add(ps);
			
			LinkedList<TPoint> tps = new LinkedList<TPoint>();
			for(Point point : ps) {
				float t = (point.y - rect1.top) / h;
				float r = rect1.centerX() - point.x;
				tps.add(new TPoint(t, r));
			}
			tPoints.add(tps);
		}
	}

	private class TPoint {
		float t = 0;
		float r = 0;
		
		public TPoint(float t, float r) {
			this.t = t;
			this.r = r;
		}
		
		/**
		 * Point r from (x, y) along angle, e.g. r 15 and angle PI/2 give (x, y + 15).
		 */
		public Point getMovedPoint(float x, float y, float angle) {
			return new Point(r * (float) Math.cos(angle) + x, r * (float) Math.sin(angle) + y);
		}		
	}
	
}
