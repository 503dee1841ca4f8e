/*
 * Moves, turns and scales a layer with one or two fingers, applying each step's matrix to the
 * layer at once. A square of four points from (0,0) to (100,100) passes through the same matrices.
 * onUp can then recover the whole gesture as one matrix from the ideal square to the tracked one
 * and record it, with its reverse, as an undoable action. onDown must run first, since it creates
 * both point sets that the move handlers and onUp use.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Matrix;

import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.LayersManager;

import custom.utils.Line;
import custom.utils.Point;

public class Transformer {

	private static Line transform = new Line(0,0,0,0);
	/**
	 * Reference copy of the square that stays fixed; points is the copy that follows the gesture.
	 */
	private static Point[] idealPoints;
	private static Point[] points;
	private static float prevAngle;
	private static float angleDelta;

    static private Matrix matrix = new Matrix();

    static private float prevX, prevY;
    static private float deltaX, deltaY;
	
    static public void onDown(int x, int y) {
        prevX = x;
        prevY = y;
    	points = new Point[] {
    			new Point(0,0),
    			new Point(0,100),
    			new Point(100,100),
    			new Point(100,0)};
    	idealPoints = new Point[]{
    			new Point(0,0),
    			new Point(0,100),
    			new Point(100,100),
    			new Point(100,0)};
    }
    
    static public void onMove(Layer layer, int x, int y) {
        deltaX = x - prevX;
        deltaY = y - prevY;
        prevX = x;
        prevY = y;

        matrix.reset();
        matrix.setTranslate(deltaX,deltaY);

        // The zoom passed here is the value left by the last two-finger move, or 1 at the start.
        layer.transform(matrix,true,zoom);

        for(Point p : points) {
            float[] xy = new float[] {p.x, p.y};
            matrix.mapPoints(xy);
            p.x = xy[0];
            p.y = xy[1];
        }

        // Remembers the layer for onUp, which acts on the layer last passed to a move handler.
        Transformer.layer = layer;
    }
    static public void onUp() {
    	Container.handler.sendEmptyMessage(21);
        // Forward
        final Layer lockedLayer = layer;
        float[] orig = new float[] { idealPoints[0].x, idealPoints[0].y, idealPoints[1].x, idealPoints[1].y, idealPoints[2].x, idealPoints[2].y, idealPoints[3].x, idealPoints[3].y };
        float[] trans = new float[] { points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y, points[3].x, points[3].y };
        final Matrix origToTrans = new Matrix();
        // Four point pairs fix the full matrix from the square to its moved form; the second call
        // gives the matrix back.
        origToTrans.setPolyToPoly(orig, 0, trans, 0, 4);
        // Reverse
        final Matrix transToOrig = new Matrix();
        transToOrig.setPolyToPoly(trans, 0, orig, 0, 4);
        // mapRadius(1) gives the gesture's overall scale: a square grown to 200 wide yields about
        // 2, which redo passes as zoom and undo passes as its inverse.
        final float finalZoom = origToTrans.mapRadius(1f);

        // The layer was already changed during the gesture; the action only holds the matrices for
        // redo and undo on lockedLayer.
        ActionManager.add(new Action() {
            @Override
            public void redo() {
                lockedLayer.transform(origToTrans,true,finalZoom);
                LayersManager.redraw();
            }
            @Override
            public void undo() {
                lockedLayer.transform(transToOrig,true,1f / finalZoom);
                LayersManager.redraw();
            }
        });
    }
    
    ////////////////// Double Touch ///////////////////////
    static private float pZoom = 1.0f;
    static private float zoom = 1.0f;
    
    static public void onMultiDown(int x1, int y1, int x2, int y2) {
        // Stores the starting finger distance, midpoint and angle that onMultiMove measures
        // changes against.
        transform.init(x1,y1,x2,y2);
        pZoom = transform.getLength();
        Point center = transform.getCenter();
        prevX = center.x;
        prevY = center.y;
        prevAngle = transform.getAngle();
    }
    
    private static Layer layer;
    static public void onMultiMove(Layer layer, int x1, int y1, int x2, int y2) {
        transform.init(x1,y1,x2,y2);

        Point center = transform.getCenter();
        deltaX = center.x - prevX;
        deltaY = center.y - prevY;
        prevX = center.x;
        prevY = center.y;
        float length = transform.getLength();
        // Ratio of the new length to the previous one. For example, 100 to 110 gives 1.1.
        zoom = (pZoom > 0f && length > 0f) ? length / pZoom : 1.0f;
        // A zero distance keeps zoom at 1 and the old reference length, so the layer is never
        // scaled to nothing and no division by zero happens.
        if (length > 0f) pZoom = length;
        float angle = transform.getAngle();
        angleDelta = angle - prevAngle;
        prevAngle = angle;
        {
            matrix.reset();
            // Each move applies three steps in order, mapping the square after each: a turn by the
            // angle change about the screen center, a scale about the new finger midpoint, then
            // the shift of the midpoint.
            matrix.setRotate((float) Math.toDegrees(angleDelta), Camera.screen_w / 2, Camera.screen_h / 2);

            layer.transform(matrix,true,zoom);

            for(Point p : points) {
                float[] xy = new float[] {p.x, p.y};
                matrix.mapPoints(xy);
                p.x = xy[0];
                p.y = xy[1];
            }
        }
        {
            matrix.setScale(zoom, zoom, prevX, prevY);

            layer.transform(matrix,true,1f);

            for(Point p : points) {
                float[] xy = new float[] {p.x, p.y};
                matrix.mapPoints(xy);
                p.x = xy[0];
                p.y = xy[1];
            }
        }
        {
            matrix.setTranslate(deltaX,deltaY);

            layer.transform(matrix,true,1f);

            for(Point p : points) {
                float[] xy = new float[] {p.x, p.y};
                matrix.mapPoints(xy);
                p.x = xy[0];
                p.y = xy[1];
            }
        }
        Transformer.layer = layer;
    }
    
    static public void onMultiUp() {
    	
    }
}
