/*
 * Renders a layered vector drawing canvas through a GLSurfaceView, with the compositing done by
 * DesignLib. The UI and touch code set public static request flags, and each frame draw() consumes
 * them on the GL thread in a fixed order: tool and selection commands, full layer redraw,
 * committing a finished stroke, rewind, edit-stack rebuild, camera, photo layer, live overlay,
 * composite and screen overlay. Every raster pass reuses the single View2GL surface: it begins a
 * Canvas, clears it with erasePaint, draws, ends, uploads the result to a GL texture and hands
 * that texture to DesignLib. Layers are rasterized shrunk by padScale about the screen centre, and
 * the camera sent to DesignLib scales by 1/padScale to undo this.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.TypedValue;

import com.dalvetec.design.BooleanOp;
import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignLib;
import com.dalvetec.design.ImageLayer;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.Rewinder;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.objects.DesignStroke;
import com.dalvetec.design.shapes.Constructor;
import com.dalvetec.design.text.TextManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.design.tools.TransformTool;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorHistory;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Most of its state is static so that views and tools can queue work without a renderer reference;
 * only the View2GL surface, the camera cache and the animation countdown belong to the instance.
 */
public class DesignGraphicsRenderer implements GLSurfaceView.Renderer {

    /**
     * Current stroke tool, shared by every method here; refreshTool replaces it whenever its id
     * differs from getBrushType().
     */
    public static DesignBrush brush = null;
    /**
     * One-shot requests: draw() resets each flag to false before acting on it, so a request raised
     * several times between frames runs once, and a request raised by the action itself carries
     * over to the next frame.
     */
    public static boolean applyTool = false;
    public static boolean cancelTool = false;

    /**
     * addStroke is raised by onUp; redraw forces every layer to be re-rasterized, which in turn
     * raises rebuildEditStack for the same frame.
     */
    public static boolean addStroke = false;
    public static boolean redraw = false;
    public static boolean eyedropper = false;
    public static boolean rewind = false;
    public static boolean undo = false;
    public static boolean redo = false;
    public static boolean animateBackground = false;
    public static boolean rebuildEditStack = false;

    /**
     * Selection commands are consumed in draw() in the order they are declared; delete and group
     * also empty the selection afterward.
     */
    public static boolean selectionSelectAll = false;
    public static boolean selectionClear = false;
    public static boolean selectionInvert = false;

    public static boolean selectionDelete = false;
    public static boolean selectionGroup = false;
    public static boolean selectionMoveToTop = false;
    public static boolean selectionMoveToBottom = false;
    public static boolean selectionRestyle = false;
    public static boolean selectionCopy = false;
    public static boolean selectionCut = false;
    public static boolean selectionPaste = false;

    private Context context;

    /**
     * Separate brush ids for painting and erasing, so switching modes returns to that mode's last
     * brush.
     */
    public static BrushTypes brushTypes = new BrushTypes();
    public static int paintBrushType = 100;
    public static int eraseBrushType = 3;
    /**
     * When true, addStroke asks the finished stroke for a detected shape and, if one is found,
     * replaces the freehand path with it.
     */
    public static boolean shapeAuto = false;
    public static boolean saveBrushPreview = false;

    /**
     * Half a density-independent pixel in device pixels, e.g. 1.0 at density 2; passed to
     * DesignLib.init.
     */
    private float uiScale;

    private Paint editPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Last camera matrix pushed to DesignLib, kept before the Y flip; null forces the next frame
     * to push again.
     */
    private Matrix prevCamera = null;
    /**
     * Rasters are scaled by this about the screen centre, so at 0.8 each layer texture holds 1/0.8
     * = 1.25 times the visible width and height, leaving margin for panning without a redraw.
     */
    public static float padScale = 0.80f;

    private View2GL view2GL;

    /**
     * Frames of continuous rendering that startAnimation grants before draw() switches back to
     * on-demand rendering.
     */
    public static final int START_COUNTDOWN = 60;

    private MainViewGL mainView;
    private CanvasView canvasView;

    /**
     * Order matters: refreshTool must create a brush before the first frame, and redraw is raised
     * so that frame rasterizes all layers.
     */
    public DesignGraphicsRenderer(MainViewGL mainView) {

        context = mainView.getContext();

        this.mainView = mainView;
        editPaint.setAlpha(100);

        GuideLines.init();
        Symmetry.center();

        refreshTool();

        redraw = true;

        // CLEAR mode makes drawPaint zero every pixel, which is how each pass empties the reused
        // View2GL canvas before drawing.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        uiScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, mainView.getResources().getDisplayMetrics());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        draw(gl, false);
    }

    /**
     * Frames left before stopAnimation; 0 means no countdown is running.
     */
    private int countdown;

    private static Paint erasePaint = new Paint();

    public void draw(GL10 gl, boolean drawFlag) {
        // Cameras are cached for the whole frame and released by uncacheCameras at the end, so
        // every step sees the same camera.
        Camera.cacheCameras();

        if (applyTool) {
            applyTool = false;
            ToolManager.apply();
        }
        if (cancelTool) {
            cancelTool = false;
            ToolManager.cancel();
        }

        // Tool changes are deferred to the GL thread; changeToolType is compared on every frame
        // and applied once it differs.
        if (ToolManager.changeToolType != ToolManager.getToolType()) {
            ToolManager.changeTool(ToolManager.changeToolType);
            Main.handler.sendEmptyMessage(10);
        }

        if (selectionSelectAll) {
            selectionSelectAll = false;
            SelectionManager.selectAll();
        }
        if (selectionClear) {
            selectionClear = false;
            SelectionManager.clear();
        }
        if (selectionInvert) {
            selectionInvert = false;
            SelectionManager.invert();
        }
        if (selectionDelete) {
            selectionDelete = false;
            SelectionManager.delete();
            SelectionManager.clear();
        }
        if (selectionGroup) {
            selectionGroup = false;
            SelectionManager.group();
            SelectionManager.clear();
        }
        if (selectionMoveToTop) {
            selectionMoveToTop = false;
            SelectionManager.moveToTop();
        }
        if (selectionMoveToBottom) {
            selectionMoveToBottom = false;
            SelectionManager.moveToBottom();
        }
        if (selectionRestyle) {
            selectionRestyle = false;
            SelectionManager.restyle();
        }
        if (selectionCopy) {
            selectionCopy = false;
            SelectionManager.copy();
        }
        if (selectionCut) {
            selectionCut = false;
            SelectionManager.cut();
        }
        if (selectionPaste) {
            selectionPaste = false;
            SelectionManager.paste();
        }

        int screen_w = Camera.screen_w;
        int screen_h = Camera.screen_h;
        // The offscreen surface must match the screen; after a size change such as 1080x1920 to
        // 1920x1080 the old one is released before a new one is made.
        if (view2GL == null) {
            view2GL = new View2GL(gl, screen_w, screen_h);
        }
        if (view2GL.getTextureWidth() != screen_w || view2GL.getTextureHeight() != screen_h) {
            view2GL.releaseSurface(gl);
            view2GL = new View2GL(gl, screen_w, screen_h);
        }

        renderLoadIcons();

        // Guarantees a brush for the steps below, whichever mode is active.
        if (brush == null) {
            refreshTool();
        }

        DesignStroke brush = this.brush;
        // refreshTool first so the preview comes from the brush of the current type, reset unless
        // it is strict.
        if (saveBrushPreview) {
            saveBrushPreview = false;

            refreshTool();

            this.brush.savePreview();
        }

        // Needs redraw
        if (redraw) {
            redraw = false;

            // redrawSelectedLayer folds the camera into the global matrix and rasterizes the
            // selected layer; the upload to native layer 0 is skipped while the camera animates,
            // since that call then returns early.
            Canvas canvas = view2GL.onDrawViewBegin();
            if (canvas != null) {
                redrawSelectedLayer(canvas);

                view2GL.onDrawViewEnd();
                if (!Camera.isAnimating()) {
                    view2GL.onDrawFrame(gl);

                    DesignLib.redrawLayer(view2GL.getGLSurfaceTexture(), screen_w, screen_h, 0);
                }
            }

            // Re-cached because redrawSelectedLayer has just replaced the camera matrix with
            // identity and moved it into the global matrix.
            Camera.cacheCameras();
            DesignLib.updateLayers(LayersManager.selected, LayersManager.layers.size());

            // Same layer-space matrix used for all layer rasters: global matrix, then padScale
            // about the centre. On a 1000x2000 screen at 0.8, point (0,0) lands at (100,200).
            Matrix matrix = new Matrix();
            matrix.preConcat(Camera.getGlobalMatrix());
            matrix.postScale(padScale, padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
            // flag is true for the first layer uploaded in each group and false after it; a pass
            // whose canvas is null leaves it true for the next layer.
            boolean flag = true;
            for (Layer layer : LayersManager.getBottomLayers()) {
                canvas = view2GL.onDrawViewBegin();
                if (canvas != null) {
                    canvas.drawPaint(erasePaint);

                    layer.redraw(canvas, matrix);

                    view2GL.onDrawViewEnd();
                    view2GL.onDrawFrame(gl);

                    // Layer alpha 0..255 becomes 0..1 for GL, e.g. 128 gives about 0.502.
                    DesignLib.updateBottomLayers(view2GL.getGLSurfaceTexture(), screen_w, screen_h, (float) layer.getAlpha() / 255f, flag);

                    flag = false;
                }
            }

            flag = true;
            for (Layer layer : LayersManager.getTopLayers()) {
                canvas = view2GL.onDrawViewBegin();
                if (canvas != null) {
                    canvas.drawPaint(erasePaint);

                    layer.redraw(canvas, matrix);

                    view2GL.onDrawViewEnd();
                    view2GL.onDrawFrame(gl);

                    DesignLib.updateTopLayers(view2GL.getGLSurfaceTexture(), screen_w, screen_h, (float) layer.getAlpha() / 255f, flag);

                    flag = false;
                }
            }
            LayersManager.getTopLayers();

            // Any full redraw invalidates the edit texture, so buildEditStack rebuilds it later in
            // this same frame.
            rebuildEditStack = true;
        }

        if (addStroke) {
            addStroke = false;
            // Only the new stroke is rasterized into a cleared canvas and merged onto layer 0,
            // avoiding a full layer redraw.
            Canvas canvas = view2GL.onDrawViewBegin();
            if (canvas != null) {
                canvas.drawPaint(erasePaint);

                addStroke(canvas);

                view2GL.onDrawViewEnd();
                view2GL.onDrawFrame(gl);

                DesignLib.addStrokeToLayer(view2GL.getGLSurfaceTexture(), screen_w, screen_h, 0);
            }
        }

        handleUndoRedo();

        // Runs after redraw and addStroke so the edit texture reflects this frame's layer
        // contents.
        buildEditStack(gl);

        renderUpdateCamera();

        // Photo matrix: the image's own matrix applies first (preConcat), then global, the
        // transform tool matrix while tool 1 edits the image, the camera, and finally a Y flip
        // about the centre from Android's top-down canvas to GL's bottom-up coordinates.
        ImageLayer pl = LayersManager.image;
        if (pl != null) {
            DesignLib.setPhotoOpacity(pl.opacity);
            DesignLib.setPhotoVisible(pl.visible);

            Matrix matrix = new Matrix();
            if ((ToolManager.getToolType() == 1 && TransformTool.transformImage)) {

            }

            matrix.postConcat(Camera.getGlobalMatrix());

            if (ToolManager.getToolType() == 1 && TransformTool.transformImage) {
                matrix.postConcat(TransformTool.getMatrix());
            }

            matrix.postConcat(Camera.getMatrix());
            matrix.postScale(1f, -1f, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);

            Matrix m = pl.getImageMatrix();
            if (m != null) {
                matrix.preConcat(m);
            }

            DesignLib.setPhotoLayerMatrix(getGLMatrix(matrix));

            // The photo texture is uploaded only when DesignLib asks for it; the cached bitmap is
            // then dropped, and a later request calls getImageBitmap again.
            if (DesignLib.needsLoadPhotoLayer()) {
                Bitmap bitmap = pl.getImageBitmap();
                if (bitmap != null) {
                    // Holds the bitmap's width and height, passed with the texture id.
                    int[] paths = new int[2];
                    paths[0] = bitmap.getWidth();
                    paths[1] = bitmap.getHeight();

                    DesignLib.loadPhotoLayer(bitmapToOpenGL(bitmap, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE, true), paths[0], paths[1]);

                    pl.destroyCachedImage();
                }
            }
        }

        // Live overlay: render() draws the stroke in progress, the selection or the text into a
        // cleared canvas, uploaded with the selected layer's alpha.
        Canvas canvas = view2GL.onDrawViewBegin();
        if (canvas != null) {
            canvas.drawPaint(erasePaint);

            render(canvas);

            view2GL.onDrawViewEnd();
            view2GL.onDrawFrame(gl);

            DesignLib.updateStroke(view2GL.getGLSurfaceTexture(), screen_w, screen_h, LayersManager.getSelected().getAlpha() / 255f);
        }

        DesignLib.render();

        renderRefreshThumbs();

        // Read after DesignLib.render so the sampled colour comes from this frame's composite.
        if (DesignLib.isEyedropper()) {
            Eyedropper.updateColor(DesignLib.getEyedropperColor());
        }

        // The CanvasView overlay is drawn last, above everything; setCanvasView must have been
        // called before any frame reaches this point.
        canvas = view2GL.onDrawViewBegin();
        if (canvas != null) {
            canvas.drawPaint(erasePaint);

            canvasView.draw(canvas);

            view2GL.onDrawViewEnd();
            view2GL.onDrawFrame(gl);

            DesignLib.drawToScreen(view2GL.getGLSurfaceTexture(), screen_w, screen_h);
        }

        // After START_COUNTDOWN frames, e.g. 60, rendering goes back to on-demand and Main.handler
        // receives message 234.
        if (countdown > 0) {
            countdown--;
            if (countdown == 0) {
                stopAnimation();
                Main.handler.sendEmptyMessage(234);
            }
        }

        Camera.uncacheCameras();
    }

    void renderLoadIcons() {
    }

    /**
     * Refreshes thumbnails only for layers flagged as needing it, on the GL thread.
     */
    void renderRefreshThumbs() {
        for (Layer layer : LayersManager.layers) {
            if (layer.thumbNeedsRefresh) {
                layer.refreshThumbOnGLThread();
            }
        }
    }

    void renderUpdateCamera() {
        // Camera for DesignLib: scale by 1/padScale about the centre, e.g. 1.25 at 0.8, cancelling
        // the raster shrink, then the view camera.
        Matrix matrix = new Matrix();
        matrix.postScale(1 / padScale, 1 / padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
        matrix.postConcat(Camera.getMatrix());

        // Only push the camera when it changed since the last frame
        boolean b = true;
        // Exact comparison of all nine values; any difference, or no previous matrix, counts as a
        // change.
        if (prevCamera != null) {
            float[] f1 = new float[9];
            matrix.getValues(f1);

            float[] f2 = new float[9];
            prevCamera.getValues(f2);

            b = false;
            for (int i = 0; i < 9; i++) {
                if (f1[i] != f2[i]) {
                    b = true;
                    break;
                }
            }
        }

        if (b) {
            // Copied before the Y flip below mutates matrix, so later comparisons use the
            // unflipped form.
            prevCamera = new Matrix();
            prevCamera.set(matrix);
            matrix.postScale(1, -1, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
            DesignLib.setCamera(getGLMatrix(matrix), Camera.getZoom(), Camera.getRotation(), Camera.isFlipped());
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        int screen_w = Camera.screen_w;
        int screen_h = Camera.screen_h;

        Matrix m = Camera.getMatrix();
        float resize_ratio = (float) Math.max(width, height) / (float) Math.max(Camera.screen_w, Camera.screen_h);
        Point center = new Point((float) width * 0.5f, (float) height * 0.5f);
        float dx = ((float) width - (float) Camera.screen_w) / 2;
        float dy = ((float) height - (float) Camera.screen_h) / 2;
        m.postTranslate(dx, dy);
        m.postScale(resize_ratio, resize_ratio, center.x, center.y);
        Camera.setMatrix(m);
        Camera.screen_w = width;
        Camera.screen_h = height;

        // Re-initialises the native engine at the new size, recreates the photo if one is loaded,
        // forces a camera push and a full redraw.
        DesignLib.init(width, height, width, height, uiScale);

        if (LayersManager.image != null) {
            DesignLib.createPhoto();
        }

        prevCamera = null;

        redraw = true;
        mainView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GLSurfaceView calls this for each new GL context, always before onSurfaceChanged runs
        // DesignLib.init.
        DesignLib.recycleEngine();
    }

    /**
     * Turns an Android 3x3 row-major Matrix into the 16-float column-major 4x4 that GL expects.
     */
    public static float[] getGLMatrix(Matrix matrix) {
        float[] f = new float[9];
        matrix.getValues(f);
        return convertToColumnMajor4x4Matrix(new float[16], f);
    }

    /**
     * Translation goes to column 3 (indices 12 and 13), perspective to row 3 (3, 7, 15), and z
     * stays identity. A translate of (10,20) gives colm[12]=10, colm[13]=20, colm[15]=1.
     */
    public static float[] convertToColumnMajor4x4Matrix(float[] colm, float[] scaleSkewTransX) {
        colm[0] = scaleSkewTransX[0];
        colm[4] = scaleSkewTransX[1];
        colm[8] = 0;
        colm[12] = scaleSkewTransX[2];
        colm[1] = scaleSkewTransX[3];
        colm[5] = scaleSkewTransX[4];
        colm[9] = 0;
        colm[13] = scaleSkewTransX[5];
        colm[2] = 0;
        colm[6] = 0;
        colm[10] = 1;
        colm[14] = 0;
        colm[3] = scaleSkewTransX[6];
        colm[7] = scaleSkewTransX[7];
        colm[11] = 0;
        colm[15] = scaleSkewTransX[8];
        return colm;
    }

    /**
     * Must run on the GL thread with a current context; the texture stays bound and its id is
     * returned to the caller. With mipmaps the minifying filter is trilinear whatever filter is
     * passed.
     */
    public int bitmapToOpenGL(Bitmap bitmap, int filter, int wrap, boolean mipmaps) {
        // gen a index for opengl
        int[] mTextures = new int[1];
        GLES20.glGenTextures(1, mTextures, 0);
        int index = mTextures[0];

        // bind the generated 2D texture
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, index);

        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);

        if (mipmaps) {
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        } else {
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        }

        // create texture from bitmap
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        if (mipmaps) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }

        return index;
    }

    /**
     * Switches to continuous rendering for START_COUNTDOWN frames; draw() ends it when the
     * countdown reaches 0.
     */
    public void startAnimation() {
        countdown = START_COUNTDOWN;

        mainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mainView.requestRenderFromSuper();
    }

    public void stopAnimation() {
        countdown = 0;

        mainView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Chooses one overlay: text for tool 19; the boolean-op preview for tool 18, or the selection,
     * when tool 4 is active or objects are selected; otherwise the edited object; otherwise the
     * live brush.
     */
    public void render(Canvas canvas) {
        DesignBrush brush = this.brush;

        Matrix global = new Matrix();
        global.postScale(1f / padScale, 1f / padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
        global.postConcat(Camera.getMatrix());

        if (ToolManager.getToolType() == 19) {
            global.set(Camera.getGlobalMatrix());
            global.postConcat(Camera.getMatrix());
            TextManager.draw(canvas, global);
        } else if (ToolManager.getToolType() == 4 || !SelectionManager.isEmpty()) {
            if (ToolManager.getToolType() == 18) {
                BooleanOp.draw(canvas);
            } else {
                SelectionManager.draw(canvas);
            }
        } else {
            if (ToolManager.tool.editObject != null) {
                DesignObject o = ToolManager.tool.editObject;

                // canvas.concat pre-multiplies, so points go through global first, then the
                // transform tool matrix, then camera, the same order as the copy branch below.
                if (o.needsSoftwareRenderer()) {
                    canvas.save();
                    canvas.concat(Camera.getMatrix());
                    if (ToolManager.getToolType() == 1) {
                        canvas.concat(TransformTool.getMatrix());
                    }
                    canvas.concat(Camera.getGlobalMatrix());
                    if (ToolManager.getToolType() == 1) {

                    }
                    o.draw(canvas);
                    canvas.restore();
                } else {
                    // Transforms a copy so the edited object itself stays in layer coordinates.
                    o = o.copy();
                    if (ToolManager.getToolType() == 1) {
                        o.transform(Camera.getGlobalMatrix());
                    } else {
                        o.transform(Camera.getGlobalMatrix());
                    }
                    if (ToolManager.getToolType() == 1) {
                        o.transform(TransformTool.getMatrix());
                    }
                    o.transform(Camera.getMatrix());
                    o.draw(canvas);
                }
            } else if (!(ToolManager.getToolType() == 1 && !TransformTool.transformImage)) {
                if (brush != null) {
                    canvas.save();
                    canvas.concat(Camera.getMatrix());
                    brush.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Commits the current brush on the GL thread: finishes it, optionally snaps it to a shape,
     * maps it from view to layer coordinates, rasterizes it into canvas, adds it to the selected
     * layer and resets the brush.
     */
    public void addStroke(Canvas canvas) {
        DesignStroke s = brush;
        if (s == null) return;

        s.onUp();

        DesignObject oldObject = null, oldNextObject = null, newObject = null;

        Constructor constructor = null;
        // oldObject and newObject are view-space copies before and after the shape snap, kept for
        // the correction entry.
        if (shapeAuto) {
            constructor = s.detectShape();

            if (constructor != null) {
                oldObject = s.copy();
                s.applyShape(constructor);
                newObject = s.copy();
            }
        }

        // The reverse global matrix takes the stroke from view coordinates into layer coordinates
        // before finishing.
        s.transform(Camera.getReverseGlobalMatrix());
        s.finish();

        DesignObject o = s.copy();
        // A stroke with empty bounds is dropped here, before it reaches any layer.
        if (o.getBounds().isEmpty()) return;

        // Below 1 the copy is drawn with the same layer-space matrix as full redraws; at 1 or more
        // it is drawn with no matrix.
        if (DesignGraphicsRenderer.padScale < 1) {
            Matrix matrix = new Matrix();
            matrix.preConcat(Camera.getGlobalMatrix());
            matrix.postScale(padScale, padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);

            canvas.save();
            canvas.concat(matrix);
            o.redraw(canvas);
            canvas.restore();
        } else {
            o.redraw(canvas);
        }

        Layer layer = LayersManager.getSelected();
        layer.add(o);

        // A correction entry is recorded only when painting and a shape was applied; undo restores
        // the freehand path and redo the shape, both in layer coordinates.
        if (!DesignLib.isErasing()) {
            if (constructor != null) {
                oldObject.transform(Camera.getReverseGlobalMatrix());
                oldObject.finish();
                oldNextObject = newObject;
                oldNextObject.transform(Camera.getReverseGlobalMatrix());
                oldNextObject.finish();

                DesignObject prevObject = oldObject;
                DesignObject no = oldNextObject;
                // Undo and redo set the same object in place, refresh its layer thumbnail and
                // raise redraw for the next frame.
                CorrectionManager.add(new ActionManager.Action(0) {
                    @Override
                    public void undo() {
                        o.set(prevObject);
                        layer.refreshThumb();
                        DesignGraphicsRenderer.redraw = true;
                        Main.handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void redo() {
                        o.set(no);
                        layer.refreshThumb();
                        DesignGraphicsRenderer.redraw = true;
                        Main.handler.sendEmptyMessage(2);
                    }
                });

                layer.refreshThumb();
            }
        }

        // Prepares the brush for the next stroke.
        refreshTool();
    }

    /**
     * Raises redraw only when needsRedraw reports the view has left the rasterized area or zoom is
     * high.
     */
    public void redraw() {
        if (needsRedraw()) {
            redraw = true;
        }
    }

    /**
     * While the camera animates it only queues message 203, once thanks to hasMessages, and
     * returns. Otherwise it bakes the camera into the brush, global matrix, guides and text,
     * resets the camera to identity and rasterizes the selected layer.
     */
    private void redrawSelectedLayer(Canvas canvas) {

        if (Camera.isAnimating()) {
            if (!Main.handler.hasMessages(203)) {
                Main.handler.sendEmptyMessage(203);
            }
            return;
        }

        // Keeps stroke width on screen constant once the zoom is baked in: width 5 at zoom 2
        // becomes 10.
        PaintManager.width *= Camera.getZoom();

        // Take Camera matrix, give to strokes, set Camera to identity!
        Matrix m = Camera.getMatrix();

        DesignBrush brush = this.brush;
        if (brush != null) {
            brush.transform(Camera.getMatrix());
        }

        Camera.setMatrix(new Matrix());
        Camera.globalMatrix.postConcat(m);
        GuideLines.transform(m);
        TextManager.transform(m);

        canvas.drawPaint(erasePaint);

        Matrix matrix = new Matrix();
        matrix.preConcat(Camera.globalMatrix);

        matrix.postScale(padScale, padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
        LayersManager.getSelected().redraw(canvas, matrix);

        Main.handler.sendEmptyMessage(10);
        Main.handler.sendEmptyMessage(2);
    }

    /**
     * True at zoom above 2, or when the padded raster area mapped through the camera has a corner
     * inside the screen or an edge crossing a screen edge. With an identity camera on 1000x2000 at
     * 0.8, corner (0,0) maps to (-125,-250); the area fully surrounds the screen, so it returns
     * false.
     */
    public boolean needsRedraw() {
        // Less than 2? Then no need to redraw if just panning, etc
        if (Camera.getZoom() > 2) {
            return true;
        }

        // If the zoom is not extreme, check if view has zoomed into new area
        // Create rect of screen bounds at 0,0 orientation
        RectF rect = new RectF(0, 0, Camera.screen_w, Camera.screen_h);
        // Create points and rotate them in sync with camera, each point represents corner
        Point p1 = new Point(0, 0);
        Point p2 = new Point(Camera.screen_w, 0);
        Point p3 = new Point(Camera.screen_w, Camera.screen_h);
        Point p4 = new Point(0, Camera.screen_h);
        Matrix matrix = new Matrix();
        matrix.preScale(1f / padScale, 1f / padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
        matrix.postConcat(Camera.getMatrix());
        p1.transform(matrix);
        p2.transform(matrix);
        p3.transform(matrix);
        p4.transform(matrix);
        // Now we can check if at least one point from camera screen is within the rect
        if (rect.contains(p1.x, p1.y) || rect.contains(p2.x, p2.y) || rect.contains(p3.x, p3.y)
                || rect.contains(p4.x, p4.y)) {
            return true;
            // If there are no points within the rect, then some other weird intersection of the rect
            // and camera window may exist, so check now of the lines intersect
        } else {
            Line line1 = new Line(p1, p2);
            Line line2 = new Line(p2, p3);
            Line line3 = new Line(p4, p3);
            Line line4 = new Line(p1, p4);
            Line l1 = new Line(rect.left, rect.top, rect.right, rect.top);
            Line l2 = new Line(rect.right, rect.top, rect.right, rect.bottom);
            Line l3 = new Line(rect.left, rect.bottom, rect.right, rect.bottom);
            Line l4 = new Line(rect.left, rect.top, rect.left, rect.bottom);
            if (!line4.intersectSegments(l1) && !line4.intersectSegments(l2)
                    && !line4.intersectSegments(l3) && !line4.intersectSegments(l4)) {
                if (!line1.intersectSegments(l1) && !line1.intersectSegments(l2)
                        && !line1.intersectSegments(l3) && !line1.intersectSegments(l4)) {
                    if (!line2.intersectSegments(l1) && !line2.intersectSegments(l2)
                            && !line2.intersectSegments(l3) && !line2.intersectSegments(l4)) {
                        if (!line3.intersectSegments(l1) && !line3.intersectSegments(l2)
                                && !line3.intersectSegments(l3) && !line3.intersectSegments(l4)) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * A brush of the current id is reset for reuse unless strict, since strict brushes keep their
     * state across gestures; any other id gets a new brush from brushTypes.
     */
    public void refreshTool() {
        if (brush != null && brush.getBrushId() == getBrushType()) {
            if (!brush.isStrict()) {
                brush.reset();
            }
        } else {
            brush = brushTypes.getBrush(getBrushType(), 0);
        }
    }

    /**
     * Rasterizes everything in the selected layer except what is being edited into the bottom edit
     * texture. Objects above the edited object are added after those below, so they are drawn on
     * top of them in the same texture.
     */
    private void buildEditStack(GL10 gl) {
        if (rebuildEditStack) {
            rebuildEditStack = false;

            Layer layer = LayersManager.getSelected();
            Matrix matrix = new Matrix();
            matrix.preConcat(Camera.getGlobalMatrix());
            matrix.postScale(padScale, padScale, (float) Camera.screen_w / 2, (float) Camera.screen_h / 2);
            if (ToolManager.tool.editObject != null) {
                DesignObject o = ToolManager.tool.editObject;
                Layer layer1 = layer.getObjectsBelow(o, false);
                layer1.add(layer.getObjectsAbove(o, false));

                Canvas canvas = view2GL.onDrawViewBegin();
                if (canvas != null) {
                    canvas.drawPaint(erasePaint);

                    layer1.redraw(canvas, matrix);

                    view2GL.onDrawViewEnd();
                    view2GL.onDrawFrame(gl);

                    DesignLib.updateBottomEdit(view2GL.getGLSurfaceTexture(), Camera.screen_w, Camera.screen_h);
                }

                DesignLib.setEditing(true);
            } else if (ToolManager.getToolType() == 1 || !SelectionManager.isEmpty()) {
                List<DesignObject> list = SelectionManager.selection;

                // Keeps objects not in the selection; with tool 1 and an empty selection the whole
                // layer goes in.
                Layer layer1 = new Layer();
                list = layer.objects;
                for (DesignObject o : list) {
                    if (!SelectionManager.selection.contains(o)) {
                        layer1.objects.add(o);
                    }
                }

                Canvas canvas = view2GL.onDrawViewBegin();
                if (canvas != null) {
                    canvas.drawPaint(erasePaint);

                    layer1.redraw(canvas, matrix);

                    view2GL.onDrawViewEnd();
                    view2GL.onDrawFrame(gl);

                    DesignLib.updateBottomEdit(view2GL.getGLSurfaceTexture(), Camera.screen_w, Camera.screen_h);
                }

                DesignLib.setEditing(true);
            } else {
                DesignLib.setEditing(false);
            }

            Main.handler.sendEmptyMessage(2);
        }
    }

    /**
     * Editing means an object is open in the current tool or the brush is strict.
     */
    public static boolean isEditing() {
        if (ToolManager.tool.editObject != null) {
            return true;
        } else if (brush != null && brush.isStrict()) {
            return true;
        }

        return false;
    }

    public static void drawEditControls(Canvas canvas) {
        canvas.save();
        canvas.concat(Camera.getMatrix());
        DesignObject o = ToolManager.tool.editObject;
        // Brush controls are drawn when no object is being edited, or under tools 1 and 21.
        if (o == null || ToolManager.getToolType() == 1 || ToolManager.getToolType() == 21) {
            if (brush != null) {
                brush.drawControls(canvas);
            }
        } else {
            o.drawControls(canvas);
        }
        canvas.restore();
    }

    /**
     * Erasing mode picks the erase slot; otherwise the paint slot.
     */
    public static int getBrushType() {
        if (DesignLib.isErasing()) {
            return eraseBrushType;
        } else {
            return paintBrushType;
        }
    }

    /**
     * Writes the slot for the current mode; the brush changes at the next refreshTool.
     */
    public static void setBrushType(int brushType) {
        if (DesignLib.isErasing()) {
            eraseBrushType = brushType;
        } else {
            paintBrushType = brushType;
        }
    }

    /**
     * Runs Rewinder.apply on each frame for as long as rewind stays true, and schedules an
     * edit-stack rebuild.
     */
    private void handleUndoRedo() {
        if (rewind) {
            Rewinder.apply();
            rebuildEditStack = true;
            Main.handler.sendEmptyMessage(2);
        }
    }

    public void onShowPressed(float c, float y) {
        // Resets or replaces the brush so the press starts a fresh gesture.
        refreshTool();

        DesignBrush brush = this.brush;
        if (brush != null) {
            brush.onShowPressed(c, y);
        }
    }

    /**
     * Input is ignored when no layer is selected or it is hidden; only tool type 0 feeds the
     * brush.
     */
    public void onDown(float c, float y) {
        Layer layer = LayersManager.getSelected();
        if (layer == null) return;
        if (!layer.isVisible()) return;

        DesignBrush brush = this.brush;
        if (brush != null && ToolManager.getToolType() == 0) {
            brush.onDown(c, y);
        }
    }

    public void onMove(float c, float y) {
        Layer layer = LayersManager.getSelected();
        if (layer == null) return;
        if (!layer.isVisible()) return;

        DesignBrush brush = this.brush;
        if (brush != null && ToolManager.getToolType() == 0) {
            brush.onMove(c, y);
        }
    }

    /**
     * Strict brushes finish their own gesture and stay open; other brushes are committed by the
     * next frame's addStroke, which calls onUp itself, and the paint colour is recorded in the
     * history.
     */
    public void onUp(float c, float y) {
        Layer layer = LayersManager.getSelected();
        if (layer == null) return;
        if (!layer.isVisible()) return;

        DesignBrush brush = this.brush;
        if (brush != null && ToolManager.getToolType() == 0) {
            if (brush.isStrict()) {
                brush.onUp();
            }
            if (brush.isStrict()) return;

            addStroke = true;
            ColorHistory.add(PaintManager.color);
        }
    }

    /**
     * Tool type 0 cancels the brush; any other tool cancels itself.
     */
    public void onCancel() {
        DesignBrush brush = this.brush;
        if (brush != null && ToolManager.getToolType() == 0) {
            brush.onCancel();
        } else {
            ToolManager.tool.onCancel();
        }
    }

    public void setCanvasView(CanvasView canvasView) {
        this.canvasView = canvasView;
    }

    /**
     * Decodes the image, then applies its EXIF rotation; a failure while rotating returns the
     * unrotated bitmap. A second stream is opened because decoding has consumed the first.
     */
    private Bitmap getRotatedImageFromDevice(Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, null);
        is.close();
        try {
            bitmap = rotateImageIfRequired(bitmap, uri);
        } catch (IOException ex) {
        }
        return bitmap;
    }

    private Bitmap rotateImageIfRequired(Bitmap bitmap, Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        // Above API 23 EXIF is read from the stream; older versions read it from uri.getPath() as
        // a file path.
        ExifInterface ei = Build.VERSION.SDK_INT > 23 ? new ExifInterface(is) : new ExifInterface(uri.getPath());
        is.close();
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations are handled; any other orientation value returns the
        // bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so 4000x3000 turned 90 degrees gives
     * 3000x4000. The source is recycled and must not be used after this call.
     */
    private Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }
}
