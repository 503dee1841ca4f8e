/*
 * Stamps copies of a shape along the finger's path to make a spray stroke. onDown clears the
 * previous stroke and starts the guide path. Each onMove extends that path, walks it by arc
 * length, and at every spacing step not yet reached adds `particles` transformed copies of the
 * scaled template head into temp, which draw renders live. onUp turns temp into a Stroke mapped
 * back through the camera's reverse matrix, and destroy resets all per-stroke state. Two-finger
 * gestures go to Hand instead, and setupDialog edits the spray settings held in BrushManager.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.TouchEvent;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ShapeSprayer extends Brush {

	/**
	 * Values of rotateType; they also serve as rotate spinner positions, since setupDialog selects
	 * the spinner by rotateType and stores the chosen position.
	 */
	public static final int FIXED = 0;
	public static final int TANGENT = 1;
	public static final int RANDOM = 2;
	public static final int BURST = 3;
	
	private int rotateType = TANGENT;
	
	float baseSpread = 0.5f;
	private int particles;
	private float jitter;
	
	float initialOffset = 0f;
	
	List<TouchEvent> touches = new LinkedList<TouchEvent>();
	
	/**
	 * Shape as given, unscaled; kept so head can be rebuilt at the current paint width in
	 * transform and passed on by copy.
	 */
	private PathTracer origPath;
	
	/**
	 * Template particle, scaled so its larger bounding side equals PaintManager.width; every stamp
	 * starts from a copy of it.
	 */
	PathTracer head;
	
	/**
	 * Union of every particle placed in the current stroke; this, not the guide path, is what draw
	 * shows and getStroke saves.
	 */
	PathTracer temp = new PathTracer();
	
	Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	int drawCount;
	
	private Interpolator interp = new LinearInterpolator();
	
	public ShapeSprayer(Style style, PathTracer particleType, float baseSpread, int particles, float size, float jitterRatio, int rotate){
		type = 18;
		
		this.style = style;
		this.baseSpread = baseSpread;
		this.particles = particles;
		this.size = size;
		// Jitter is stored in pixels; copy and setupDialog divide by PaintManager.width to get the
		// ratio back, so a width change in between rescales it.
		this.jitter = PaintManager.width * jitterRatio;
		
		this.rotateType = rotate;
		
		if(particleType == null)
			particleType = new PathTracer();
		
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(2.0f, 1.0f, 1.0f, Color.LTGRAY);

		origPath = particleType;
		
		// scale the particle shape so its largest side matches the paint width
		head = new PathTracer();
		head.set(origPath);
		RectF rect = new RectF();
		head.computeBounds(rect, true);
		// Example: a 20 by 50 shape with width 25 gets mul 0.5 and becomes 10 by 25.
		float mul =  PaintManager.width / Math.max(rect.width(), rect.height());
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		head.transform(m);
	}
	
	@Override
	public void onDown(int x, int y) {
		// Clears the previous stroke's points, path, particles and prevDistance so none of them
		// carry into this one.
		destroy();

		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		attributes.style.set(style);
		points.add(new Point(x,y));
	}
	
	/**
	 * Arc length along the guide path up to which stamps have been placed; onMove stamps only at
	 * distances at or beyond it, so particles from earlier calls are not repeated as the path
	 * grows.
	 */
	private int prevDistance;

	@Override
	public void onMove(int x, int y) {
		points.add(new Point(x, y));

		// path is rebuilt from all points so far, and its measured length below covers the whole
		// stroke, not just the newest segment.
		quadSmooth(points, path);
		prevX = x;
		prevY = y;
		
		int s = (int)size;
		if(s == 0)
			s = 1;
		// Spacing between stamps is baseSpread times a quarter of the size. Example: baseSpread
		// 0.5 and size 40 give 5 px. The loop clamps values below 1 to 1 so it always advances.
		float spread = baseSpread * s/2f/2f;
		
		PathMeasure pm = new PathMeasure(path, false);
		float l = pm.getLength();
		float[] tan = new float[2];
		float[] pos = new float[2];
		
		// i is an int, so the compound add truncates: with spread 2.5 the steps go 0, 2, 4, 6.
		for(int i = 0; i < l; i += spread < 1 ? 1 : spread){
			if(i >= prevDistance){
				pm.getPosTan(i, pos, tan);
				// A 10-unit segment along the tangent, used only for its start point and its
				// angle.
				Line line = new Line(pos[0], pos[1], pos[0] + 10 * tan[0], pos[1] + 10 * tan[1]);
				for(int p = 0; p < particles; p++){
					float angle = 0f;
					// Direction in which this particle is pushed away from the stamp point; BURST
					// also reuses it for the particle's rotation.
					float spawnAngle = (float) (Math.random() * 2 * Math.PI);
					switch(rotateType){
					case FIXED:
						break;
					case TANGENT:
						angle = (float) (line.getAngle() - Math.PI/2f);
						break;
					case RANDOM:
						angle = (float) ((float) Math.random() * 2f * Math.PI);
						break;
					case BURST:
						angle = (float) (spawnAngle - Math.PI/2f);
						break;
					}
					// Example: with width 20 and jitter 5, UsefulMethods.rand gets the bounds 15
					// and 25, which become 0.75 and 1.25 after dividing by the width, before the
					// factor is multiplied by BrushManager.sizeMul.
					float scale = (float) (UsefulMethods.rand(PaintManager.width - jitter, PaintManager.width + jitter) / PaintManager.width) * BrushManager.sizeMul;
					// Distance from the stamp point, from 0 up to half the integer size (s/2 is
					// integer division), so particles stay within the circle drawCursor shows.
					float offset = (float) ((s/2) * Math.random());
					// Order matters: scaling and rotation happen around the template's own origin
					// before the translate moves it to the stamp point plus the offset.
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					matrix.postRotate((float) Math.toDegrees(angle));
					matrix.postTranslate(
						(float) (line.x1 + offset * Math.cos(spawnAngle)), 
						(float) (line.y1 + offset * Math.sin(spawnAngle))
					);
					
					PathTracer pt = new PathTracer();
					pt.set(head);
					pt.transform(matrix);
					temp.addPath(pt);
				}
				// Advances by the same clamped, truncated step as i does, so prevDistance stays on
				// the loop's grid and the next call resumes at the first unstamped i.
				prevDistance = (int) (prevDistance + (spread < 1 ? 1 : spread));
			}
		}
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		// A touch with no move leaves path holding only its moveTo, which counts as empty, so onUp
		// returns null.
		if(!path.isEmpty()){
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		// A second finger drops the stroke in progress and hands the gesture to Hand.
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
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		// The pixel jitter is turned back into a ratio because the constructor multiplies it by
		// PaintManager.width again.
		return new ShapeSprayer(s, origPath, baseSpread, particles, size, jitter/PaintManager.width, rotateType);
	}
	
	@Override
	public void transform(Matrix matrix){
		// Rebuilds head from origPath at the current PaintManager.width, as the constructor does,
		// so later stamps follow a width change.
		super.transform(matrix);
		head = new PathTracer();
		head.set(origPath);
		RectF rect = new RectF();
		head.computeBounds(rect, true);
		float mul =  PaintManager.width / Math.max(rect.width(), rect.height());
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		head.transform(m);
	}

	@Override
	public void destroy() {
		touches.clear();
		initialOffset = 0f;
		points.clear();
		path.rewind();
		temp.rewind();
		attributes.reset();
		
		// prevDistance must go back to 0 together with the rewound path, or the next stroke would
		// skip stamps up to the old length.
		prevDistance = 0;
	}

	@Override
	public Stroke getStroke() {
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points){
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		// Set on this.attributes before it is copied below.
		attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		//transform path back to 1:1 position and original stroke size
		PathTracer path = new PathTracer();
		// The saved path is the particle set in temp; the guide path is kept only as points.
		path.set(temp);
		// Divides out the current sizeMul so the stored style has its base size.
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
		canvas.drawCircle(x, y, size / 2f, cursor);
	}
	
	private int prevParticles, prevRotate;
	private float prevSize, prevSpread, prevJitter;
	
	@Override
	public void setupDialog(final BrushDialog brushDialog){
		// Current values are saved so cancel can restore the BrushManager settings. The listeners
		// below write only BrushManager fields, never this brush.
		prevSmooth = BrushManager.freeSmooth;
		prevJitter = jitter;
		prevSpread = baseSpread;
		prevParticles = particles;
		prevSize = size;
		prevRotate = rotateType;
		
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.shape_spray_desc));
		
		TableRow seek1Table = (TableRow) brushDialog.findViewById(R.id.seek1_row);
		seek1Table.setVisibility(View.VISIBLE);
		TableRow seek1TxtTable = (TableRow) brushDialog.findViewById(R.id.seek1_text_row);
		seek1TxtTable.setVisibility(View.VISIBLE);
		
		TableRow spin2 = (TableRow) brushDialog.findViewById(R.id.spinner2_row);
		spin2.setVisibility(View.VISIBLE);
		TableRow seek2Table = (TableRow) brushDialog.findViewById(R.id.seek2_row);
		seek2Table.setVisibility(View.VISIBLE);
		TableRow seek2TxtTable = (TableRow) brushDialog.findViewById(R.id.seek2_text_row);
		seek2TxtTable.setVisibility(View.VISIBLE);
		
		TableRow seek3Table = (TableRow) brushDialog.findViewById(R.id.seek3_row);
		seek3Table.setVisibility(View.VISIBLE);
		TableRow seek3TxtTable = (TableRow) brushDialog.findViewById(R.id.seek3_text_row);
		seek3TxtTable.setVisibility(View.VISIBLE);
		
		final Spinner types = (Spinner) brushDialog.findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> typesAdapter = ArrayAdapter.createFromResource(
				brushDialog.getContext(), R.array.rotate_types_array, android.R.layout.simple_spinner_item);
		typesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		types.setAdapter(typesAdapter);
		types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				BrushManager.shapeSprayRotate = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		types.setSelection(rotateType);

		
		final TextView seekTxt = (TextView) brushDialog.findViewById(R.id.seek1_text);
		final TextView seekVal = (TextView) brushDialog.findViewById(R.id.seek1_value);
		final SeekBar seek = (SeekBar) brushDialog.findViewById(R.id.seek1);
		
		seekTxt.setText("Particles");
		seekVal.setText("" + baseSpread);
		// Progress 0..480 maps to spread (progress+20)/100, that is 0.2..5.0. The setProgress
		// below inverts this, so baseSpread 0.5 gives progress 30.
		seek.setMax(480);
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
				BrushManager.shapeSpraySpread = (progress + 20) / 100f;
				seekVal.setText("" + BrushManager.shapeSpraySpread);
			}
		});
		seek.setProgress((int) (baseSpread * 100 - 20));
		
		final TextView seek2Txt = (TextView) brushDialog.findViewById(R.id.seek2_text);
		final TextView seek2Val = (TextView) brushDialog.findViewById(R.id.seek2_value);
		final SeekBar seek2 = (SeekBar) brushDialog.findViewById(R.id.seek2);
		
		seek2Txt.setText("Spray Size");
		seek2Val.setText("" + size);
		// Progress 0..190 maps to size 10..200.
		seek2.setMax((int) (200 - 10));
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
				BrushManager.shapeSpraySize = progress + 10;
				seek2Val.setText("" + BrushManager.shapeSpraySize);
			}
		});
		seek2.setProgress((int) (size - 10));
		
		final TextView seek3Txt = (TextView) brushDialog.findViewById(R.id.seek3_text);
		final TextView seek3Val = (TextView) brushDialog.findViewById(R.id.seek3_value);
		final SeekBar seek3 = (SeekBar) brushDialog.findViewById(R.id.seek3);
		
		seek3Txt.setText("Size Jitter");
		seek3Val.setText("" + (jitter/PaintManager.width) * 100f);
		// Progress 0..100 sets jitter as a fraction of the paint width, 0..1, and the label shows
		// it as a percentage.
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
				BrushManager.shapeSprayJitter = progress/100f;
				seek3Val.setText("" + BrushManager.shapeSprayJitter * 100f);
			}
		});
		seek3.setProgress((int) ((jitter/PaintManager.width) * 100f));
		
		final Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Spinner paths = (Spinner) brushDialog.findViewById(R.id.spinner1);
				// Restore picks position 1 in both spinners, which is TANGENT for rotation, and
				// progress 25, a spread of 0.45.
				paths.setSelection(1);
				types.setSelection(1);
				seek.setProgress(25);
			}
		});

		final Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.mode = FatFinger.prevMode;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				TangentGuide.active = TangentGuide.prevActive;
				BrushManager.freeSmooth = prevSmooth;
				BrushManager.shapeSpraySpread = prevSpread;
				BrushManager.shapeSpraySize = (int) prevSize;
				// prevJitter is in pixels, so it is divided back into the ratio that
				// shapeSprayJitter holds.
				BrushManager.shapeSprayJitter = prevJitter / PaintManager.width;
				BrushManager.shapeSprayRotate = prevRotate;
				brushDialog.dismiss();
			}
		});

		final Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BrushManager.type = 18;
				// Sets type to 18, the value the constructor gives this brush, before
				// BrushManager.create and Symmetry.init.
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public void createFromString(String s) {
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
	}

	@Override
	public String toString() {
		return null;
	}

}
