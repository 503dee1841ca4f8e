/*
 * SmartPen is a brush that turns a freehand touch stroke into a detected shape. While `free` is
 * set, onDown starts the path and onMove adds each touch point and re-smooths the path. onUp
 * passes the path to SmartPathDetector and, if it returns a path, builds a Stroke in
 * camera-independent coordinates. `temp` mirrors `path` after each step and is what draw paints,
 * adding a skeleton and StrictLine's delete/convert controls when not free. Two-finger gestures go
 * to Hand, setupDialog binds three seek bars to SmartPathDetector's static thresholds, and
 * addPathToUndo records an action that swaps saved path states.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.SmartPathDetector;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.views.BrushDialog;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SmartPen extends Brush {

	static final int ANGLE = 0;
	static final int CURVE = 1;

	/**
	 * Kept equal to `path` after each down, move and detection step; draw and transform use this
	 * copy, so it is what appears on screen during a stroke.
	 */
	private PathTracer temp = new PathTracer();

	/**
	 * Undo side of addPathToUndo: its contents are copied into the action when the action is
	 * recorded.
	 */
	private PathTracer origPath = new PathTracer();
	private boolean multi;

	/**
	 * Faint grey outline used only by drawCursor for the 60-px ring around `adjust`.
	 */
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int downX, downY;

	/**
	 * Cleared by destroy; drawCursor draws its ring only while this is set and inHead is true.
	 */
	private Point adjust;

	private int adjustIndex;

	/**
	 * Read by index 0 to 3 as a quad for setPolyToPoly, so whenever it is non-empty it must hold
	 * at least four points.
	 */
	private LinkedList<Point> mappedPoints;
	private List<Point> lastPoints = new LinkedList<Point>();

		private static final int TOUCH_SIZE = 20;

	private boolean inHead, inPoint;

	private boolean delPressed, convertPressed;

	private int focusIndex = -1;

	private int convertState;

	boolean touched;

	private boolean free;

	public SmartPen(Style style) {
		// Brush type id; the dialog's OK handler sets BrushManager.type to the same 17 before
		// recreating the brush.
		type = 17;
		this.style = style;
		this.smooth = true;
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1f);

		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
		
		//Corners of the default 100 x 100 map region.
		mappedPoints = new LinkedList<Point>();
		// Corners are listed going round the square; the undo matrix pairs points by this order,
		// so reordering changes the mapping.
		mappedPoints.add(new Point(0f,0f));
		mappedPoints.add(new Point(0f,100f));
		mappedPoints.add(new Point(100f,100f));
		mappedPoints.add(new Point(100f,0f));

		this.free = true;

	}
	
	

	@Override
	public void onDown(int x, int y) {
		// destroy first drops points, path and attributes left from a previous stroke, so each
		// stroke starts from the touch point alone.
		if (free) {
			destroy();
			prevX = x;
			prevY = y;
			path.moveTo(prevX, prevY);
			points.add(new Point(x, y));
			// Attributes take this brush's style at stroke start; getStroke later overwrites the
			// copied attributes' style with StyleManager.style.
			attributes.style.set(style);
			
			//Keep a copy of the current path.
			temp.set(path);
		}
	}

	/**
	 * cos(-π/2) is about 0 and sin is -1, so the result is 60 px above (screen y grows down):
	 * (100,200) gives about (100,140), on the 60-px focus circle.
	 */
	public static Point getConvertPosition(float x, float y) {
		return new Point((float) (x + Math.cos(-Math.PI / 2) * 60),
				(float) (y + Math.sin(-Math.PI / 2) * 60));
	}

	/**
	 * Mirror of getConvertPosition, 60 px below: (100,200) gives (100,260).
	 */
	public static Point getDeletePosition(float x, float y) {
		return new Point((float) (x + Math.cos(Math.PI / 2) * 60),
				(float) (y + Math.sin(Math.PI / 2) * 60));
	}

	/**
	 * Euclidean distance, e.g. (0,0) to (3,4) is 5.
	 */
	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	@Override
	public void onMove(int x, int y) {
		if (free) {
			points.add(new Point(x, y));
			// The whole path is rebuilt from every point so far on each move, so work grows with
			// stroke length.
			cubicSmooth(points, path);
			
			prevX = x;
			prevY = y;
			
			//Keep a copy of the current path.
			temp.set(path);
		}
	}
	
	
	@Override
	public Stroke onUp() {
		
		// Stays null when not free or when detection fails, so callers must handle a null stroke.
		Stroke stroke = null; //Return a value of null.
		
		if (free)
		{
			path = SmartPathDetector.create(path);
			
			// A null detector result means no shape: path becomes an empty tracer, but points and
			// temp keep the raw stroke and null is returned.
			if(path == null)
			{
				//If an invalid path... then create a new one.
				path = new PathTracer();
			}
			else
			{
				
				//Keep a copy of the current path.
				temp.set(path);
				
				// Cleared before getStroke because its copy() duplicates this style into the new
				// stroke's brush.
				style.clearShadowLayer();
				stroke = getStroke();
				// Resets run only after getStroke has copied path and points, leaving the brush
				// empty for the next stroke.
				path.reset();
				temp.reset();
				points.clear();
				
				destroy();
				free = true;
			}
		}
		else
		{
			touched = false;
		}
		
		//Return stroke.
		return stroke;
	}

	/**
	 * Records an undo/redo action that switches between the original and the current path.
	 * 
	 */
	private void addPathToUndo()
	{

		// Paths and point lists are copied now so later edits to origPath, temp, points or
		// lastPoints do not change what this action restores.
		final PathTracer lastPath = new PathTracer();
		lastPath.set(origPath);
		final PathTracer newPath = new PathTracer();
		newPath.set(temp);
		
		//Pre-cache new and last points.
		final List<Point> lockedPoints = new LinkedList<Point>();
		// Corners as they were when recorded; redo and undo map them onto the current corners.
		for(Point p : mappedPoints) lockedPoints.add(new Point(p.x, p.y));
		
		final List<Point> lockedPts = new LinkedList<Point>();
		for(Point p : points) lockedPts.add(new Point(p.x, p.y));
		
		final List<Point> lockedLastPts = new LinkedList<Point>();
		for(Point p : lastPoints) lockedLastPts.add(new Point(p.x, p.y));
		
		
		ActionManager.add(new Action(1) {
			
			@Override
			public void redo() {
				// Focus is dropped so delete/convert controls are not drawn around a point of the
				// replaced path.
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				
				//Populate with new.
				SmartPen.this.points = lockedPts;
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);
				
				// The guard only checks for emptiness; both lists still need four points for
				// get(3).
				if(!SmartPen.this.mappedPoints.isEmpty() && !lockedPoints.isEmpty())
				{
					float[] ma = new float[]{
							lockedPoints.get(0).x, lockedPoints.get(0).y,
							lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y,
							lockedPoints.get(3).x, lockedPoints.get(3).y
							};
					
					float[] mb = new float[]{
							SmartPen.this.mappedPoints.get(0).x, SmartPen.this.mappedPoints.get(0).y,
							SmartPen.this.mappedPoints.get(1).x, SmartPen.this.mappedPoints.get(1).y,
							SmartPen.this.mappedPoints.get(2).x, SmartPen.this.mappedPoints.get(2).y,
							SmartPen.this.mappedPoints.get(3).x, SmartPen.this.mappedPoints.get(3).y
							};
					
					Matrix m = new Matrix();
					// Maps the recorded quad onto the current one, so the restored path follows
					// remapping since recording: recorded corners 0..100 and current 0..200 give a
					// 2x scale; unchanged corners give identity.
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					
					
					//copy transforms.
					myPath.transform(m);
				}
				
				SmartPen.this.temp.set(myPath);
				SmartPen.this.path.set(myPath);
				
				// StrictManager is refilled with a single stroke built from the restored points
				// and path before redrawing.
				StrictManager.clear();
				StrictManager.add(SmartPen.this.getStroke());
				MainView.redraw();
			}
			
			@Override
			public void undo() {
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				
				//Populate with old.
				SmartPen.this.points = lockedLastPts;
				PathTracer myPath = new PathTracer();
				myPath.set(lastPath);
				
				if(!SmartPen.this.mappedPoints.isEmpty() && !lockedPoints.isEmpty())
				{
					float[] ma = new float[]{
							lockedPoints.get(0).x, lockedPoints.get(0).y,
							lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y,
							lockedPoints.get(3).x, lockedPoints.get(3).y
							};
					
					float[] mb = new float[]{
							SmartPen.this.mappedPoints.get(0).x, SmartPen.this.mappedPoints.get(0).y,
							SmartPen.this.mappedPoints.get(1).x, SmartPen.this.mappedPoints.get(1).y,
							SmartPen.this.mappedPoints.get(2).x, SmartPen.this.mappedPoints.get(2).y,
							SmartPen.this.mappedPoints.get(3).x, SmartPen.this.mappedPoints.get(3).y
							};
					
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					
					
					//copy transforms.
					myPath.transform(m);
				}
				
				SmartPen.this.temp.set(myPath);
				SmartPen.this.path.set(myPath);
				
				StrictManager.clear();
				StrictManager.add(SmartPen.this.getStroke());
				MainView.redraw();
			}
		});
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		// The single-finger stroke is dropped before the gesture goes to Hand so a half-drawn path
		// does not survive it.
		destroy();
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
		style.drawPath(canvas, temp);

		// The skeleton is drawn only outside free drawing.
		if (!free)
			temp.drawSkeleton(canvas);
		
		// Shows the 60-px circle around StrictLine's focus point, the delete control below it and,
		// when convertable, the convert control above.
		if (StrictLine.showPointOps && StrictLine.focusPoint != null) {
			canvas.drawCircle(StrictLine.focusPoint.x, StrictLine.focusPoint.y,
					60, GuideLines.paint);
			Point del = getDeletePosition(StrictLine.focusPoint.x,
					StrictLine.focusPoint.y);
			Drawable control = Container.res
					.getDrawable(R.drawable.close_control);
			// Bounds centred on the origin, so after translate the 40x40 icon is centred on the
			// computed position.
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(del.x, del.y);
			control.draw(canvas);
			canvas.restore();
			if (StrictLine.convertable) {
				Point convert = getConvertPosition(StrictLine.focusPoint.x,
						StrictLine.focusPoint.y);
				control = Container.res
						.getDrawable(R.drawable.convert_curve_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(convert.x, convert.y);
				control.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	

	@Override
	public Brush copy() {
		// The new brush gets its own Style so strokes do not share this brush's style object.
		Style s = new Style();
		s.set(style);
		return new SmartPen(s);
	}

	@Override
	public void destroy() {
		// temp and style are left untouched; only the stroke being built is cleared.
		points.clear();
		path.rewind();
		adjust = null;
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {

		//Make points invariant.
		final List<Point> tPoints = new LinkedList<Point>();
		// Each point is copied and mapped through the reverse camera matrix, so stored points do
		// not depend on the current view.
		for(Point p : points)
		{
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		// Set on the field before copy() so the copy carries the mapped points.
		attributes.points = tPoints;
		
		Attributes attributes = this.attributes.copy();
		final PathTracer path = new PathTracer();
		path.set(this.path);
		
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		// Exact float equality of start and end closes the path.
		if (start != null && end != null && start.x == end.x && start.y == end.y) {
			path.close();
		}
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		// Style is scaled by 1/sizeMul, e.g. 0.5 when sizeMul is 2.
		attributes.style.transform(1f / BrushManager.sizeMul);
		return new Stroke(copy(), attributes);
	}

	private Stroke getNormalStroke() {
		// Like getStroke but in screen coordinates: points are shared, not copied, and neither the
		// path nor the style is rescaled.
		final List<Point> tPoints = this.points;
		attributes.points = tPoints;

		Attributes attributes = this.attributes.copy();
		
		final PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if (start != null && end != null && start.x == end.x && start.y == end.y) {
			path.close();
		}
		attributes.path =  path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}

	private List<Point> getNormalPoints() {
		return mappedPoints;
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		// Touch position is ignored; the ring follows `adjust`.
		if (inHead && adjust != null) {
			canvas.drawCircle(adjust.x, adjust.y, 60, circlePaint);
		}
	}

	/**
	 * Returns start plus the interpolated share of end-start when value lies in [0, max]; outside
	 * that range it returns 0, not start.
	 */
	public int scale(float start, float end, float value, float max, Interpolator interpolator)
	{
		float delta = end-start;
		if(value>=0 && value<=max) {
			return (int) (interpolator.interpolate(delta, value, max)+start);
		}
		return 0;
	}
	
	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		// Saved so Cancel can put it back into BrushManager.strictSmooth.
		prevSmooth = smooth;
		TextView desc = ((TextView) brushDialog
				.findViewById(R.id.description));
		desc.setText(Container.res.getText(R.string.smart_pen_desc));

		TableRow seek1Table = (TableRow) brushDialog
				.findViewById(R.id.seek1_row);
		seek1Table.setVisibility(View.VISIBLE);

		TableRow seek1TxtTable = (TableRow) brushDialog
				.findViewById(R.id.seek1_text_row);
		seek1TxtTable.setVisibility(View.VISIBLE);

		TableRow seek2Table = (TableRow) brushDialog
				.findViewById(R.id.seek2_row);
		seek2Table.setVisibility(View.VISIBLE);

		TableRow seek2TxtTable = (TableRow) brushDialog
				.findViewById(R.id.seek2_text_row);
		seek2TxtTable.setVisibility(View.VISIBLE);
		
		TableRow seek3Table = (TableRow) brushDialog
				.findViewById(R.id.seek3_row);
		seek3Table.setVisibility(View.VISIBLE);

		TableRow seek3TxtTable = (TableRow) brushDialog
				.findViewById(R.id.seek3_text_row);
		seek3TxtTable.setVisibility(View.VISIBLE);
		
		final TextView seekTxt = (TextView) brushDialog
				.findViewById(R.id.seek1_text);
		final TextView seekVal = (TextView) brushDialog
				.findViewById(R.id.seek1_value);
		final SeekBar seek = (SeekBar) brushDialog.findViewById(R.id.seek1);
		seekTxt.setText("Smooth Threshold");
		seekVal.setText(""+SmartPathDetector.SMOOTH_THRESHOLD);
		seek.setMax(100);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				SmartPathDetector.SMOOTH_THRESHOLD = (float) progress;
				seekVal.setText(""+SmartPathDetector.SMOOTH_THRESHOLD);
			}
		});
		// Runs after the listener is attached, so it writes the threshold back truncated: 12.7
		// becomes 12.0.
		seek.setProgress((int)SmartPathDetector.SMOOTH_THRESHOLD);
		
		final TextView seek2Txt = (TextView) brushDialog
				.findViewById(R.id.seek2_text);
		final TextView seek2Val = (TextView) brushDialog
				.findViewById(R.id.seek2_value);
		final SeekBar seek2 = (SeekBar) brushDialog.findViewById(R.id.seek2);
		seek2Txt.setText("Corner Detection");
		seek2Val.setText(""+SmartPathDetector.TURN_TRESHOLD);
		seek2.setMax(99);
		seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				SmartPathDetector.TURN_TRESHOLD = (float) progress + 1;
				seek2Val.setText(""+SmartPathDetector.TURN_TRESHOLD);
			}
		});
		seek2.setProgress((int)(SmartPathDetector.TURN_TRESHOLD-1));
		
		
		final TextView seek3Txt = (TextView) brushDialog
				.findViewById(R.id.seek3_text);
		final TextView seek3Val = (TextView) brushDialog
				.findViewById(R.id.seek3_value);
		final SeekBar seek3 = (SeekBar) brushDialog.findViewById(R.id.seek3);
		seek3Txt.setText("Curve Detection");
		seek3Val.setText(""+SmartPathDetector.CURVE_THRESHOLD);
		seek3.setMax(100);
		seek3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				SmartPathDetector.CURVE_THRESHOLD = (float) progress;
				seek3Val.setText(""+SmartPathDetector.CURVE_THRESHOLD);
			}
		});
		seek3.setProgress((int)SmartPathDetector.CURVE_THRESHOLD);
		
		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {

			}
		});

		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				// Cancel restores these saved helper settings; thresholds changed by the seek bars
				// were already written on each move and are not restored here.
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				BrushManager.strictSmooth = prevSmooth;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;
				brushDialog.dismiss();
			}
		});

		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				// Recreates the brush as type 17 and reinitialises Symmetry before closing.
				BrushManager.type = 17;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		// Same type marker that save writes first.
		return "1";
	}

	@Override
	public void createFromString(String s)  {
		// Only path is rebuilt; temp is not updated here.
		path = PathTracer.createPathFromString(s);
		
		Debugger.print(s);
	}
	
	/**
	 * Writes the type marker and two "b" markers, followed by the path.
	 */
	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes "1", then two "b" markers, then the path from attrs rather than this brush's
		// path.
		buf.write(Integer.toString(1));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}
	
	

	@Override
	public void transform(Matrix matrix) {
		//Remap the path.
		path.transform(matrix);
		
		//Transform the temp path for redraw.
		temp.transform(matrix);
		
		// Style scales by the current camera zoom, not by a value taken from the matrix.
		style.transform(Camera.zoom);
	}

}
