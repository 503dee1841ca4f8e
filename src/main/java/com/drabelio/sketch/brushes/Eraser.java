/*
 * An eraser that traces its path with an internal Simple brush using the mock erase style. During
 * a drag, ClipManager's temporary clip is replaced on each event with that brush's current path,
 * which previews the erased area. onUp takes the Simple's stroke and gives it a copy of this
 * Eraser as its brush, the static softness, and a Simple with the real erase style as the brush
 * used to redraw it. save writes "-3", "b", the softness, "a", the path, "s" and then the stored
 * brush's own record; createFromString reads back the softness and path.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.ClipManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.views.BrushDialog;

import java.io.BufferedWriter;
import java.io.IOException;

public class Eraser extends Brush {
	
	/**
	 * Static, so every eraser stroke gets the value current at the time of its onUp.
	 */
	public static int softness = 0;
	
	float downX;
	float downY;
	
	boolean useCurrent;
	boolean prevUseCurrent;
	
	private Brush simple;

	public Eraser(Brush brush, boolean useCurrent){
		super();

		type = -3;
		simple = new Simple(StyleManager.getMockEraseStyle(), smooth);
	}

	public void onDown(int x, int y) {
		destroy();
		prevX = x;
		prevY = y;

		downX = x;
        downY = y;

		// Removes the previous temporary path before the new one is registered, so only the
		// current trace is previewed.
		ClipManager.clearTemps();
		simple.onDown(x, y);
        ClipManager.addTemp(simple.path);

		draw = true;
	}

	public void onMove(int x, int y) {
        ClipManager.clearTemps();
        simple.onMove(x, y);
		ClipManager.addTemp(simple.path);
		
		prevX = x;
		prevY = y;
	}

	public Stroke onUp() {
		ClipManager.clearTemps();

        // The stroke comes from the internal Simple, so its path and points are the Simple's,
        // already mapped by that brush.
        Stroke stroke = getStroke();
		if(stroke != null){
			stroke.brush = copy();
			stroke.attributes.softness = softness;
			stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);

            if(stroke.brush.type == 6){
                stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);
            }else if(stroke.brush.type == 8){
                if(BrushManager.anchor == 1){
                    stroke.attributes.path.translate(downX - prevX, downY - prevY);
                }
            }

			stroke.attributes.style = StyleManager.getEraseStyle();
		}else{		    
			ClipManager.addTemp(simple.path);
		}
		draw = false;
		return stroke;
	}

	public void onMultiDown(int x1, int y1, int x2, int y2) {
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	public void onMultiUp() {
		Hand.onMultiUp();
		draw = true;
	}

	/**
	 * save/restore limits any canvas state changes made by the Simple to this call.
	 */
	public void draw(Canvas canvas) {
        canvas.save();
        simple.draw(canvas);
        canvas.restore();
	}

	public void redraw(Canvas canvas, Attributes attributes) {
        Brush brush = attributes.brush;
        // The stored brush is the Simple with the erase style set in onUp, so that style decides
        // how the erased area is painted.
        brush.redraw(canvas, attributes);
		ClipManager.popClip();
	}
	
	public void drawCursor(Canvas canvas, int x, int y){		

	}
	
	public Brush copy(){
		// Returns a new Eraser with its own Simple, so a finished stroke never shares the live
		// traced path.
		return new Eraser(new Simple(StyleManager.style, true), useCurrent);
	}

	public void destroy() {

	}

    @Override
    public Stroke getStroke() {
        return simple.onUp();
    }

    @Override
	public void setupDialog(final BrushDialog brushDialog) {
		prevSmooth = smooth;
		prevUseCurrent = BrushManager.eraserUseCurrent;
		
		TableRow row1 = (TableRow) brushDialog.findViewById(R.id.toggle1_row);
		row1.setVisibility(View.VISIBLE);
		
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setVisibility(View.GONE);
		
		TextView t1 = (TextView) brushDialog.findViewById(R.id.toggle1_text);
		t1.setText("Use Current Brush");
		
		final ToggleButton toggle = (ToggleButton) brushDialog.findViewById(R.id.toggle1);
		// The listener is attached before setChecked, so the initial setChecked writes the current
		// value straight back to BrushManager.eraserUseCurrent.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				BrushManager.eraserUseCurrent = arg1;
			}
		});
		toggle.setChecked(BrushManager.eraserUseCurrent);

		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Checking the toggle goes through the listener and sets
				// BrushManager.eraserUseCurrent to true.
				toggle.setChecked(true);
			}
		});
		
		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener(){
			// Restores the prev* snapshot of the touch-assist settings and eraserUseCurrent.
			// Unlike Contrast, freeSmooth is not restored.
			public void onClick(View arg0) {
				BrushManager.eraserUseCurrent = prevUseCurrent;
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.mode = FatFinger.prevMode;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;
				brushDialog.dismiss();
			}
		});
		
		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		return "-3";
	}

	@Override
	public void createFromString(String s) {
		// Example: "12a" followed by the path text gives softness 12, and the rest is parsed as
		// the path.
		String[] ss = s.split("a");
		attributes.softness = Integer.parseInt(ss[0]);
		path = PathTracer.createPathFromString(ss[1]);
		attributes.path.set(path);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		buf.write(Integer.toString(-3));
		buf.write("b");
		
		buf.write(Integer.toString(attrs.softness));
		buf.write("a");
		attrs.path.save(buf);
		
		buf.write("s");
		attrs.brush.save(buf, attrs);
	}

	@Override
	public void transform(Matrix t) {
		// Passes camera changes to the internal brush so the trace in progress stays aligned with
		// the view.
		simple.transform(t);
	}

}
