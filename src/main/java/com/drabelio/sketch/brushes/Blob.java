/*
 * Grows a filled shape while one finger is down. onDown starts a chain of 100 ms timer tasks, and
 * each task stamps a scaled copy of a fixed round head shape at the latest touch position and
 * unions it into the blob path. onMove tracks the position, and onUp stops the chain and turns the
 * blob into a Stroke through getStroke. The timer thread writes blob while draw and getStroke read
 * it, so every access locks on blob itself. Two-finger gestures go to Hand.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Blob extends Brush {
	
	/**
	 * Template shape centred on the origin with radius 100, so the timer scales it by
	 * style.size/100f; a size of 20 gives a radius of about 20.
	 */
	private PathTracer head = new PathTracer();
	private PathTracer blob = new PathTracer();
	private boolean multi;
	private boolean stopBlob;
	/**
	 * onDown replaces this with a fresh object each time. A pending task compares it with the
	 * token it captured, so a chain from an earlier gesture ends even after onDown sets stopBlob
	 * back to false; volatile lets the timer thread see the new reference.
	 */
	private volatile Object blobToken;
	
	public Blob(Style style, boolean smooth) {
		this.type = 0;
		this.smooth = true;
		this.style = style;
		
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
		
		// Build the blob head shape from alternating inner and outer points
		PathTracer temp = new PathTracer();
        float radius = 100;
        int sides = 4;
        // Odd i are shifted by half a step, so with 4 sides the eight points fall every 45
        // degrees.
        float offset =  (float)Math.PI/sides;
        float point_angle = 2f*(float)Math.PI/(float)sides;
        float radius2 = 100;
        
        int x= 0;
        int y = 0;
        
        List<Point> pts = new LinkedList<Point>();
        
        // For i=1 the angle is pi/4, giving (70,70) after truncating 70.7; for i=2 it is pi/2,
        // giving (0,100); and so on up to i=8 at 2*pi, giving (100,0). Both radii are 100, so the
        // points lie on one circle.
        for( int i=1; i<(sides*2+1); i++) {
        	if(i%2!=0) {
                x = (int)(radius2*Math.cos(i/2*point_angle+offset));
                y = (int)(radius2*Math.sin(i/2*point_angle+offset));
                pts.add( new Point(x,y));
        	}
        	else {
                x = (int)(radius*Math.cos(i/2 * point_angle));
                y = (int)(radius*Math.sin(i/2 * point_angle));
    			pts.add( new Point(x,y));
        	}
        }
        PathManager.smoothPath(pts, temp);
        head.set(temp);
	}
	
	@Override
	public void onDown(int x, int y) {
		// destroy sets stopBlob to true and clears the old blob, so the false assignment must come
		// after it.
		this.destroy();
		stopBlob = false;
		blobToken = new Object();
		addBlobTask();
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);
		points.add(new Point(x,y));
	}
	
	// Every 100 ms, merges the head shape at the last position into the blob until stopped
	private void addBlobTask() {
		// Each task gets its own Timer, cancels it when it runs so its thread ends, and schedules
		// a new one. This repeats until stopBlob or a changed token breaks the chain.
		final Timer timer = new Timer();
		final Object token = blobToken;
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				synchronized(blob) {
				if(!stopBlob && token == blobToken) {
					PathTracer temp = new PathTracer();
					temp.set(head);
					Matrix m = new Matrix();
					// Scaling happens around the origin first, then postTranslate moves the shape
					// onto the last touch point.
					m.setScale(style.size/100f, style.size/100f);
					m.postTranslate(prevX, prevY);
					temp.transform(m);
					PathTracer temp2 = new PathTracer();
					temp2.set(blob);
					
					PathTracer pt;
					try {
						pt = PathTracer.union(temp2, temp);
						blob.set(pt);
					}catch(Exception ex) {}
					addBlobTask();
				}
				}
			}
        }, 100);
	}
	
	public void onMove(int x, int y) {
		// Single-finger moves are ignored while a two-finger gesture is active.
		if(!multi) {
			points.add(new Point(x,y));
			if(smooth)
				quadSmooth(points, path);
			else
				path.lineTo(x, y);
			prevX = x;
			prevY = y;
		}
	}
	
	public Stroke onUp() {
		stopBlob = true;
		Stroke stroke = null;
		if(!multi) {
			// A tap whose path holds only the moveTo gets a line to the last point, or a one-pixel
			// diagonal for a single point, so the path is not empty.
			if(path.isEmpty() && !points.isEmpty()) {
				Point p = points.get(0);
				path.moveTo(p.x, p.y);
				if(points.size()>1) {
					Point p2 = points.get(points.size()-1);
					path.lineTo(p2.x, p2.y);
				}
				else
					path.lineTo(p.x+1, p.y+1);
			}
			// The stroke must be built before destroy, which clears points and the blob.
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}
	
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		this.destroy();
		multi = true;
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	public void draw(Canvas canvas) {
		synchronized(blob) {
			style.drawPath(canvas, blob);
		}
	}
	
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Blob(s, smooth);
	}
	
	public void destroy() {
		stopBlob = true;
		points.clear();
		path.rewind();
		synchronized(blob) {
			blob.rewind();
		}
		this.attributes.reset();
		multi = false;
	}
	
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}
	
	public Stroke getStroke() {
		// points is set before copy() so that the copied attributes carry them. The blob is copied
		// under the lock and then passed through Camera.applyMatrix.
		this.attributes.points = points;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		synchronized(blob) {
			path.set(blob);
		}
		attributes.path = Camera.applyMatrix(path);
		return new Stroke(copy(), attributes);
	}
	
	public void drawCursor(Canvas canvas, int x, int y) {
		// Draws a 10-pixel cross centred on the touch point.
		canvas.drawLine(x-5, y, x+5, y, cursor);
		canvas.drawLine(x, y-5, x, y+5, cursor);
	}
	
	/**
	 * Sets up the dialog box for this brush.
	 */
	 public void setupDialog(final BrushDialog brushDialog) {
	     prevSmooth = BrushManager.freeSmooth;
         
   	     TextView desc = (TextView) brushDialog.findViewById(R.id.description);
         desc.setText(Container.res.getText(R.string.simple_desc));
         
	     Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
         restore.setOnClickListener(new View.OnClickListener() {
 	    	public void onClick(View view) {
 	    		
 	    	}
 	     });
         
         Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
         cancel.setOnClickListener(new View.OnClickListener() {
 	    	// Puts back the saved prev values of the finger filters, smoothing and guide, so the
 	    	// dialog's changes are undone.
 	    	public void onClick(View view) {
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
         ok.setOnClickListener(new View.OnClickListener() {
 	    	public void onClick(View view) {
 	    		// Type 0 matches this brush's type and its toString value.
 	    		BrushManager.type = 0;
                 BrushManager.create();
                 Symmetry.init();
 	    		brushDialog.dismiss();
 	    	}
 	     });   
	}
	
	public String toString() {
		return "0";
	}

	@Override
	public void createFromString(String string) {}

	public void save(BufferedWriter buf, Attributes attrs) throws IOException {}

}
