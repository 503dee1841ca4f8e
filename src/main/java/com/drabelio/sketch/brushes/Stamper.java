/*
 * Places a copy of a stored vector shape as a stroke, sized and turned by touch. onDown fixes an
 * anchor at the finger, onMove scales the shape from the drag (and turns it in single-touch mode),
 * and onUp turns the result into a Stroke and clears the gesture state. The placed shape lives in
 * the temp layer, which draw and getStroke read, and each placement scales about the origin, then
 * moves to the anchor, then rotates about the anchor. In multi-touch mode a second finger moves
 * the anchor while the first sets the angle; in single-touch mode two-finger gestures go to Hand.
 * The settings dialog writes its choices to BrushManager statics and loads stamp files from
 * external storage on a background thread.
 */
package com.drabelio.sketch.brushes;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.StampManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Brush type code 6, which the constructor, toString, save and the dialog's OK button all use.
 */
public class Stamper extends Brush {
	
	/**
	 * These values match the positions in the mode spinner, since the spinner stores its position
	 * in BrushManager.stampType and updateDialog compares that with MULTI_TOUCH_MODE.
	 */
	public static final int SINGLE_TOUCH_MODE = 0;
	public static final int MULTI_TOUCH_MODE = 1;
	/**
	 * Kept unchanged so transform can reset myPath from it.
	 */
	private Layer origPath;
	/**
	 * Working copy that every placement starts from; copy() builds the new brush from this one.
	 */
	Layer myPath;
	
	/**
	 * Snapshot taken in setupDialog so Cancel can write these values back to BrushManager.
	 */
	int prevMode;
	boolean prevSkew;
	boolean prevFlip;
	boolean prevRespectAngle;
	boolean prevRespectScale;
	int mode;
	
	boolean skewable;
	boolean flipable;
	boolean respectAngle;
	boolean respectScale;
	float startAngle;
	
	/**
	 * tX/tY is the anchor the shape is moved to and rotated about; sX/sY are the current scale
	 * factors, which onMultiMove and drawCursor reuse.
	 */
	float tX, tY;
	float sX, sY;
	/**
	 * Shared by onMove, onMultiMove and drawCursor; each setScale, setTranslate or setRotate call
	 * replaces its contents, so no transform carries over between steps.
	 */
	Matrix matrix = new Matrix();
	
	//Angle magic stuff
	float pTX, pTY;
	/**
	 * pTX/pTY hold the second finger's start, pAngle the reference angle of the anchor-to-finger
	 * line, prevAngle the angle at gesture start, and prevTX/prevTY the anchor at gesture start;
	 * the move handlers add offsets to these.
	 */
	float pAngle;
	float prevAngle;
	float prevTX, prevTY;
	
	private int anchor;

	/**
	 * Width and height of the shape's bounds, the divisors that turn a drag in pixels into a scale
	 * factor.
	 */
	float pW;
	float pH;
	
	/**
	 * Bounding rectangle of the shape, transformed and drawn dashed as the cursor.
	 */
	Path bounds;
	Paint cPaint;
	
	/**
	 * The placed, transformed shape; when empty, draw skips it and getStroke returns null.
	 */
	Layer temp = new Layer(0);
	/**
	 * A cheap object for working in the temp context
	 */
	Line line = new Line(0f, 0f, 0f, 0f);
	
	public Stamper(Layer path, int mode, boolean skewable, boolean flipable, boolean respectAngle, boolean respectScale, int anchor){
		super();
		this.bounds = new Path();
		
		this.origPath = path;
		this.type = 6;
		myPath = new Layer(0);
		myPath.set(path);
		this.mode = mode;
		this.skewable = skewable;
		this.flipable = flipable;
		// These two fields take the values passed in. The respectAngle argument also decides
		// whether startAngle takes the current angle.
		this.respectAngle = respectAngle;
		this.respectScale = respectScale;
		if(respectAngle){
			startAngle = angle;
		}
		
		RectF rect = new RectF();
		myPath.computeBounds(rect, false);
		bounds.addRect(rect, Path.Direction.CCW);
		this.anchor = 0;
		pW = rect.width();
		pH = rect.height();
			
		//Cursor
		cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cPaint.setColor(Color.LTGRAY);
		cPaint.setDither(true);
		// Dashes of 5 on and 5 off, starting 1 unit into the pattern.
		DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, 1);
		cPaint.setPathEffect(dash);
		cPaint.setStyle(Paint.Style.STROKE);
		cPaint.setStrokeJoin(Paint.Join.ROUND);
		cPaint.setStrokeCap(Paint.Cap.ROUND);
		cPaint.setStrokeWidth(2.0f);
	}
	
	/**
	 * Fixes the anchor at the touch point; prevX/prevY keep this point, so the multi-touch scale
	 * in onMove is measured from the touch-down point.
	 */
	public void onDown(int x, int y){
		Point xy = new Point(x, y);
		int ix = (int) xy.x;
		int iy = (int) xy.y;
		
		tX = ix;
		tY = iy;
		
		if(respectAngle){
			matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		}
		
		prevX = ix;
		prevY = iy;
		
		//Set up the angle information!
		if(mode == SINGLE_TOUCH_MODE){
			// Stores the reference angle and the brush's current angle so onMove can add the
			// change in drag angle to the starting angle.
			Line line = new Line(tX, tY, ix, iy);
			pAngle = line.getAngle();
			prevAngle = angle;
		}
	}
	
	public void onMove(int x, int y){
		Point xy = new Point(x, y);
		int ix = (int) xy.x;
		int iy = (int) xy.y;
		
		// A fresh copy of myPath on each move keeps scaling from building up across moves.
		Layer temp = new Layer(0);
		temp.set(myPath);
		
		//Build the matrix
		matrix.reset();
		
		float length;
		if(mode == MULTI_TOUCH_MODE){
			if(skewable){
				// Each axis scales on its own, e.g. pW=100, pH=50, a drag of (200, -50) gives
				// sX=2, sY=-1.
				sX = (float)(ix - prevX) / pW;
				sY = (float)(iy - prevY) / pH;
			}else if(respectScale == false){
				// The larger drag axis sets both scales; the second scale turns negative only when
				// the dominant drag is positive and the other drag is negative, e.g. pW=pH=100 and
				// a drag of (150, -30) gives sX=1.5, sY=-1.5.
				if(Math.abs(ix - prevX) > Math.abs(iy - prevY)){
					sX = (float)(ix - prevX) / (float)pW;
					if(iy - prevY < 0 && sX > 0){
						sY = -(ix - prevX) / (float) pH;
					}else{
						sY = (float)(ix - prevX) / (float)pH;
					}
				}else{
					sY = (float)(iy - prevY) / (float)pW;
					if(ix - prevX < 0 && sY > 0){
						sX = -(iy - prevY) / (float)pW;
					}else{
						sX = (float)(iy - prevY) / (float)pW;
					}
				}
			}else{
				// Uniform scale from the anchor-to-finger distance, never negative, e.g. a finger
				// 60 right and 80 down with pW=50 gives a distance of 100 and a scale of 2.
				Line line = new Line(tX, tY, ix, iy);
				length = line.getLength();
				sX = length/pW;
				sY = length/pW;
			}
			
			// Without flipping, negative scales become positive, so the shape cannot mirror.
			if(flipable == false){
				if(sX < 0){
					sX = -sX;
				}
				if(sY < 0){
					sY = -sY;
				}
			}
		}else{
			// Single-touch mode scales uniformly by the drag distance over pW and turns the shape
			// with the drag.
			Line line = new Line(tX, tY, ix, iy);
			length = line.getLength();
			sX = length/pW;
			sY = length/pW;
			
			float a = line.getAngle();
			float da = a - pAngle;
			
			// e.g. prevAngle=0.5, pAngle=0.2 and a current line angle of 0.7 give an angle of 1.0;
			// angle is in radians, since it goes through Math.toDegrees before setRotate.
			angle = prevAngle + da;
		}
		
		
		// Scaling comes first so it acts about the shape's origin, which the translation then puts
		// on the anchor; rotating last about the anchor turns the shape in place.
		matrix.reset();
		matrix.setScale(sX, sY);
		temp.transform(matrix, false, sX);
		
		matrix.setTranslate(tX, tY);
		temp.transform(matrix, false, 1f);
		matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		temp.transform(matrix, false, 1f);
		
		// Publishing the new layer here is what draw and getStroke read.
		this.temp = temp;
		
		path = Layer.getPath(temp);
	}
	
	/**
	 * The stroke must be built before destroy, which clears temp and resets the attributes.
	 */
	public Stroke onUp(){
		Stroke stroke = getStroke();
		destroy();
		
		return stroke;
	}
	
	/**
	 * In multi-touch mode this records the baselines that onMultiMove measures against; otherwise
	 * it drops the stamp in progress and hands the gesture to Hand.
	 */
	public void onMultiDown(int x1, int y1, int x2, int y2){
		if(mode == MULTI_TOUCH_MODE){
			line.init(tX, tY, x1, y1);
			pAngle = line.getAngle();
			prevAngle = angle;
			prevTX = tX;
			prevTY = tY;
			pTX = x2;
			pTY = y2;
		}else{
			destroy();
			Hand.onMultiDown(x1, y1, x2, y2);
		}
	}
	
	/**
	 * Keeps the scale from the last single-finger move, moves the anchor with the second finger
	 * and turns the shape with the first.
	 */
	public void onMultiMove(int x1, int y1, int x2, int y2){
		if(mode == MULTI_TOUCH_MODE){
			temp.set(myPath);
			
			matrix.reset();
			matrix.setScale(sX, sY);
			temp.transform(matrix, false, sX);
			
			// The anchor moves by the second finger's offset, e.g. prevTX=100, pTX=300, x2=350
			// gives tX=150.
			tX = prevTX + x2 - pTX;
			tY = prevTY + y2 - pTY;
			
			matrix.setTranslate(tX, tY);
			temp.transform(matrix, false, 1f);
			
			line.init(tX, tY, x1, y1);
			float a = line.getAngle();
			
			float da = a - pAngle;
			
			// With respectAngle set, the angle stays fixed and only the anchor moves.
			if(!respectAngle){
				angle = prevAngle + da;
			}
			matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
			temp.transform(matrix, false, 1f);
			
			path = Layer.getPath(temp);
		}else{
			Hand.onMultiMove(x1, y1, x2, y2);
			
		}
	}
	
	/**
	 * In multi-touch mode lifting the fingers does nothing, so the placed stamp stays until onUp.
	 */
	public void onMultiUp(){
		if(mode == SINGLE_TOUCH_MODE){
			Hand.onMultiUp();
		}
	}
	
	public void draw(Canvas canvas){
		if(!temp.isEmpty()){
			temp.drawNormal(canvas);
		}
	}
	
	/**
	 * Replays a saved stroke from the layer stored in its attributes.
	 */
	public void redraw(Canvas canvas, Attributes attrs){
		attrs.layer.drawStamp();
	}
	
	/**
	 * The new brush gets its own copy of myPath through the constructor's set call, along with the
	 * same settings.
	 */
	public Brush copy(){
		return new Stamper(myPath, mode, skewable, flipable, respectAngle, respectScale , anchor);
	}
	
	/**
	 * Clears the gesture state, the placed shape, the attributes and the angle so the next onDown
	 * starts fresh.
	 */
	public void destroy(){
		pTX = 0;
		pTY = 0;
		
		prevTX = 0;
		prevTY = 0;
		
		tX = 0;
		tY = 0;
		sX = 0;
		sY = 0;
		
		temp.clear();
		matrix.reset();
		
		attributes.reset();
		angle = 0f;
	}
	
	/**
	 * Returns null when nothing was placed; otherwise the stroke gets its own copy of the layer,
	 * mapped through the camera's reverse matrix with 1/BrushManager.sizeMul passed as the scale
	 * argument.
	 */
	public Stroke getStroke(){
		Stroke stroke;
		if(temp.isEmpty()){
			stroke = null;
		}else{
			Attributes attribs = attributes.copy();
			Layer l = new Layer(0);
			l.set(temp);
			
			l.transform(Camera.getReverseMatrix(), false, 1f/BrushManager.sizeMul);
			
			attribs.layer = l;
			
			PathTracer path = Layer.getPath(l);
			
			attribs.path = Camera.applyReverseMatrix(path);
			
			// The stroke holds a copy of this brush, so later changes to this brush's settings do
			// not reach it.
			stroke = new Stroke(this.copy(), attribs);
		}
		
		return stroke;
	}
	
	/**
	 * Applies the same scale, move and rotate steps as onMove to the bounding rectangle, then the
	 * camera matrix, so the dashed outline matches the placed shape.
	 */
	public void drawCursor(Canvas canvas, int x, int y){
		PathTracer temp = new PathTracer();
		temp.set(bounds);
		
		matrix.reset();
		matrix.setScale(sX, sY);
		temp.transform(matrix);
		
		matrix.setTranslate(tX, tY);
		temp.transform(matrix);
		
		matrix.setRotate((float)Math.toDegrees(angle), tX, tY);
		temp.transform(matrix);
		
		canvas.drawPath(Camera.applyMatrix(temp), cPaint);
	}
	
	public void setupDialog(final BrushDialog brushDialog){
		// The snapshot comes from this brush's fields, not from BrushManager, so Cancel restores
		// this brush's settings.
		prevMode = mode;
		prevSkew = skewable;
		prevFlip = flipable;
		prevRespectAngle = respectAngle;
		prevRespectScale = respectScale;
		
		TableRow spin = (TableRow)brushDialog.findViewById(R.id.spinner1_row);
		spin.setVisibility(View.VISIBLE);
		TableRow spin2 = (TableRow)brushDialog.findViewById(R.id.spinner2_row);
		spin2.setVisibility(View.VISIBLE);
		
		TextView desc = (TextView)brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.stamp_desc));
			
		loadFileNames(brushDialog);
		
		final Spinner modes = (Spinner)brushDialog.findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> modesAdapter = ArrayAdapter.createFromResource(brushDialog.getContext(), R.array.mode_array, 
				android.R.layout.simple_spinner_item);
		modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modes.setAdapter(modesAdapter);
		modes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				BrushManager.stampType = position;
				updateDialog(brushDialog);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// updateDialog is also called directly so the toggles are shown or hidden right away for
		// the stored mode.
		modes.setSelection(BrushManager.stampType);
		updateDialog(brushDialog);
		
		
		Button button1 = (Button)brushDialog.findViewById(R.id.button1);
		button1.setText("Delete Stamp");
		button1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only file stamps end in ".stamp"; the built-in CIRCLE and SQUARE entries set
				// stampPath to their bare name, so they are never deleted.
				if(BrushManager.stampPath.endsWith(".stamp")){
					//Delete the file
					File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Infinite Design" 
							+  File.separator + "Stamps" + File.separator + BrushManager.stampPath);
					f.delete();
					
					loadFileNames(brushDialog);
				}
			}
		});
		
		final Button restore = (Button)brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Defaults are position 0 (single touch), flip and skew off, respect angle and
				// scale on, and the first stamp (CIRCLE); the toggles' listeners pass these to
				// BrushManager.
				modes.setSelection(0);
				ToggleButton toggle1 = (ToggleButton)brushDialog.findViewById(R.id.toggle1);
				ToggleButton toggle2 = (ToggleButton)brushDialog.findViewById(R.id.toggle2);
				ToggleButton toggle3 = (ToggleButton)brushDialog.findViewById(R.id.toggle3);
				ToggleButton toggle4 = (ToggleButton)brushDialog.findViewById(R.id.toggle4);
				
				toggle1.setChecked(false);
				toggle2.setChecked(false);
				toggle3.setChecked(true);
				toggle4.setChecked(true);
				
				Spinner paths = (Spinner)brushDialog.findViewById(R.id.spinner1);
				paths.setSelection(0);
			}
		});
		
		final Button cancel = (Button)brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//Revert
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.mode = FatFinger.prevMode;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				TangentGuide.active = TangentGuide.prevActive;
				
				//Revert settings
				BrushManager.stampType = prevMode;
				BrushManager.stampFlip = prevFlip;
				BrushManager.stampSkew = prevSkew;
				BrushManager.stampAngle = prevRespectAngle;
				BrushManager.stampScale = prevRespectScale;
				brushDialog.dismiss();
			}
		});
		
		Button ok = (Button)brushDialog.findViewById(R.id.ok_btn);
        ok.setOnClickListener(new View.OnClickListener(){
	        @Override
			public void onClick(View v) {
	        	// Builds the brush from the chosen BrushManager settings and sets up symmetry
	        	// before closing.
	        	BrushManager.type = 6;
	        	BrushManager.create();
	        	Symmetry.init();
	        	brushDialog.dismiss();
			}
        });
	}
	
	/**
	 * Fills the stamp spinner with two built-in shapes followed by one entry per file in the
	 * Stamps folder, creating the folder when it is missing.
	 */
	private void loadFileNames(final BrushDialog brushDialog){
		final Spinner stamps = (Spinner)brushDialog.findViewById(R.id.spinner1);
		//Get the list of available stamps
		final File stampDir = new File(Environment.getExternalStorageDirectory() + File.separator 
				+ "Infinite Design" + File.separator + "Stamps");
		
		if(!stampDir.isDirectory()){
			stampDir.mkdirs();
		}
		
		// list() returns null when the folder cannot be read, which would otherwise break the
		// array sizing below.
		String[] files = stampDir.list();
		//The folder may be unreadable or missing
		if(files == null){
			files = new String[0];
		}
		
		final CharSequence[] fileList = new CharSequence[files.length+2];
		fileList[0] = "CIRCLE";
		fileList[1] = "SQUARE";
		
		for(int i=2; i<files.length+2; i++){
			// The name is cut at its first dot, e.g. "star.stamp" becomes "star" and "a.b.stamp"
			// becomes "a"; entry i maps to files[i-2].
			String[] sArray = files[i-2].split("[.]");
			CharSequence c = sArray[0];
			
			fileList[i] = c;
		}
		
		final TableRow buttonRow = (TableRow)brushDialog.findViewById(R.id.button_row);
		ArrayAdapter<CharSequence> stampsAdapter = new ArrayAdapter<CharSequence>(brushDialog.getContext(), 
				android.R.layout.simple_spinner_item, fileList);
		stampsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stamps.setAdapter(stampsAdapter);
		stamps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				//Check for new stamp file
				if(position > 1){
					// Positions above 1 are files: the delete row is shown and the stamp is read
					// off the UI thread behind a blocking progress dialog.
					buttonRow.setVisibility(View.VISIBLE);
					BrushManager.stampPath = fileList[position] + ".stamp";
					
					final String s = fileList[position].toString().trim();
					
					final ProgressDialog pd = ProgressDialog.show(brushDialog.getContext(), "Loading...", "Loading Path Data", true, false);
					
					Runnable runner = new Runnable(){
						public void run(){
							FileInputStream fileIn = null;
							BufferedInputStream buf = null;
							try{
								// The entry is trimmed before the file name is rebuilt from it.
								fileIn = new FileInputStream(stampDir + File.separator + s + ".stamp");
								buf = new BufferedInputStream(fileIn);
								FileChannel channel = fileIn.getChannel();
								long size = channel.size();
								// The buffer is sized to the file's length, then filled one byte
								// at a time.
								ByteBuffer buffer = ByteBuffer.wrap(new byte[(int) size]);
								
								int read = 0;
								while(read != -1){
									read = buf.read();
									if(read != -1){
										buffer.put((byte)read);
									}
								}
								
								// Decoded with the platform's default charset and parsed into the
								// shape StampManager holds.
								String st = new String(buffer.array());
								StampManager.layer = Layer.createLayerFromString(st);
								BrushManager.stampPath = s + ".stamp";
							}catch(IOException e){
								e.printStackTrace();
							}catch(RuntimeException e){
								e.printStackTrace();
							}finally{
								// Closing the buffered stream also closes the file stream beneath
								// it, so the raw stream is closed only when the buffer was never
								// made.
								try{
									if(buf != null){
										buf.close();
									}else if(fileIn != null){
										fileIn.close();
									}
								}catch(IOException e){
									e.printStackTrace();
								}
								
								// The progress dialog is dismissed in finally, so it closes even
								// when reading fails.
								pd.dismiss();
							}
						}
					};
					
					Thread thread = new Thread(runner);
					thread.start();
				}else{
					// Built-ins map to shape codes by position plus one: CIRCLE gives 1 and SQUARE
					// gives 2.
					StampManager.constructAndSetStamp(position+1);
					BrushManager.stampPath = (String)fileList[position];
					buttonRow.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Each reload resets the choice to the first built-in shape.
		stamps.setSelection(0);
	}
	
	/**
	 * The four toggles apply only to multi-touch mode, so they are shown for it and hidden for any
	 * other stored mode.
	 */
	private void updateDialog(BrushDialog brushDialog){
		TableRow toggle1Table = (TableRow)brushDialog.findViewById(R.id.toggle1_row);
		TableRow toggle2Table = (TableRow)brushDialog.findViewById(R.id.toggle2_row);
		TableRow toggle3Table = (TableRow)brushDialog.findViewById(R.id.toggle3_row);
        TableRow toggle4Table = (TableRow)brushDialog.findViewById(R.id.toggle4_row);
        if(BrushManager.stampType == MULTI_TOUCH_MODE){
			toggle1Table.setVisibility(View.VISIBLE);
        	toggle2Table.setVisibility(View.VISIBLE);
        	toggle3Table.setVisibility(View.VISIBLE);
        	toggle4Table.setVisibility(View.VISIBLE);
        	
        	//Toggle 1
        	TextView toggleText = (TextView)brushDialog.findViewById(R.id.toggle1_text);
        	toggleText.setText("Flipable");
        	ToggleButton toggle1 = (ToggleButton)brushDialog.findViewById(R.id.toggle1);
        	// Listeners are attached before setChecked, so setting the starting state also writes
        	// this brush's value into BrushManager.
        	toggle1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					BrushManager.stampFlip = arg1;
				}
			});
        	toggle1.setChecked(flipable);
        	
        	//Toggle 2
        	toggleText = (TextView)brushDialog.findViewById(R.id.toggle2_text);
        	toggleText.setText("Skewable");
        	ToggleButton toggle2 = (ToggleButton)brushDialog.findViewById(R.id.toggle2);
        	toggle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					BrushManager.stampSkew = arg1;
				}
			});
        	toggle2.setChecked(skewable);
        	
        	//Toggle 3
        	toggleText = (TextView)brushDialog.findViewById(R.id.toggle3_text);
        	toggleText.setText("Respect Angle");
        	ToggleButton toggle3 = (ToggleButton)brushDialog.findViewById(R.id.toggle3);
        	toggle3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					BrushManager.stampAngle = arg1;
				}
			});
        	toggle3.setChecked(respectAngle);
        	
        	//Toggle 4
        	toggleText = (TextView)brushDialog.findViewById(R.id.toggle4_text);
        	toggleText.setText("Respect Scale");
        	ToggleButton toggle4 = (ToggleButton)brushDialog.findViewById(R.id.toggle4);
        	toggle4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					BrushManager.stampScale = arg1;
				}
			});
        	toggle4.setChecked(respectScale);
		}else{
        	toggle1Table.setVisibility(View.GONE);
        	toggle2Table.setVisibility(View.GONE);
        	toggle3Table.setVisibility(View.GONE);
        	toggle4Table.setVisibility(View.GONE);
		}
	}
	
	public String toString(){
		return "6";
	}
	
	public void createFromString(String s){
		attributes.layer = Layer.createLayerFromString(s);
	}
	
	/**
	 * Writes the type code, a "b" separator, then the layer; createFromString reads back only the
	 * layer part.
	 */
	public void save(BufferedWriter buf, Attributes attrs) throws IOException{
		buf.write(Integer.toString(6));
		buf.write("b");
		attrs.layer.save(buf);
	}
	
	/**
	 * Undoes any earlier working changes by resetting myPath from origPath, forces single-touch
	 * mode and rebuilds the bounds.
	 */
	public void transform(Matrix matrix){
		super.transform(matrix);
		myPath.set(origPath);
		mode = SINGLE_TOUCH_MODE;
		
		RectF rect = new RectF();
		myPath.computeBounds(rect, false);
		// rewind empties the path first, so the new rectangle replaces the old one instead of
		// being added to it.
		bounds.rewind();
		bounds.addRect(rect, Path.Direction.CCW);
		this.anchor = 0;
		// The full size is used here, as in the constructor, so a drag as long as the full width
		// gives a scale of 1.
		pW = rect.width();
		pH = rect.height();
	}
}
