package com.drabelio.sketch;

import android.graphics.Path;
import android.graphics.PathMeasure;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.LinkedList;
import java.util.List;

/**
 * Reduces a freehand PathTracer to corner and curve points in analyzePath, then rebuilds it from
 * straight lines and quadratic curves in getAdjustedPath.
 */
public class SmartPathDetector {
	
	public static float CLOSE_DISTANCE = 40;
	
	public static float SEGMENT_LENGTH = 5;
	
	public static float TURN_TRESHOLD = 60;
	public static float CURVE_THRESHOLD = 30;
	public static float SMOOTH_THRESHOLD = 45;
	
	/**
	 * Returns null when fewer than two points are found, for example for a path shorter than
	 * SEGMENT_LENGTH.
	 */
	public static PathTracer create(PathTracer path) {
		path = getAdjustedPath(analyzePath(path));
		return path;
	}
	
	public static List<Point> analyzePath(PathTracer path) {
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		float[] tan = new float[2];
		float length = pm.getLength();
		// Only whole steps are sampled. A 23-unit path gives 4 samples, at 0, 5, 10 and 15. The
		// stretch after the last sample is never examined; only the path's end point is added.
		int segments = (int)(length / SEGMENT_LENGTH);
		List<Point> points = new LinkedList<Point>();
		
		Point lastCorner = null;
		
		float lastAngle = 0.0f;
		Line tangentLine = new Line(0, 0, 0, 0);
		pm.getPosTan(0, pos, tan);
		
		Point newPoint = new Point(pos[0], pos[1]);
		points.add(newPoint);
		
		Path segmentPath = null;
		float startDistance = 0;
		float endDistance = 0;
		float segmentAngle = 0;
		
		float prevTangentAngle = 0;
		
		//loop through the distance along the path and get the points
		for(int i = 0; i < segments; i++) {
			//get the point for the current seek distance along the path
			pm.getPosTan(i * SEGMENT_LENGTH, pos, tan);
			
			if(i == 0) {
				segmentPath = new Path();
				startDistance = 1;
				endDistance = SEGMENT_LENGTH;
				if(endDistance > length) endDistance = length;
				pm.getSegment(startDistance, endDistance, segmentPath, true);
				segmentAngle = (float)Math.toDegrees(getAverageTangentAngle(segmentPath));
				
				prevTangentAngle = segmentAngle;
				lastAngle = segmentAngle;
				lastCorner = new Point(pos[0], pos[1]);
			} else {
				//find the tangent at the current point
				tangentLine = new Line(pos[0], pos[1], pos[0] + tan[0] * 10, pos[1] + tan[1] * 10);
				
				float tangentAngle = (float)Math.toDegrees(tangentLine.getAngle());
				//if the angle difference exceeds 60 degrees, we know we hit a corner
				if(getDifferenceAngle(prevTangentAngle, tangentAngle) > TURN_TRESHOLD) {
					//make a new point
					newPoint = new Point(pos[0], pos[1]);
					points.add(newPoint);
					segmentPath = new Path();
					startDistance = i * SEGMENT_LENGTH;
					endDistance = startDistance + SEGMENT_LENGTH;
					if(endDistance > length) endDistance = length;
					pm.getSegment(startDistance, endDistance, segmentPath, true);
					// After a corner, the reference angle is averaged over the next segment rather
					// than taken from a single tangent.
					tangentAngle = (float)Math.toDegrees(getAverageTangentAngle(segmentPath));
					lastAngle = tangentAngle;
					lastCorner = new Point(pos[0], pos[1]);
				} else {
					//check for curves
					float segmentDistanceAngle = (float)Math.toDegrees(new Line(lastCorner.x, lastCorner.y, pos[0], pos[1]).getAngle());
					
					//if the tangent has turned too far from the last recorded angle, we know we have a curve
					if(getDifferenceAngle(lastAngle, tangentAngle) > CURVE_THRESHOLD) {
						//make a new point
						newPoint = new Point(pos[0], pos[1]);
						points.add(newPoint);
						// On a curve, the reference becomes the chord direction from the previous
						// recorded point. It is computed before that point moves here.
						tangentAngle = segmentDistanceAngle;
						lastAngle = tangentAngle;
						lastCorner = new Point(pos[0], pos[1]);
					}
				}
				// The angle kept for the next step's corner test is whatever tangentAngle ended
				// as, including a value replaced after a corner or curve.
				prevTangentAngle = tangentAngle;
			}
		}
		if(segments > 0) {
			pm.getPosTan(length, pos, tan);
			points.add(new Point(pos[0], pos[1]));
		}
		
		return points;
	}
	
	private static void snap() {
		
	}
	
	public static PathTracer getAdjustedPath(List<Point> points) {
		if(points.size() < 2) {
			return null;
		}
		
		PathTracer newPath = new PathTracer();
		
		//find the current path shape, as well as the start and end points
		Point startPoint = points.get(0);
		Point endPoint = points.get(points.size() - 1);
		boolean isClosed = false;
		// The shape counts as closed when the ends are within CLOSE_DISTANCE. The last point is
		// then replaced by a straight close back to the start.
		if(UsefulMethods.dist(startPoint.x, startPoint.y, endPoint.x, endPoint.y) < CLOSE_DISTANCE) isClosed = true;
		
		Point prevPoint = null;
		
		//iterate though the points
		for(int i = 0; i < points.size(); i++) {
			//get current point
			Point point = points.get(i);
			//if we are at the start
			if(i == 0) {
				newPath.moveTo(point.x, point.y);
			} else if(i == points.size() - 1) {
				if(isClosed) {
					newPath.close();
				} else {
					newPath.lineTo(point.x, point.y);
				}
			} else if(i == points.size() - 2) {//if we are at the second to the last point
				Point startCurve = prevPoint;
				Point midCurve = point;
				Point endCurve;
				
				if(isClosed) {
					endCurve = startPoint;
				} else {
					endCurve = points.get(i + 1);
				}
				
				// A turn below SMOOTH_THRESHOLD makes this point the control of a quad that ends
				// at the next point, which i++ then skips.
				if(Math.abs(getCornerAngle(startCurve, midCurve, endCurve)) < SMOOTH_THRESHOLD) {
					newPath.quadTo(midCurve.x, midCurve.y, endCurve.x, endCurve.y);
					i++;
				} else {
					newPath.lineTo(midCurve.x, midCurve.y);
				}
			} else {
				Point startCurve = prevPoint;
				Point midCurve = point;
				Point endCurve = points.get(i + 1);
				Point nextEndCurve;
				
				// In a closed path the last point is never drawn, so the start stands in for it.
				if(isClosed && i == points.size() - 3) {
					nextEndCurve = startPoint;
				} else {
					nextEndCurve = points.get(i + 2);
				}
				
				if(Math.abs(getCornerAngle(startCurve, midCurve, endCurve)) < SMOOTH_THRESHOLD) {
					
					// If the following turn is also smooth, the end moves to the midpoint between
					// this control and the one after it, so consecutive quads meet at midpoints.
					// This writes into the Point held in the list passed in.
					if(Math.abs(getCornerAngle(midCurve, endCurve, nextEndCurve)) < SMOOTH_THRESHOLD) {
						Line endLine = new Line(midCurve, nextEndCurve);
						Point lineCenter = endLine.getCenter();
						endCurve.x = lineCenter.x;
						endCurve.y = lineCenter.y;
					}
					
					newPath.quadTo(midCurve.x, midCurve.y, endCurve.x, endCurve.y);
					// After the skip, prevPoint becomes this control point, not the skipped end,
					// so the next turn is measured from it.
					i++;
				} else {
					newPath.lineTo(midCurve.x, midCurve.y);
				}
			}
			
			//save the previous point
			prevPoint = point;
		}
		
		return newPath;
	}
	
	/**
	 * Turn at the vertex between the two legs, from 0 to 180 degrees. A value of 0 means straight
	 * on.
	 */
	private static float getCornerAngle(Point startPoint, Point vertex, Point endPoint) {
		Line line1 = new Line(startPoint, vertex);
		Line line2 = new Line(vertex, endPoint);
		float angle1 = (float)Math.toDegrees(line1.getAngle());
		float angle2 = (float)Math.toDegrees(line2.getAngle());
		return getDifferenceAngle(angle1, angle2);
	}
	
	/**
	 * Wraps to -180..180 and returns only the size, so the result is 0..180. For example, 350 and
	 * 10 give -340, which wraps to 20. Every call is printed.
	 */
	private static float getDifferenceAngle(double angle1, double angle2) {
		double difference = angle2 - angle1;
		while(difference < -180) difference += 360;
		while(difference > 180) difference -= 360;
		Debugger.print("difference = " + difference);
		return (float)Math.abs(difference);
	}
	
	/**
	 * Circular mean in radians from summed unit vectors: 179 and -179 degrees average to 180, not
	 * 0. An empty list gives atan2(0, 0), which is 0.
	 */
	private static float getAverageAngle(List<Float> angles) {
		float x = 0;
		float y = 0;
		for(int i = 0; i < angles.size(); i++) {
			x += Math.cos(angles.get(i));
			y += Math.sin(angles.get(i));
		}
		return (float)Math.atan2(y, x);
	}
	
	private static float getAverageTangentAngle(Path p) {
		float length;
		float[] pos = new float[2];
		float[] tan = new float[2];
		PathMeasure pm = new PathMeasure(p, false);
		length = pm.getLength();
		Line tangentLine = new Line(0, 0, 0, 0);
		List<Float> angles = new LinkedList<Float>();
		// Samples at each whole unit of length. A zero-length path yields no samples and an angle
		// of 0.
		for(int i = 0; i < length; i++) {
			pm.getPosTan(i, pos, tan);
			tangentLine = new Line(pos[0], pos[1], pos[0] + tan[0] * 10, pos[1] + tan[1] * 10);
			angles.add(tangentLine.getAngle());
		}
		return getAverageAngle(angles);
	}
}
