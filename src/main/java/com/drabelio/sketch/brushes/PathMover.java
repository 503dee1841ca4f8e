/*
 * Moves the current selection with one finger, or pans, scales and rotates it with two, while
 * showing a live preview. Each gesture keeps two parallel tracks: one in screen coordinates, which
 * builds a throwaway matrix for Selection.transform as the preview, and one mapped through
 * Camera.getReverseMatrix into canvas coordinates, which builds the matrix and reverseMatrix
 * fields. onUp hands those two fields to Selection.applyTransform and redraws the layers. onDown
 * or onMultiDown must start each gesture, because they reset the accumulators and matrices that
 * the move handlers build on.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.Stroke;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;

public class PathMover extends Brush
{
	/**
	 * transform holds the two touches in canvas coordinates and transform2 the same touches in
	 * screen coordinates; init re-seeds both on every multi-touch event.
	 */
	private Line transform, transform2;
	
	private boolean multi;
	/**
	 * matrix is the canvas-space transform that onUp commits, and reverseMatrix is kept as its
	 * inverse so both can be passed to Selection.applyTransform.
	 */
	private Matrix matrix, reverseMatrix;	
	
	private float na, zoom;
		
	public PathMover()
	{
		transform = new Line(0, 0, 0, 0);
		transform2 = new Line(0, 0, 0, 0);
		
		matrix = new Matrix();
		reverseMatrix = new Matrix();
		
		type = 41;
	}

	@Override
	public void draw(Canvas canvas)
	{}
	
	/**
	 * The float fields track the drag in canvas coordinates and the int fields with a suffix of 2
	 * track it in screen coordinates; the translate totals hold the running translation for each
	 * space.
	 */
	private float prevPointX, prevPointY;
	private int prevPointX2, prevPointY2;
	private float translateX, translateX2, translateY, translateY2;
	@Override
	public void onDown(int x, int y)
	{
		multi = false;
		matrix.reset();
		reverseMatrix.reset();
		prevPointX2 = x;
		prevPointY2 = y;		
		// Both translation totals start from the camera translation rather than zero, so the
		// matrices built in onMove hold Camera.tx/ty plus the drag distance.
		translateX2 = Camera.tx;
		translateY2 = Camera.ty;
		
		// The canvas-space copy of the point is truncated to int, so canvas deltas move in whole
		// units.
		Point xy = new Point(x, y);		
		xy.transform(Camera.getReverseMatrix());
		x = (int) xy.x;
		y = (int) xy.y;
		
		prevPointX = x;
		prevPointY = y;
		translateX = Camera.tx;
		translateY = Camera.ty;
	}

	@Override
	public void onMove(int x, int y)
	{
		// While a two-finger gesture is active, single-finger moves are ignored; only onDown or
		// onUp clears multi again.
		if (!multi)
		{
			//moving			
			translateX2 += x - prevPointX2;
			translateY2 += y - prevPointY2;
			prevPointX2 = x;
			prevPointY2 = y;
			
			Point xy = new Point(x, y);		
			xy.transform(Camera.getReverseMatrix());
			x = (int) xy.x;
			y = (int) xy.y;
			
			translateX += x - prevPointX;
			translateY += y - prevPointY;
			prevPointX = x;
			prevPointY = y;
			
	        // The matrices are rebuilt from the running totals on each move, so they always
	        // describe the whole drag since onDown and not one step.
	        matrix.reset();
	        matrix.setTranslate(translateX, translateY);
	        
	        reverseMatrix.reset();
	        reverseMatrix.setTranslate(-translateX, -translateY);
	        
	        // The preview matrix is made fresh in screen space and goes only to
	        // Selection.transform; the committed canvas-space matrix is left as built above.
	        Matrix m = new Matrix();
	        m.setTranslate(translateX2, translateY2);
	        Selection.transform(m, index);
		}
	}

	@Override
	public Stroke onUp()
	{
		multi = false;
		
		// The last matrix built by onMove or onMultiMove is committed here, including after a
		// pinch, since onMultiUp does nothing.
		Selection.applyTransform(matrix, reverseMatrix, index);
		
		LayersManager.redraw();
		
		return null;
	}

	@Override
	public Brush copy()
	{
		return new PathMover();
	}
	
	private boolean rotate;
		
	/**
	 * Rotation threshold in radians, π/10 or 18 degrees; smaller twists of the finger pair only
	 * pan and scale.
	 */
	private final float R_THRESHOLD = 0.31415927F;
	
	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2)
	{
		multi = true;
		
		// Screen-space start state for the preview: angle, finger distance, camera zoom and
		// translation, and the midpoint of the two touches.
		transform2.init(x1, y1, x2, y2);
		prevAngle2 = transform2.getAngle();
		prevZoom2 = Camera.zoom;
		pZoom2 = transform2.getLength();
		prevTX2 = Camera.tx;
		prevTY2 = Camera.ty;
		
		Point center2 = transform2.getCenter();
		prevPointX2 = (int) center2.x;
		prevPointY2 = (int) center2.y;		
		

		Point xy = new Point(x1, y1);		
		xy.transform(Camera.getReverseMatrix());
		x1 = (int) xy.x;
		y1 = (int) xy.y;
		
		Point xy2 = new Point(x2, y2);		
		xy2.transform(Camera.getReverseMatrix());
		x2 = (int) xy2.x;
		y2 = (int) xy2.y;
		
		transform.init(x1, y1, x2, y2);
		prevAngle = transform.getAngle();
		prevZoom = Camera.zoom;
		pZoom = transform.getLength();
		prevTX = Camera.tx;
		prevTY = Camera.ty;
		
		Point center = transform.getCenter();
		prevPointX = center.x;
		prevPointY = center.y;
		
		// Rotation is cleared per gesture and latched once set, so after crossing the threshold
		// the selection keeps rotating even if the angle returns near its start.
		rotate = false;
	}
	
	private float prevTX, prevTY;
	private float prevAngle, prevZoom, pZoom;

	private float prevTX2, prevTY2;
	private float prevAngle2, prevZoom2, pZoom2;
	
	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2)
	{
		transform2.init(x1, y1, x2, y2);
		// Scale = start zoom * length / start length, as in Transformer; while either length is 0
		// it stays the start zoom. With zoom 1, start length 100 and length 200: 2.
		float scale2 = (pZoom2 > 0f && transform2.getLength() > 0f) ? prevZoom2 * transform2.getLength() / pZoom2 : prevZoom2;
		if (!rotate && Math.abs(transform2.getAngle() - prevAngle2) > R_THRESHOLD)
			rotate = true;
		
		if (rotate)
		{
			Point center = transform2.getCenter();
			// This local Matrix shadows the field, so the preview leaves the committed matrix
			// untouched.
			Matrix matrix = new Matrix();
			// Translation is the start camera offset plus how far the finger midpoint moved; scale
			// and rotation are then applied about the current midpoint.
			matrix.setTranslate(prevTX2 + (center.x - prevPointX2), (int) (prevTY2 + (center.y - prevPointY2)));
			matrix.postScale(scale2, scale2, (int) center.x, (int) center.y);
			matrix.postRotate((int) Math.toDegrees(transform2.getAngle() - prevAngle2), (int) center.x, (int) center.y);
			Selection.transform(matrix, index);
		}
		else
		{
			Point center = transform2.getCenter();
			Matrix matrix = new Matrix();
			matrix.setTranslate(prevTX2 + (center.x - prevPointX2), (int) (prevTY2 + (center.y - prevPointY2)));
			matrix.postScale(scale2, scale2, (int) center.x, (int) center.y);
			Selection.transform(matrix, index);
		}
		

		
		Point xy = new Point(x1, y1);		
		xy.transform(Camera.getReverseMatrix());
		x1 = (int) xy.x;
		y1 = (int) xy.y;
		
		Point xy2 = new Point(x2, y2);		
		xy2.transform(Camera.getReverseMatrix());
		x2 = (int) xy2.x;
		y2 = (int) xy2.y;
		
		transform.init(x1, y1, x2, y2);
		float scale = (pZoom > 0f && transform.getLength() > 0f) ? prevZoom * transform.getLength() / pZoom : prevZoom;
		// The flag may already be set by the screen-space test just above, in which case the
		// canvas matrix rotates as well.
		if (!rotate && Math.abs(transform.getAngle() - prevAngle) > R_THRESHOLD)
			rotate = true;
		
		if (rotate)
		{
			Point center = transform.getCenter();
			matrix.reset();
	        matrix.setTranslate(prevTX + (center.x - prevPointX), (int) (prevTY + (center.y - prevPointY)));
	        matrix.postScale(scale, scale, (int) center.x, (int) center.y);
	        matrix.postRotate((int) Math.toDegrees(transform.getAngle() - prevAngle), (int) center.x, (int) center.y);
	        
	        reverseMatrix.reset();
	        
	        // The inverse applies the opposite steps in reverse order: rotate back by the negative
	        // angle, scale by 1/scale, then undo the translation.
	        reverseMatrix.setRotate((int) Math.toDegrees(-(transform.getAngle() - prevAngle)), (int) center.x, (int) center.y);
	        reverseMatrix.postScale(1f/scale, 1f/scale, (int) center.x, (int) center.y);
	        reverseMatrix.postTranslate(-(prevTX + (center.x - prevPointX)), (int) -(prevTY + (center.y - prevPointY)));
		}
		else
		{
			Point center = transform.getCenter();
			matrix.reset();
	        matrix.setTranslate(prevTX + (center.x - prevPointX), (int) (prevTY + (center.y - prevPointY)));
	        matrix.postScale(scale, scale, (int) center.x, (int) center.y);
	        reverseMatrix.reset();
	        // Without rotation the inverse only undoes the scale about the midpoint and then the
	        // translation; scale is never zero here since both lengths are checked above.
	        reverseMatrix.setScale(1f/scale, 1f/scale, (int) center.x, (int) center.y);
	        reverseMatrix.postTranslate(-(prevTX + (center.x - prevPointX)), (int) -(prevTY + (center.y - prevPointY)));
		}
	}
	
	
	
	@Override
	public void onMultiUp()
	{}
	
	@Override
	public void redraw(Canvas canvas, Attributes a)
	{}

	@Override
	public String toString()
	{
		return null;
	}
	
	@Override
	public void createFromString(String value)
	{}
	
	@Override
	public void save(BufferedWriter buf, Attributes a) throws IOException
	{}
}
