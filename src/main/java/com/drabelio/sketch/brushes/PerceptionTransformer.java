/*
 * Applies a four-corner perspective warp to one layer with draggable handles. init takes the layer
 * bounds and sets up two identical corner quads, src as the fixed reference and dst as the
 * handles, plus twelve border points that mark a 3×3 guide grid. onDown picks the nearest corner,
 * onMove moves it with edge and mirror snapping and maps the grid through the src-to-dst
 * perspective, and draw paints the handles and grid. destroy maps both quads into canvas space,
 * warps the layer, and records an undoable action. All state is static, so only one warp can be in
 * progress, and init must run before the other methods.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.LayersManager;

import custom.utils.UsefulMethods;

public class PerceptionTransformer
{
	private static Layer layer;
	
	/**
	 * Each array holds four corners as x,y pairs in the order top-left, top-right, bottom-right,
	 * bottom-left; src stays fixed while the handles in dst move.
	 */
	private static float[]
			src,
			dst;	
	
	/**
	 * Twelve points around the bounds border at thirds of the width and height; dst2 is src2
	 * mapped through the current warp for drawing.
	 */
	private static float[]
			src2,
			dst2;
	private static Matrix matrix;
	
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Even index into dst of the dragged corner: 0, 2, 4 or 6.
	 */
	private static int point;
	
	private static RectF bounds;	
	
	static
	{
		matrix = new Matrix();
		bounds = new RectF();
	}
	
	public static void init(Layer layer)
	{	
		PerceptionTransformer.layer = layer;
		
		matrix.reset();
		
		bounds = new RectF();
		layer.computeBounds2(bounds, false);
		
		// dw and dh are the layer size as fractions of the screen; 1 or more on either axis means
		// the layer is at least as large as the screen.
		float dw = bounds.width() / Camera.screen_w;
		float dh = bounds.height() / Camera.screen_h;
		
		if (dw >= 1 || dh >= 1)
		{			
			float nw = 0, nh = 0;
			if (dw > dh)
			{
				// For a layer at least as large as the screen, the handles become a box centred on
				// the screen, half the screen on the wider axis, with the other side from
				// UsefulMethods.getAdjustedValue.
				nw = Camera.screen_w/2;
				nh = UsefulMethods.getAdjustedValue((int) bounds.width(), Camera.screen_w/2, (int) bounds.height());
			}
			else
			{
				nh = Camera.screen_h/2;
				nw = UsefulMethods.getAdjustedValue((int) bounds.height(), Camera.screen_h/2, (int) bounds.width());
			}
			
			// src and dst start equal, so the first poly-to-poly mapping is the identity and
			// nothing is warped until a corner moves.
			src = new float[] {
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 - nh/2, //1
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 - nh/2, //2
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 + nh/2, //3
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 + nh/2  //4 
			};
			
			dst = new float[] {
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 - nh/2, //1
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 - nh/2, //2
					Camera.screen_w/2 + nw/2, Camera.screen_h/2 + nh/2, //3
					Camera.screen_w/2 - nw/2, Camera.screen_h/2 + nh/2  //4 
			};
		}
		else
		{
			src = new float[] {
					bounds.left, bounds.top, //1
					bounds.right, bounds.top, //2
					bounds.right, bounds.bottom, //3
					bounds.left, bounds.bottom  //4
			};
			
			dst = new float[] {
					bounds.left, bounds.top, //1
					bounds.right, bounds.top, //2
					bounds.right, bounds.bottom, //3
					bounds.left, bounds.bottom  //4
			};
		}
		
		src2 = new float[] {
				bounds.left, bounds.top, //1
				bounds.left +  (bounds.width()/3f), bounds.top, //2
				bounds.left +  ((bounds.width()*2f)/3f), bounds.top, //3
				bounds.right, bounds.top, //4
				
				bounds.right, bounds.top + (bounds.height()/3f), //5
				bounds.right, bounds.top + ((bounds.height()*2f)/3f), //6

				bounds.right, bounds.bottom, //7
				bounds.left +  ((bounds.width()*2f)/3f), bounds.bottom, //8
				bounds.left +  (bounds.width()/3f), bounds.bottom, //9
				bounds.left, bounds.bottom, //10
				
				bounds.left, bounds.top + ((bounds.height()*2f)/3f), //11
				bounds.left, bounds.top + (bounds.height()/3f) //12
		};		
		
		dst2 = new float[] {
				bounds.left, bounds.top, //1
				bounds.left +  (bounds.width()/3f), bounds.top, //2
				bounds.left +  ((bounds.width()*2f)/3f), bounds.top, //3
				bounds.right, bounds.top, //4
				
				bounds.right, bounds.top + (bounds.height()/3f), //5
				bounds.right, bounds.top + ((bounds.height()*2f)/3f), //6

				bounds.right, bounds.bottom, //7
				bounds.left +  ((bounds.width()*2f)/3f), bounds.bottom, //8
				bounds.left +  (bounds.width()/3f), bounds.bottom, //9
				bounds.left, bounds.bottom, //10
				
				bounds.left, bounds.top + ((bounds.height()*2f)/3f), //11
				bounds.left, bounds.top + (bounds.height()/3f) //12
		};
		
		dim.setAlpha(80);
	}
	
	public static void draw(Canvas canvas)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);
		if (hsv[2] < 0.5f)
			paint.setColor(Color.WHITE);
		else			
			paint.setColor(Color.BLACK);		
		dim.setColor(paint.getColor());
		// Alpha is set again after setColor, since setColor also replaces the alpha of the paint.
		dim.setAlpha(80);
		
		canvas.drawCircle(dst[0], dst[1], 10, paint);
		canvas.drawCircle(dst[2], dst[3], 10, paint);
		canvas.drawCircle(dst[4], dst[5], 10, paint);
		canvas.drawCircle(dst[6], dst[7], 10, paint);		
		
		canvas.drawLine(dst[0], dst[1], dst[2], dst[3], paint);
		canvas.drawLine(dst[2], dst[3], dst[4], dst[5], paint);
		canvas.drawLine(dst[4], dst[5], dst[6], dst[7], paint);
		canvas.drawLine(dst[6], dst[7], dst[0], dst[1], paint);
		
		// Indices 0, 6, 12 and 18 are grid points 1, 4, 7 and 10, the four outer corners, so these
		// lines outline the warped grid.
		canvas.drawLine(dst2[0], dst2[1], dst2[6], dst2[7], dim);
		canvas.drawLine(dst2[6], dst2[7], dst2[12], dst2[13], dim);
		canvas.drawLine(dst2[12], dst2[13], dst2[18], dst2[19], dim);
		canvas.drawLine(dst2[18], dst2[19], dst2[0], dst2[1], dim);
		
		// Each line joins a top third point to the matching bottom one, giving the two vertical
		// dividers of the 3×3 grid.
		canvas.drawLine(dst2[2], dst2[3], dst2[16], dst2[17], dim);
		canvas.drawLine(dst2[4], dst2[5], dst2[14], dst2[15], dim);		
		
		// Each line joins a right-edge third point to the matching left one, giving the two
		// horizontal dividers.
		canvas.drawLine(dst2[8], dst2[9], dst2[22], dst2[23], dim);
		canvas.drawLine(dst2[10], dst2[11], dst2[20], dst2[21], dim);
	}
	
	public static void onDown(int x, int y)
	{
		point = getClosestPoint(x, y);
	}
	
	public static void onMove(int x, int y)
	{
		// point is an even index, so point and point+1 are the x and y of the same corner.
		dst[point] = x;
		dst[point+1] = y;
		
		if (point == 0)
		{
			// Edge snap: within 10 pixels, the corner lines up with its neighbour, here the
			// bottom-left x and the top-right y, keeping edges straight.
			if (Math.abs(dst[0] - dst[6]) < 10) dst[0] = dst[6];
			if (Math.abs(dst[1] - dst[3]) < 10) dst[1] = dst[3];
			
			int x1, y1;
			
			x1 = getCenterX();
			y1 = getCenterY();
			
			// Mirror snap about the quad centre, example: centre 200, dst[2] 300 and dst[0] 105
			// give distances 95 and 100, under 10 apart, so dst[0] becomes 200 - (300 - 200) =
			// 100.
			if (Math.abs(Math.abs(dst[0] - x1) - Math.abs(dst[2] - x1)) < 10) dst[0] = x1 - (dst[2] - x1);
			if (Math.abs(Math.abs(dst[1] - y1) - Math.abs(dst[7] - y1)) < 10) dst[1] = y1 - (dst[7] - y1);
		}
		else if (point == 2)
		{
			if (Math.abs(dst[2] - dst[4]) < 10) dst[2] = dst[4];
			if (Math.abs(dst[1] - dst[3]) < 10) dst[3] = dst[1];
			
			int x1, y1;
			
			x1 = getCenterX();
			y1 = getCenterY();
			
			if (Math.abs(Math.abs(dst[0] - x1) - Math.abs(dst[2] - x1)) < 10) dst[2] = x1 - (dst[0] - x1);
			if (Math.abs(Math.abs(dst[3] - y1) - Math.abs(dst[5] - y1)) < 10) dst[3] = y1 - (dst[5] - y1);
		}
		else if (point == 4)
		{
			if (Math.abs(dst[2] - dst[4]) < 10) dst[4] = dst[2];
			if (Math.abs(dst[5] - dst[7]) < 10) dst[5] = dst[7];
			
			int x1, y1;
			
			x1 = getCenterX();
			y1 = getCenterY();
			
			if (Math.abs(Math.abs(dst[4] - x1) - Math.abs(dst[6] - x1)) < 10) dst[4] = x1 - (dst[6] - x1);
			if (Math.abs(Math.abs(dst[3] - y1) - Math.abs(dst[5] - y1)) < 10) dst[5] = y1 - (dst[3] - y1);
		}
		else if (point == 6)
		{
			if (Math.abs(dst[0] - dst[6]) < 10) dst[6] = dst[0];
			if (Math.abs(dst[5] - dst[7]) < 10) dst[7] = dst[5];
			
			int x1, y1;
			
			x1 = getCenterX();
			y1 = getCenterY();
			
			if (Math.abs(Math.abs(dst[4] - x1) - Math.abs(dst[6] - x1)) < 10) dst[6] = x1 - (dst[4] - x1);
			if (Math.abs(Math.abs(dst[1] - y1) - Math.abs(dst[7] - y1)) < 10) dst[7] = y1 - (dst[1] - y1);
		}
		
	    //map the guide grid through the current perspective
		for (int i=0; i<dst2.length; i++) dst2[i] = src2[i];
		matrix.reset();
		// With four point pairs, setPolyToPoly builds a full perspective matrix from the reference
		// quad to the dragged one.
		matrix.setPolyToPoly(src, 0, dst, 0, 4);		
		matrix.mapPoints(dst2);
	}
	
	private static int getCenterX()
	{
		// Midpoint of the corner bounding box in whole pixels, example: min 100 and max 301 give
		// 301 - 100 = 201, halved to 100, plus 100 = 200.
		int min = (int) Math.min(Math.min(Math.min(dst[6], dst[4]), dst[2]), dst[0]);
		int max = (int) Math.max(Math.max(Math.max(dst[6], dst[4]), dst[2]), dst[0]);		
		return ((max - min)/2) + min;
	}
	
	private static int getCenterY()
	{
		int min = (int) Math.min(Math.min(Math.min(dst[7], dst[5]), dst[3]), dst[1]);
		int max = (int) Math.max(Math.max(Math.max(dst[7], dst[5]), dst[3]), dst[1]);		
		return ((max - min)/2) + min;
	}
	
	public static void onUp()
	{}
	
	//clean-up, transform, we are done
	public static void destroy()
	{
		// Copies are taken so that mapping to canvas space leaves the on-screen handle arrays
		// unchanged.
		final float[] tSrc = new float[src.length];
		for (int i=0; i<src.length; i++) tSrc[i] = src[i];
		final float[] tDst = new float[dst.length];
		for (int i=0; i<dst.length; i++) tDst[i] = dst[i];
		
		// Both quads are moved from screen to canvas coordinates, so the warp is applied in the
		// layer's own space.
		Camera.getReverseMatrix().mapPoints(tSrc);
		Camera.getReverseMatrix().mapPoints(tDst);
		
		matrix.reset();
		matrix.setPolyToPoly(tSrc, 0, tDst, 0, 4);
		layer.transformPerspective(matrix);
		LayersManager.redraw();
		
		matrix.reset();
		
		// The canvas-space corners and the layer are captured for the undo entry, which stays
		// valid after layer is cleared and the static arrays are replaced by the next init.
		final float[] lockedSrc = new float[] {tSrc[0], tSrc[1], tSrc[2], tSrc[3], tSrc[4], tSrc[5], tSrc[6], tSrc[7]};
		final float[] lockedDst = new float[] {tDst[0], tDst[1], tDst[2], tDst[3], tDst[4], tDst[5], tDst[6], tDst[7]};
		final Layer lockedLayer = layer;
		
		// After this, init must run again before destroy is called once more.
		layer = null;		
		
		ActionManager.add(new Action()
		{			
			@Override
			public void undo()
			{
				Matrix matrix = new Matrix();
				// Undo maps the warped quad back onto the original one, the inverse of the mapping
				// redo applies.
				matrix.setPolyToPoly(lockedDst, 0, lockedSrc, 0, 4);
				lockedLayer.transformPerspective(matrix);
				LayersManager.redraw();
			}
			
			@Override
			public void redo()
			{
				Matrix matrix = new Matrix();
				matrix.setPolyToPoly(lockedSrc, 0, lockedDst, 0, 4);
				lockedLayer.transformPerspective(matrix);
				LayersManager.redraw();
			}
		});
	}
	
	/**
	 * Returns the even dst index of the corner nearest to (x, y); the strict comparison keeps the
	 * earlier corner on a tie, so a point equally far from all four picks 0.
	 */
	private static int getClosestPoint(int x, int y)
	{
		int which = 0;
		float distance;
		
		float min = (float) Math.sqrt(Math.pow(x - dst[0], 2) + Math.pow(y - dst[1], 2));
				
		distance = (float) Math.sqrt(Math.pow(x - dst[2], 2) + Math.pow(y - dst[3], 2));		
		if (distance < min)
		{
			which = 2;
			min = distance;
		}
		
		distance = (float) Math.sqrt(Math.pow(x - dst[4], 2) + Math.pow(y - dst[5], 2));		
		if (distance < min)
		{
			which = 4;
			min = distance;
		}
		
		distance = (float) Math.sqrt(Math.pow(x - dst[6], 2) + Math.pow(y - dst[7], 2));		
		if (distance < min)
		{
			which = 6;
			min = distance;
		}
		
		return which;
	}
}
