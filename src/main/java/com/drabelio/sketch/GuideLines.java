/*
 * Coordinates the drawing guides and snapping for each touch. Each down or move first snaps the
 * coordinates to geometry on the selected layer when enabled. The line, circle, grid and curve
 * guides are then offered the event in that order, and the first that returns true ends handling.
 * Otherwise the point is snapped onto active guides and passed to Symmetry. All state is static:
 * the snap flags, paints, interpolator, and the down point and leftStart used by snap-to-start,
 * which onDown sets, onMove reads and onUp resets.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.DecelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.brushes.CircleGuide;
import com.drabelio.sketch.brushes.CurveGuide;
import com.drabelio.sketch.brushes.GridGuide;
import com.drabelio.sketch.brushes.LineGuide;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Point;
import custom.utils.UsefulMethods;

public class GuideLines {

	/**
	 * Radius in pixels of the snap-to-start zone; half of it (20) is the reach of the path, point
	 * and end-point snaps.
	 */
	public static final float TOUCH_SIZE = 40;

	public static int SNAP_DISTANCE = 100;

	/**
	 * snapToStart works on its own, while the other three also need the master snap flag.
	 */
	public static boolean snapToStart = false, snapToEnds = false, snapToPoints = false, snapToPaths = false;

	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint snapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Master switch for snap(Point) and the path, point and end snaps, but not for snapToStart.
	 */
	public static boolean snap = false;
	
	/**
	 * Replaced by setGravity; the initial factor 0.2 equals what setGravity(48) gives, since (0.5
	 * - 0.48) * 10 = 0.2.
	 */
	public static Interpolator interp = new AccelInterpolator(0.2f);

	boolean showGrid = false;
	
	/**
	 * Reads LayersManager.background, so the background must be set before this runs.
	 */
	public static void init(){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth( 2 );
		paint.setAlpha(60);

		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);
		// hsv[2] is brightness, so a dark background (below 0.5) gets white guides and a light one
		// gets black.
		if( hsv[2] < 0.5f )
			paint.setColor(Color.WHITE);
		else
			paint.setColor(Color.BLACK);

		fill.setStyle(Paint.Style.FILL);
		fill.setColor(paint.getColor());

		clear();

		// Copies paint only after it is fully set up, so the dotted paint inherits its style,
		// width, alpha and color; the dashes are 2 pixels on and 10 off.
		snapPaint.set( paint );
		DashPathEffect dot = new DashPathEffect( new float[] {2,10,2,10}, 0 );
		snapPaint.setPathEffect( dot );

	}
	
	/**
	 * Colors are recomputed on every frame because the background can change after init.
	 */
	public static synchronized void draw( Canvas canvas ){
		
		float[] hsv = new float[3];
		Color.colorToHSV(LayersManager.background, hsv);
		if( hsv[2] < 0.5f ){
			paint.setColor(Color.WHITE);
			snapPaint.setColor(Color.WHITE);
		}
		else{
			paint.setColor(Color.BLACK);
			snapPaint.setColor(Color.BLACK);
		}
		// setColor replaces alpha with the opaque alpha of WHITE or BLACK, so the 60 must be
		// reapplied afterwards.
		paint.setAlpha(60);
		snapPaint.setAlpha(60);

		fill.setColor(paint.getColor());

		// The start circle appears only after the finger has once moved more than TOUCH_SIZE away
		// from the down point.
		if( snapToStart && leftStart )
			canvas.drawCircle( downX, downY, TOUCH_SIZE, snapPaint );

		GridGuide.draw( canvas );

		CircleGuide.draw( canvas );
		
		LineGuide.draw( canvas );
		
		CurveGuide.draw( canvas );
	}

	public static void transform( Matrix matrix ){
		GridGuide.transform(matrix);
		LineGuide.transform( matrix );
		CircleGuide.transform( matrix );
		CurveGuide.transform( matrix );
	}

	public static synchronized void clear(){
		GridGuide.active = false;
		LineGuide.active = false;
		CircleGuide.active = false;
		CurveGuide.active = false;
	}

	public static synchronized void snap( Point point ){		
		if( !snap ) return;
		CircleGuide.snap( point );
		LineGuide.snap( point );
		CurveGuide.snap( point );
	}

	private static float dist( float x1, float y1, float x2, float y2 ){
		return (float)Math.sqrt( (Math.pow(x1-x2,2) + Math.pow(y1-y2,2)) );
	}

	/**
	 * True once the current stroke has moved farther than TOUCH_SIZE from downX, downY.
	 */
	private static boolean leftStart;
	private static int downX, downY;

	/**
	 * The snaps run in the order paths, points, ends, and each starts from the already adjusted
	 * position. For example, a touch at (100,100) near a path point at (110,100) (distance 10 <
	 * 20) becomes (110,100), and the end-point snap then measures from there. Casts to int drop
	 * fractions.
	 */
	public static void onDown( int x, int y ) {
		if( snap && snapToPaths ){
			Point p1 = LayersManager.getSelected().getClosestPointToPaths(x, y);
			if( p1 != null && UsefulMethods.dist(p1.x, p1.y, x, y) < GuideLines.TOUCH_SIZE/2 ) {
				x = (int) p1.x;
				y = (int) p1.y;
			}
		}
		if( snap && snapToPoints ){
			Point p1 = LayersManager.getSelected().getClosestPointToPoints(x, y);
			if( p1 != null && UsefulMethods.dist(p1.x, p1.y, x, y) < GuideLines.TOUCH_SIZE/2 ) {
				x = (int) p1.x;
				y = (int) p1.y;
			}
		}
		if( snap && snapToEnds ){
			Point p1 = LayersManager.getSelected().getClosestEndPoint(x, y);
			if( p1 != null && UsefulMethods.dist(p1.x, p1.y, x, y) < GuideLines.TOUCH_SIZE/2 ) {
				x = (int) p1.x;
				y = (int) p1.y;
			}
		}

		// The down point is recorded only when snap-to-start is on, and it is recorded after the
		// geometry snaps.
		if( snapToStart ){
			downX = x;
			downY = y;
		}

		// A true result from a guide ends handling, so no stroke reaches Symmetry.
		if( LineGuide.onDown( x , y ) )
			return;

		if( CircleGuide.onDown( x , y ) )
			return;
		
		if ( GridGuide.onDown( x , y ) )
			return;

		if ( CurveGuide.onDown( x , y ) )
			return;

		// The start distances use the unsnapped point; Symmetry gets the coordinates read back
		// after snap().
		Point start = new Point( x , y );
		LineGuide.setStartDistance(start);
		CircleGuide.setStartDistance(start);
		snap( start );

		Symmetry.onDown( (int)start.x, (int)start.y );
	}

	public static void onMove( int x, int y ) {
		if( snap && snapToPaths ){
			Point p1 = LayersManager.getSelected().getClosestPointToPaths(x, y);
			if( p1 != null && UsefulMethods.dist(p1.x, p1.y, x, y) < GuideLines.TOUCH_SIZE/2 ) {
				x = (int) p1.x;
				y = (int) p1.y;
			}
		}
		if( snap && snapToPoints ){
			Point p1 = LayersManager.getSelected().getClosestPointToPoints(x, y);
			if( p1 != null && UsefulMethods.dist(p1.x, p1.y, x, y) < GuideLines.TOUCH_SIZE/2 ) {
				x = (int) p1.x;
				y = (int) p1.y;
			}
		}
		if( snap && snapToEnds ){
			Point p1 = LayersManager.getSelected().getClosestEndPoint(x, y);
			if( p1 != null && UsefulMethods.dist(p1.x, p1.y, x, y) < GuideLines.TOUCH_SIZE/2 ) {
				x = (int) p1.x;
				y = (int) p1.y;
			}
		}

		// Until the stroke leaves the zone it is only tracked, and the move that crosses it
		// proceeds normally. Once the stroke has left, coming back inside locks to the start and
		// skips the guides. Example: down at (0,0), move to (50,0) sets leftStart, then a move to
		// (30,0) (30 < 40) becomes (0,0).
		if( snapToStart ){
			if( !leftStart )
				leftStart = dist( downX , downY , x , y ) > TOUCH_SIZE;
			else if( dist( downX , downY , x, y ) < TOUCH_SIZE ){
				x = downX;
				y = downY;
				Symmetry.onMove( x, y );
				return;
			}
		}

		if ( LineGuide.onMove( x, y ) )
			return;

		if ( CircleGuide.onMove( x, y ) )
			return;

		if ( GridGuide.onMove( x, y ) )
			return;
		
		if ( CurveGuide.onMove( x , y ) )
			return;

		Point point = new Point(x,y);
		snap(point);
		Symmetry.onMove( (int)point.x, (int)point.y );
	}

	/**
	 * Maps 0..100 to an easing. Below 50 it accelerates with factor (0.5 - g) * 10, so 20 gives 3
	 * and 0 gives 5. Exactly 50 is linear, because 50/100f is exactly 0.5. Above 50 it
	 * decelerates, so 80 gives 3.
	 */
	public static void setGravity(int gravity){
		float g = gravity/100f;
		if( g < 0.5f )
			interp = new AccelInterpolator((0.5f-g)*10f);
		else if ( g == 0.5f )
			interp = new LinearInterpolator();
		else
			interp = new DecelInterpolator((g-0.5f)*10f);
	}

	public static void onUp() {
		// Reset before the guides, so it happens even when a guide ends handling; the grid and
		// curve guides are not told about the up.
		leftStart = false;
		if ( LineGuide.onUp() )
			return;

		if ( CircleGuide.onUp() )
			return;
		
		Symmetry.onUp();
	}
}
