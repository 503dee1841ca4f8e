/*
 * Applies a tiled bitmap pattern fill to a design object picked by touch, then hands that object
 * to the paint-edit tool. onDown converts the screen point to document space and picks an object
 * on the selected layer. onUp either gives that object a new pattern style with an undoable
 * correction, or, when nothing was hit, asks the fill-boolean tool for an object and styles that
 * one. The drag start and current point feed getLocalMatrix, which sets the pattern's scale and
 * rotation for both the preview in draw and the style written on release. The hue, saturation and
 * brightness sliders edit the attached style when setStyle has supplied one, and otherwise the
 * tool's own fields.
 */
package com.dalvetec.design.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.PatternPaintStyle;
import com.dalvetec.design.ui.DesignGraphicsRenderer;
import com.dalvetec.design.ui.PatternView;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.idfree.ActivityPatternsOld;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

public class PatternTool extends Tool {

    /**
     * Object hit on the last press, kept until release or cancel; draw previews only while it is
     * non-null.
     */
    private DesignObject object = null;
    private PatternView bar;
    /**
     * Drag start and current point in document coordinates; getLocalMatrix pivots on the start and
     * takes scale and rotation from the distance and angle to the current point.
     */
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    /**
     * Tile modes passed to every new pattern style and to setData on the attached style.
     */
    private Shader.TileMode tileX = Shader.TileMode.REPEAT;
    private Shader.TileMode tileY = Shader.TileMode.REPEAT;
    /**
     * Preview shader; draw creates it lazily from the bundled transparent drawable, and setPattern
     * replaces it with the chosen bitmap.
     */
    private BitmapShader shader;
    public Bitmap selectedPattern;
    private Uri patternLocation;
    /**
     * Colour adjustments used when no style is attached; the sliders store values from -100 to 100
     * here.
     */
    public int hue;
    public int saturation;
    public int brightness;
    /**
     * Style being edited; when it is set, the slider accessors and setPattern go to it instead of
     * the tool's fields.
     */
    private PatternPaintStyle style;

    /**
     * The tool keeps no history of its own; onUp records its changes through CorrectionManager.
     */
    @Override
    public void undo() {

    }

    @Override
    public void redo() {

    }

    @Override
    public boolean hasRedos() {
        return false;
    }

    @Override
    public boolean hasUndos() {
        return false;
    }

    @Override
    public int numberOfRedos() {
        return 0;
    }

    @Override
    public int numberOfUndos() {
        return 0;
    }

    @Override
    public void onDown(float x, float y) {
        // Undo the camera transform first and then the global one, the reverse of the order draw
        // applies, so the hit test and drag points are in document space.
        Point pivot = new Point(x, y);
        pivot.transform(Camera.getReverseMatrix());
        pivot.transform(Camera.getReverseGlobalMatrix());
        x = pivot.x;
        y = pivot.y;
        // May be null when nothing is under the point; onUp then falls back to the fill-boolean
        // tool.
        object = LayersManager.getSelected().selectObject(x, y);
        // Start and current point coincide, so until a move the drag length is 0, which
        // getLocalMatrix clamps to 1, giving scale 0.01.
        downX = x;
        downY = y;
        moveX = x;
        moveY = y;
    }

    @Override
    public void onMove(float x, float y) {
        Point pivot = new Point(x, y);
        pivot.transform(Camera.getReverseMatrix());
        pivot.transform(Camera.getReverseGlobalMatrix());
        x = pivot.x;
        y = pivot.y;
        // Only the current point moves; the start point stays fixed as the pivot.
        moveX = x;
        moveY = y;
    }

    @Override
    public void onUp(float x, float y) {
        Point pivot = new Point(x, y);
        pivot.transform(Camera.getReverseMatrix());
        pivot.transform(Camera.getReverseGlobalMatrix());
        x = pivot.x;
        y = pivot.y;
        // Held in a final local so the listener and the undo actions keep this object after the
        // field is cleared.
        final DesignObject o = object;
        if(o == null){
            // Nothing was hit: the fill-boolean tool resolves the release point to an object, or
            // to null, and reports it through onFill.
            ToolManager.fillBooleanTool.onUp(x, y, new FillBooleanTool.OnFillListener() {
                @Override
                public void onFill(final DesignObject object) {
                    if(object == null) return;
                    final PatternPaintStyle nc = new PatternPaintStyle();
                    nc.setData(selectedPattern, patternLocation, tileX, tileY);
                    nc.setHSB(hue, saturation, brightness);
                    RectF bounds = object.getBounds();
                    // Reset the drag to a default frame: pivot at the object's centre and current
                    // point on its right edge at the same height, a horizontal line half the width
                    // long; for example, bounds 400 wide give length 200 and scale 2.
                    downX = bounds.centerX();
                    downY = bounds.centerY();
                    moveX = bounds.right;
                    moveY = bounds.centerY();
                    // The transform is applied after the drag points are reset, because
                    // getLocalMatrix reads them.
                    nc.transform(getLocalMatrix());
                    object.setPaintStyle(nc);
                    ToolManager.paintEditTool.init(object);
                    // Switch tools only after paintEditTool.init has received the object.
                    ToolManager.setToolType(5);
                    DesignGraphicsRenderer.redraw = true;
                    Main.handler.sendEmptyMessage(10);
                    Main.handler.sendEmptyMessage(2);
                }
            });
        } else {
            // Objects that already carry a pattern keep it and go straight to the paint-edit tool;
            // any other style is replaced by a fresh pattern.
            if(!(o.getPaintStyle() instanceof PatternPaintStyle)) {
                RectF bounds = o.getBounds();
                downX = bounds.centerX();
                downY = bounds.centerY();
                moveX = bounds.right;
                moveY = bounds.centerY();
                // The old style is kept so undo can restore it; the action closes over both styles
                // and the layer that is selected now.
                final PaintStyle c = o.getPaintStyle();
                final PatternPaintStyle nc = new PatternPaintStyle();
                nc.setData(selectedPattern, patternLocation, tileX, tileY);
                nc.transform(getLocalMatrix());
                o.setPaintStyle(nc);
                final Layer layer = LayersManager.getSelected();
                CorrectionManager.add(new ActionManager.Action(0) {
                    @Override
                    public void undo() {
                        o.setPaintStyle(c);
                        layer.refreshThumb();
                        DesignGraphicsRenderer.redraw = true;
                        Main.handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void redo() {
                        o.setPaintStyle(nc);
                        layer.refreshThumb();
                        DesignGraphicsRenderer.redraw = true;
                        Main.handler.sendEmptyMessage(2);
                    }
                });
                // Refresh the thumbnail for the change just made; undo and redo refresh it
                // themselves.
                layer.refreshThumb();
            }
            // Reached whether the object was just given a pattern or already had one.
            ToolManager.paintEditTool.init(o);
            ToolManager.setToolType(5);
            DesignGraphicsRenderer.redraw = true;
            Main.handler.sendEmptyMessage(10);
            Main.handler.sendEmptyMessage(2);
            // Clear the hit so draw stops previewing.
            object = null;
        }
    }

    @Override
    public void onCancel() {
        object = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if(object == null) return;
        // Document-to-screen matrix: the global transform is applied first, then the camera.
        Matrix matrix = new Matrix();
        matrix.postConcat(Camera.getGlobalMatrix());
        matrix.postConcat(Camera.getMatrix());
        // With no pattern chosen yet, the preview uses a shader built from the bundled transparent
        // drawable.
        if(shader == null) shader = new BitmapShader(BitmapFactory.decodeResource(Main.res, R.drawable.transparent), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The same scale and rotation that onUp bakes into the style, so the preview follows the
        // drag.
        shader.setLocalMatrix(getLocalMatrix());
        Paint paint =  new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        APath target = new APath();
        // The preview path is built in a fresh APath and then mapped to screen space.
        target.set(object.getPath(true));
        target.transform(matrix);
        SafePathRenderer.drawPath(canvas, target, paint);
    }

    /**
     * Maps the drag to pattern space: the scale is the drag length divided by 100 and the rotation
     * is the drag angle in degrees, both about the start point. For example, a 250-unit drag gives
     * scale 2.5. Lengths below 1 are clamped to 1, so the scale is never below 0.01 and never
     * zero.
     */
    private Matrix getLocalMatrix(){
        com.dalvetec.infinitestudio.geometry.Line line = new Line(downX, downY, moveX, moveY);
        float w = line.getLength();
        float angle = (float) Math.toDegrees(line.getAngle());
        if(w < 1) w = 1;
        float scale = w/100;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, downX, downY);
        matrix.postRotate(angle, downX, downY);
        return matrix;
    }

    /**
     * Adds a pattern preview button that opens the pattern picker activity, then an options tile;
     * the preview view is kept in bar so later changes can invalidate it.
     */
    public void populateControls(final Activity activity, ViewGroup bar, final SimpleUI ui){
        final PatternView view = new PatternView(activity);
        UIManager.setPressAction(view);
        this.bar = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectionIntent = new Intent(activity, ActivityPatternsOld.class);
                activity.startActivity(selectionIntent);
            }
        });
        // A weight of 1 lets the preview take the row's leftover width.
        bar.addView(view, new LinearLayout.LayoutParams(Main.res.getDimensionPixelSize(R.dimen.dialog_inner_width), Main.res.getDimensionPixelSize(R.dimen.button_size), 1));
        bar.addView(getPatternOptionsTile(activity, ui));
    }

    /**
     * Builds the options tile; its icon opens a popup with hue, saturation and brightness sliders.
     */
    private View getPatternOptionsTile(final Activity activity, final SimpleUI ui){
        View tile = activity.getLayoutInflater().inflate(R.layout.adjustment_tile, null);
        TextView name = tile.findViewById(androidx.media.R.id.text);
        name.setVisibility(View.GONE);
        final ImageView img = tile.findViewById(R.id.adjustment_image);
        img.setColorFilter(ThemeManager.getIconColor());
        img.setImageResource(R.drawable.selection_options);
        TextView desc = tile.findViewById(R.id.description);
        desc.setText(Strings.get(R.string.options));
        UIManager.setPressAction(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centre of the icon in screen pixels, used later to anchor the popup.
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                Point point = new Point(pos[0] + v.getWidth()/2, pos[1] + v.getHeight()/2);
                View popup = activity.getLayoutInflater().inflate(R.layout.options_fill_pattern, null);
                final TextView hueText = popup.findViewById(R.id.pattern_hue_seek_value);
                final CustomSeekBar hue = popup.findViewById(R.id.pattern_hue_seek);
                UIManager.setSliderControl(activity, hue, new UI.OnDisplayProgressValue() {
                    @Override
                    public String getDisplayValue(float progress) {
                        // Hue is shown multiplied by 1.8, so stored values from -100 to 100 read
                        // as -180 to 180.
                        return "" + (int) (PatternTool.this.hue * 1.8f);
                    }
                }, new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress p is stored as (p - 50) * 2, so the middle of the slider is 0;
                        // for example, progress 75 stores 50.
                        setHue((progress - 50) * 2);
                        Main.handler.sendEmptyMessage(2);
                        // Repaint the preview button so it reflects the new setting.
                        if(PatternTool.this.bar != null) PatternTool.this.bar.postInvalidate();
                        // With a style attached, the label reads the value back from that style.
                        if(style != null) hueText.setText("" + (int) (style.getHue() * 1.8f));
                        else hueText.setText("" + (int) (PatternTool.this.hue * 1.8f));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Inverse of the slider mapping, so the thumb opens at the current value; a hue of
                // 50 puts it at 75.
                hue.setProgress(getHue()/2 + 50);
                hue.setMiddlePivot(true);
                final TextView satText = popup.findViewById(R.id.pattern_saturation_seek_value);
                final CustomSeekBar sat = popup.findViewById(R.id.pattern_saturation_seek);
                UIManager.setSliderControl(activity, sat, null, new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setSaturation((progress - 50) * 2);
                        Main.handler.sendEmptyMessage(2);
                        if(PatternTool.this.bar != null) PatternTool.this.bar.postInvalidate();
                        if(style != null) satText.setText("" + style.getSaturation());
                        else satText.setText("" + PatternTool.this.saturation);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Same inverse mapping for saturation; a stored -40 opens at progress 30.
                sat.setProgress(getSaturation()/2 + 50);
                sat.setMiddlePivot(true);
                final TextView brightText = popup.findViewById(R.id.pattern_bright_seek_value);
                final CustomSeekBar bright = popup.findViewById(R.id.pattern_bright_seek);
                UIManager.setSliderControl(activity, bright, null, new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setBrightness((progress - 50) * 2);
                        Main.handler.sendEmptyMessage(2);
                        if(PatternTool.this.bar != null) PatternTool.this.bar.postInvalidate();
                        if(style != null) brightText.setText("" + style.getBrightness());
                        else brightText.setText("" + PatternTool.this.brightness);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                bright.setProgress(getBrightness()/2 + 50);
                bright.setMiddlePivot(true);
                // The popup is placed at the icon centre computed above.
                ui.popup(activity, popup, (int) point.x, (int) point.y, Gravity.NO_GRAVITY, 0, new PanelDrawable(), true);
            }
        });
        return tile;
    }

    /**
     * Each setter and getter below works on the attached style when there is one, and otherwise on
     * the tool's field.
     */
    private void setHue(int value){
        if(style != null) style.setHue(value);
        else hue = value;
    }

    private void setSaturation(int value){
        if(style != null) style.setSaturation(value);
        else saturation = value;
    }

    private void setBrightness(int value){
        if(style != null) style.setBrightness(value);
        else brightness = value;
    }

    private int getHue(){
        if(style != null) return style.getHue();
        else return hue;
    }

    private int getSaturation(){
        if(style != null) return style.getSaturation();
        else return saturation;
    }

    private int getBrightness(){
        if(style != null) return style.getBrightness();
        else return brightness;
    }

    /**
     * Keeps the picked bitmap and its URI for new styles and rebuilds the preview shader with
     * repeat tiling. If a style is attached, it also pushes the data into that style and asks the
     * paint-edit tool to update.
     */
    public void setPattern(Bitmap pattern, Uri uri){
        shader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.selectedPattern = pattern;
        this.patternLocation = uri;
        if(bar != null) this.bar.postInvalidate();
        if(style != null) {
            style.setData(pattern, uri, tileX, tileY);
            ToolManager.paintEditTool.updateStyle(style);
        }
    }

    /**
     * Passing null detaches the style, so the sliders go back to the tool's own fields.
     */
    public void setStyle(PatternPaintStyle style){
        this.style = style;
    }
}
