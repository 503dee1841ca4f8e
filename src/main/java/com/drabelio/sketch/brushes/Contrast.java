/*
 * A freehand brush that keeps only the touch points where the image underneath shows enough local
 * colour variation. onDown and onMove test each position with getContrast and add the point only
 * when the score is above 20; the path is rebuilt from those points. onUp makes sure the path is
 * not empty, then getStroke maps the points and path back through the camera's reverse matrix into
 * a Stroke. Two-finger gestures go to Hand and set multi, which makes onMove and onUp ignore the
 * touch until destroy clears it. setupDialog wires the dialog buttons either to restore the
 * touch-assist snapshots or to switch BrushManager to type 0.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Debugger;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Contrast extends Brush {
	
	/**
	 * Set by onMultiDown and cleared only by destroy, so it blocks point collection and stroke
	 * creation for the rest of a two-finger gesture.
	 */
	private boolean multi;
	
	public Contrast(Style style, boolean smooth){
		super();
		type = 0;
		this.smooth = true;
		this.style = style;
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
        cursor.setStrokeJoin(Paint.Join.ROUND);
        cursor.setStrokeCap(Paint.Cap.ROUND);
        cursor.setStrokeWidth(1);
        cursor.setShadowLayer(1,1,1,Color.LTGRAY);
	}
	
	public void onDown(int x, int y){
		// Clears any points, path and attributes left from the last gesture before the first point
		// is tested.
		destroy();
		prevX = x;
		prevY = y;
		attributes.style.set(style);

		int c = getContrast(x, y);
		Debugger.print("contrast = " + c);
		if(c > 20){
			points.add(new Point(x, y));
		}
		
		style.applyShadowLayer();
	}
	
	public void onMove(int x, int y){
		if(!multi){			
			int c = getContrast(x, y);
			Debugger.print("contrast = " + c);
			if(c > 20){
				points.add(new Point(x, y));
			}
	
			// The smoothed path is rebuilt from the whole point list on each move, so points
			// rejected by the contrast test never reach the curve.
			if(smooth){
				cubicSmooth(points, path);
			}else{
				path.lineTo(x, y);
			}
			prevX = x;
			prevY = y;
		}
	}
	
	public Stroke onUp(){
		Stroke stroke = null;
        if(!multi){

            // When the path is empty but points were kept, a path is built from them. A single
            // point at (10,10) becomes a segment to (11,11), so a tap still leaves a visible mark.
            if(path.isEmpty() && !points.isEmpty()){
                Point p = points.get(0);
                path.moveTo(p.x, p.y);
                if(points.size() > 1){
                    Point last = points.get(points.size()-1);
                    path.lineTo(last.x, last.y);
                }else{
                    path.lineTo(p.x  + 1, p.y + 1);
                }
            }
			
			style.clearShadowLayer();
			stroke = getStroke();
		}
		// Runs whether or not a stroke was built, so the next gesture starts with multi false and
		// no points.
		destroy();
		return stroke;
	}
	
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		multi = true;
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	public void onMultiUp(){
		Hand.onMultiUp();
	}
	
	public void draw(Canvas canvas){
		style.drawPath(canvas, path);
	}
	
	public Brush copy(){
		Style s = new Style();
		s.set(style);
		return new Contrast(s, smooth);
	}

	public void destroy() {
		points.clear();
		path.rewind();
		attributes.reset();
		multi = false;
	}

	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}
	
	public Stroke getStroke(){
		// Points are copied before transforming, so the live points stay in screen space until
		// destroy clears them.
		List<Point> tPoints = new LinkedList<>();
		for(Point p : points){
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		attributes.points = tPoints;
		Attributes atr = attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		// Divides the copied style's size by BrushManager.sizeMul, so the saved stroke does not
		// keep the current size multiplier.
		atr.style.transform(1f/BrushManager.sizeMul);
		atr.path = Camera.applyReverseMatrix(path);
		// The stroke gets a copy of this brush rather than this instance, which keeps drawing and
		// clearing its own state.
		return new Stroke(copy(), atr);
	}

	public void drawCursor(Canvas canvas, int x, int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}
	
	@Override
	public void setupDialog(final BrushDialog brushDialog){
		// Snapshot that the cancel button writes back to BrushManager.freeSmooth.
		prevSmooth = BrushManager.freeSmooth;

		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.simple_desc));
		
		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {

			}
		});
		
		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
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
		
		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Confirming makes BrushManager rebuild its brush as type 0, the same id that
				// toString and save use.
				BrushManager.type = 0;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		return "0";
	}

	@Override
	public void createFromString(String s) {
		path = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Record layout is "0", "b", "b", then the path. createFromString receives only the path
		// part.
		buf.write(Integer.toString(0));
		buf.write("b");
		
		buf.write("b");
		attrs.path.save(buf);
	}
	
	private int getContrast(int x, int y){
		int size = 10;
		// A new 10x10 bitmap is allocated on every call, which means on every touch event.
		BitmapDrawable bd = new BitmapDrawable(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
		bd.setBounds(0, 0, size, size);
		Canvas cd = new Canvas(bd.getBitmap());
		
		// The offset puts the touch point at pixel (5,5) of the small bitmap, so the samples below
		// are centred on the touch.
		cd.drawBitmap(LayersManager.image, -x + 5, -y + 5, null);
		Bitmap bm = bd.getBitmap();

		int rCeil = 0;
		int gCeil = 0;
		int bCeil = 0;
		
		int rFloor =0;
		int gFloor =0;
		int bFloor =0;
		
		int t = 0;
		
		boolean edge = false;

		// sample random pixels around the touch point and track the colour range
		for(int i = 0 ; i < 20; i ++){
			float angle = (float)UsefulMethods.rand(0, 359);
			float radius = (float)UsefulMethods.rand(0, 5);
			int px = (int) (5 + radius * Math.cos(angle));
			int py = (int) (5 + radius * Math.sin(angle));
			
			// Samples must fall strictly inside (0, size), so row and column 0 are never read.
			if(px < size && px > 0 && py < size && py > 0){
				int clr = bm.getPixel(px, py);
				
				if(Color.alpha(clr) > 0){
					if(t == 0){
						rCeil = Color.red(clr);
						rFloor = Color.red(clr);
						gCeil = Color.green(clr);
						gFloor = Color.green(clr);
						bCeil = Color.blue(clr);
						bFloor = Color.blue(clr);
					}else{
						rCeil = Math.max(rCeil, Color.red(clr));
						rFloor = Math.min(rFloor, Color.red(clr));
						
						gCeil = Math.max(gCeil, Color.green(clr));
						gFloor = Math.min(gFloor, Color.green(clr));
						
						bCeil = Math.max(bCeil, Color.blue(clr));
						bFloor = Math.min(bFloor, Color.blue(clr));
					}
					t++;
				}else{
					// A transparent sample marks the patch as touching the image edge.
					edge = true;
				}
			}
		}
		
		
		// With no opaque sample the score stays 0 even at an edge. Any opaque sample plus any
		// transparent one gives 255. Otherwise the score is the mean of the three channel ranges:
		// ranges 30, 12 and 0 give 42/3 = 14, below the threshold of 20, so the point is dropped.
		int i = 0;
		if(t > 0){
			if(edge){
				i = 255;
			}else{
				i = (int) ((rCeil - rFloor + (gCeil-gFloor)+ (bCeil - bFloor))/3 * 1);
			}
		}
		
		return i;
	}
	
}
