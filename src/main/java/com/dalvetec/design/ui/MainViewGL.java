/*
 * An OpenGL ES 2 surface view that turns finger, stylus, mouse, hover and multi-finger gestures
 * into drawing, erasing, colour sampling, undo and redo, camera moves and brush-setting changes.
 * setupGestures registers one listener per gesture kind with the GestureGLSurfaceView base. Most
 * single-pointer paths end in down, move and up, which copy the pointer and queue a Runnable on
 * the GL thread; that Runnable snaps the point, maps it from screen into canvas space and hands it
 * to symmetry, guides, the current tool and the renderer. Static mode fields decide what each
 * gesture does, and UI updates go out as numbered messages to Main.handler. The gesture callbacks
 * dereference gridView and canvasView, so setGridView and setCanvasView need to run before those
 * gestures arrive.
 */
package com.dalvetec.design.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignColorPickerDialog;
import com.dalvetec.design.DesignLib;
import com.dalvetec.design.DynamicsTracker;
import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.shapes.ShapeManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GestureGLSurfaceView;
import com.dalvetec.infinitestudio.sketchbook.GestureViewController;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.Pointer;
import com.dalvetec.infinitestudio.sketchbook.PressureCooker;
import com.dalvetec.infinitestudio.sketchbook.cursors.FatFinger;
import com.dalvetec.infinitestudio.sketchbook.cursors.LazyFinger;
import com.dalvetec.infinitestudio.sketchbook.symmetry.Symmetry;
import com.dalvetec.infinitestudio.sketchbook.tools.Eyedropper;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;

import java.util.ArrayList;
import java.util.List;

public class MainViewGL extends GestureGLSurfaceView {

    /**
     * Static, so it is shared by every instance. The finger listener reads it again on every down,
     * move, up and cancel rather than latching it at down, so changing it in the middle of a
     * stroke sends the later events down a different branch.
     */
    public static int fingerMode = 0;

    /**
     * In the long-press listener, 2 centres the view, 3 flips the camera about the press point and
     * 4 opens the object under the press for editing. In the long-press-move listeners, 1 runs an
     * eyedropper drag and 2 centres the view while the press is held.
     */
    public static int longPressMode = 0;
    /**
     * Any nonzero value makes a single tap consume itself and cancel. In the double-tap listener,
     * 1 centres the view, 2 flips the camera about the tap point and 3 opens the tapped object for
     * editing.
     */
    public static int doubleTapMode = 0;
    public static int expressKeysMode = 0;
    public static int volumeMode = 0;

    /**
     * Gate for the snapToPaths method. Even when this is true, snapping also needs the renderer to
     * be editing or ShapeManager.type to be nonzero.
     */
    public static boolean snapToPaths;

    /**
     * Each value is passed to handleStylusButton when its button is clicked. A value of 4 on
     * either button also makes hover movement drive the eyedropper.
     */
    public static int stylusButton1 = 0;
    public static int stylusButton2 = 0;

    /**
     * Counted in quarter turns: getTiltOrientationFromPointer subtracts screenRotation * PI/2
     * radians.
     */
    private float screenRotation = 0;

    /**
     * Smoothed pressure carried from one event to the next by getPressure. A down resets it to the
     * first sample.
     */
    private float pressure;

    private CanvasView canvasView;
    /**
     * Built in the field initializer, which runs after the superclass constructor and before init,
     * so setRenderer in init always receives a non-null renderer.
     */
    private DesignGraphicsRenderer renderer = new DesignGraphicsRenderer(this);
    private GridView gridView;

    private PressureCooker stylusCooker;    //Pressure adjustment for pressure sensitive styluses
    private PressureCooker fingerCooker;    //Pressure adjustments for finger touch

    /**
     * Mirrors the last mode passed to setRenderMode so that requestRender can check it. Because it
     * starts equal to RENDERMODE_CONTINUOUSLY, the setRenderMode call in init does not reach the
     * superclass, which already renders continuously by default.
     */
    private int renderMode = RENDERMODE_CONTINUOUSLY;

    /**
     * Programmatic constructor. It runs the same init as the XML constructor.
     */
    public MainViewGL(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor used when the view is inflated from a layout.
     */
    public MainViewGL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets up the pressure adjusters, the GL surface and the gesture listeners. The GL setup order
     * matters: GLSurfaceView throws if the context version or config chooser is set after
     * setRenderer.
     */
    private void init(Context context){
        setHistorySize(2);
        stylusCooker = new PressureCooker(context, "STYLUS-COOKER");
        fingerCooker = new PressureCooker(context, "FINGER-COOKER");
        tiltCooker = new PressureCooker(context, "TILT-COOKER");

        setEGLContextClientVersion(2);
        // Asks for 8 bits each of red, green and blue, with no alpha, depth or stencil bits. This
        // matches the opaque surface format set next.
        setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        getHolder().setFormat(PixelFormat.OPAQUE);

        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Where the device allows it, keeps the GL context alive through onPause, so the
        // renderer's GL objects can survive a pause.
        setPreserveEGLContextOnPause(true);

        requestRender();

        setupGestures();
    }

    /**
     * Registers every gesture callback on the base view. Several callbacks share the final
     * eraserListener local, so it is declared before the finger, two-finger, three-finger,
     * double-tap and long-press handlers that call it.
     */
    void setupGestures(){
        // All three callbacks are empty, so pulling from the top edge does nothing in this view.
        setTopEdgePullListener(new GestureViewController.OnPullListener() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onPull(float startPullX, float startPullY, float currentPullX, float currentPullY, float pullScale) {

            }

            @Override
            public void onPullFinish() {

            }
        });
        // Wheel input moves the camera directly on the UI thread, without queueing anything for
        // the GL thread.
        setMouseScrollListener(new GestureViewController.OnMouseScrollListener() {
            @Override
            public void onScroll(Pointer pt, float x, float y) {             //scrollwheel data
                // Only the x wheel value is used, and a value of 0 is ignored. The scale is 1 +
                // x/64: x = 8 zooms in to 1.125, and x = -8 zooms out to 0.875.
                if(x != 0) {
                    float scale = 1 + x / 64f;
                    // Scaling about the screen centre keeps that centre fixed while the rest of
                    // the view grows or shrinks around it.
                    Camera.matrix.postScale(scale, scale, Camera.screen_w * .5f, Camera.screen_h * .5f);
                    renderer.redraw();
                    requestRender();
                    // postInvalidate can be called from a non-UI thread. The grid overlay is
                    // redrawn here along with the GL renderer so the two stay aligned after the
                    // camera change.
                    gridView.postInvalidate();
                    Main.handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onPan(Pointer pt, float x, float y) {
                // postTranslate applies the pan after the existing camera transform, so x and y
                // are screen-pixel offsets no matter the current zoom or rotation.
                Camera.matrix.postTranslate(x, y);
                renderer.redraw();
                requestRender();
                gridView.postInvalidate();
                Main.handler.sendEmptyMessage(2);
            }
        });

        // A static hook on Hand, so a pinch from any instance centres the view with a 360
        // animation argument.
        Hand.pinchListener = new Hand.OnPinchListener(){

            @Override
            public void onPinch() {
                CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Main.handler.sendEmptyMessage(2);
                        // Message 203 goes out only on the frame whose animated fraction is
                        // exactly 1, so an animation that is cancelled before the end never sends
                        // it.
                        if(animation.getAnimatedFraction() == 1){
                            Main.handler.sendEmptyMessage(203);
                        }
                    }
                });
                Main.handler.sendEmptyMessage(2);
            }

        };

        // Stroke wrapper for eraser input and erasing finger modes. A finger in any mode other
        // than 1 temporarily switches the tool, and only when the current tool is 0 and essentials
        // are owned: mode 5 switches to tool 9 and mode 6 to tool 10. Any other input, such as a
        // stylus eraser or finger mode 1, turns the erasing flag on instead. Both changes are
        // undone on up or on the first cancel.
        final GestureViewController.OnEraserListener eraserListener = new GestureViewController.OnEraserListener() {
            // onUp and onCancel clear this. Two-finger, three-finger, double-tap and long-press paths
            // all call onCancel, so a cancel must be harmless when it arrives twice or after onUp.
            boolean resetOnCancel = false;
            // Erasing state captured at down and restored at up or cancel, so a temporary eraser
            // stroke does not leave erasing switched on.
            boolean prevErase = false;
            // Meaningful only while resetTool is true.
            int previousToolType;
            boolean resetTool;
            @Override
            public void onDown(Pointer pt) {
                // Captured before anything below changes the erasing flag.
                prevErase = DesignLib.isErasing();
                resetOnCancel = true;
                resetTool = false;

                // Example: with fingerMode 5 and tool 0, a finger stroke runs with tool 9 and
                // returns to tool 0 at up. With fingerMode 1, or with a stylus, the erasing flag
                // is used instead.
                if(pt.isFinger() && fingerMode != 1) {
                    // Without essentials nothing is switched, so the finger stroke goes to the
                    // current tool unchanged.
                    if (PurchaseManager.hasEssentials()) {
                        previousToolType = ToolManager.getToolType();
                        if (previousToolType == 0) {
                            if (fingerMode == 5) {
                                ToolManager.setToolType(9);
                                resetTool = true;
                            } else if (fingerMode == 6) {
                                ToolManager.setToolType(10);
                                resetTool = true;
                            }
                        }
                    }
                } else {
                    // The erasing flag is set before the renderer's brush is cleared and its tool
                    // is refreshed, so the refresh sees erasing already on.
                    DesignLib.setErasing(true);
                    DesignGraphicsRenderer.brush = null;
                    renderer.refreshTool();
                }

                // Runs after the tool or erasing switch, so the whole stroke goes to the switched
                // state.
                MainViewGL.this.down(pt);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onMove(Pointer pt, int type, int pointerId) {
                MainViewGL.this.move(pt);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onUp(Pointer pt) {
                MainViewGL.this.up(pt);
                // Cleared so that a later onCancel, which several gesture paths send after the
                // stroke has ended, does not restore the state a second time.
                resetOnCancel = false;

                // Chooses between undoing the tool swap and restoring the erasing flag, using the
                // same test as onDown.
                if(pt.isFinger() && fingerMode != 1) {
                    if(resetTool) {
                        ToolManager.setToolType(previousToolType);
                        resetTool = false;
                    }
                } else {
                    DesignLib.setErasing(prevErase);
                }

                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                // The renderer cancel is always forwarded. State is restored only while a stroke
                // that onDown opened is still pending.
                MainViewGL.this.cancel();
                if(resetOnCancel) {
                    resetOnCancel = false;
                    DesignLib.setErasing(prevErase);
                    if(resetTool && fingerMode != 1) {
                        ToolManager.setToolType(previousToolType);
                        resetTool = false;
                    }
                    requestRender();
                    Main.handler.sendEmptyMessage(10);
                }
            }
        };
        setEraserListener(eraserListener);

        // Routes single-finger input according to fingerMode. Erasing modes only go through
        // eraserListener when the tool at down was 0.
        setFingerListener(new GestureViewController.OnFingerListener() {

            // Tool type captured at down and reused for move, up and cancel. eraserListener.onDown
            // can switch the tool to 9 or 10, so reading the tool again later would send the rest
            // of the gesture down a different branch from the one it started on.
            int downToolType;

            @Override
            public void onDown(Pointer pt) {
                downToolType = ToolManager.getToolType();
                float x = pt.x;
                float y = pt.y;

                //Regardless of whether guidelines are active, let it check for any interaction
                if(GuideLines.guide != null){
                    GuideLines.guide.onDown(x, y);
                }

                // 0: draw, 1/5/6: erase, 2: eyedropper, 3: move view, 4: no action
                switch(fingerMode){
                    case 0:
                        MainViewGL.this.down(pt);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        // For modes 1, 5 and 6, a tool other than 0 gets an ordinary stroke; only
                        // tool 0 goes through the eraser wrapper.
                        if(downToolType != 0){
                            MainViewGL.this.down(pt);
                        } else {
                            eraserListener.onDown(pt);
                        }
                        break;
                    case 2:
                        // The flag is set before down, so down's queued Runnable samples a colour
                        // instead of drawing. The up Runnable clears the flag again.
                        DesignLib.setEyedropper(true);
                        MainViewGL.this.down(pt);
                        break;
                    case 3:
                        Point fingerPoint = new Point(x, y);
                        fingerPoint.transform(new Matrix());

                        // Mode 3 hands the point to Hand, which moves the view, rather than
                        // starting a stroke.
                        Hand.onDown(fingerPoint.x, fingerPoint.y);

                        Main.handler.sendEmptyMessage(2);

                        break;
                    case 4:
                        // Returning here skips the message 10 sent by every other mode.
                        return;
                }

                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onMove(Pointer pt, int type, int pointerId) {
                float x = pt.x;
                float y = pt.y;
                switch(fingerMode){
                    case 0:
                        MainViewGL.this.move(pt);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        if(downToolType != 0){
                            MainViewGL.this.move(pt);
                        } else {
                            eraserListener.onMove(pt, type, pointerId);
                        }
                        break;
                    case 2:
                        MainViewGL.this.move(pt);
                        break;
                    case 3:
                        Point fingerPoint = new Point(x, y);
                        fingerPoint.transform(new Matrix());

                        // A Hand move changes the view, so the GL surface, the grid overlay and
                        // Main.handler are all refreshed.
                        Hand.onMove(fingerPoint.x, fingerPoint.y);

                        Main.handler.sendEmptyMessage(2);
                        requestRender();
                        gridView.postInvalidate();
                        break;

                    case 4:
                        return;
                }
            }

            @Override
            public void onUp(Pointer pt) {
                switch(fingerMode){
                    // Modes 0 and 2 share up. In mode 2 the eyedropper flag is cleared inside up's
                    // GL Runnable.
                    case 0:
                    case 2:
                        MainViewGL.this.up(pt);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        if(downToolType != 0){
                            MainViewGL.this.up(pt);
                        } else {
                            eraserListener.onUp(pt);
                        }
                        break;
                    case 3:
                        // Finishes the hand move and redraws, as a move-view up does.
                        Hand.onUp();
                        renderer.redraw();
                        Main.handler.sendEmptyMessage(9);
                        requestRender();
                        gridView.postInvalidate();
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 4:
                        return;
                }

                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                // Mode 0 does nothing here. Mode 2 only clears the eyedropper flag, and mode 3
                // treats a cancel the same as a release.
                switch(fingerMode){
                    case 2:
                        DesignLib.setEyedropper(false);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        // Mirrors onDown: only a gesture that entered through eraserListener is
                        // cancelled through it.
                        if(downToolType == 0){
                            eraserListener.onCancel();
                        }
                        break;
                    case 3:
                        Hand.onUp();
                        renderer.redraw();
                        Main.handler.sendEmptyMessage(9);
                        requestRender();
                        gridView.postInvalidate();
                        break;

                    case 4:
                        return;
                }
            }
        });

        // Stylus input goes straight to down, move, up and cancel whether or not the pointer is
        // primary. The two barrel buttons are mapped through handleStylusButton.
        setStylusListener(new GestureViewController.OnStylusListener() {
            @Override
            public void onDown(Pointer pt, boolean isPrimary) {
                MainViewGL.this.down(pt);
            }

            @Override
            public void onMove(Pointer pt, boolean isPrimary, int type, int pointerId) {
                MainViewGL.this.move(pt);
            }

            @Override
            public void onUp(Pointer pt, boolean isPrimary) {
                MainViewGL.this.up(pt);
            }

            @Override
            public void onCancel() {
                MainViewGL.this.cancel();
            }

            @Override
            public void onButton1Click() {
                handleStylusButton(stylusButton1);
            }

            @Override
            public void onButton2Click() {
                handleStylusButton(stylusButton2);
            }
        });

        // A second finger turns the gesture into a multi-touch gesture. The stroke begun by the
        // first finger is cancelled, then a guide gets the two points if one exists, otherwise the
        // current tool does.
        setTwoFingerListener(new GestureViewController.OnTwoFingerListener() {
            @Override
            public void onDown(List<Pointer> points) {
                // Calls that report fewer than two pointers are ignored, because the first two
                // pointers are read below.
                if(points.size() < 2) return;
                cancel();
                GuideLines.onUp(null);
                Pointer pt1 = points.get(0);
                Pointer pt2 = points.get(1);

                if(GuideLines.guide != null){
                    GuideLines.guide.onMultiDown(pt1.x, pt1.y, pt2.x, pt2.y);
                } else {
                    ToolManager.tool.onMultiDown(pt1.x, pt1.y, pt2.x, pt2.y);
                }

                requestRender();
                gridView.postInvalidate();

                // Restores any tool swap or erasing state that the first finger's
                // eraserListener.onDown set.
                eraserListener.onCancel();
            }

            @Override
            public void onMove(List<Pointer> points) {
                if(points.size() < 2) return;
                Pointer pt1 = points.get(0);
                Pointer pt2 = points.get(1);
                if(GuideLines.guide != null){
                    GuideLines.guide.onMultiMove(pt1.x, pt1.y, pt2.x, pt2.y);
                } else {
                    ToolManager.tool.onMultiMove(pt1.x, pt1.y, pt2.x, pt2.y);
                }
                requestRender();
                gridView.postInvalidate();

                Main.handler.sendEmptyMessage(249);
            }

            @Override
            public void onUp(List<Pointer> points) {
                if(points.size() < 2) return;
                if(GuideLines.guide != null){
                    // The guide animates its release. When that animation ends, the renderer
                    // refreshes its tool and redraws.
                    GuideLines.guide.onMultiUp(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            renderer.refreshTool();
                            renderer.redraw();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    ToolManager.tool.onMultiUp(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            renderer.refreshTool();
                            // After a tool's multi-touch release, the redraw is skipped when the
                            // tool type is 1.
                            if(ToolManager.getToolType() != 1)
                                renderer.redraw();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                Main.handler.sendEmptyMessage(9);

                requestRender();
                gridView.postInvalidate();
            }

            @Override
            public void onCancel() {
                Main.handler.sendEmptyMessage(9);
            }

            // A two-finger tap undoes. The current stroke is cancelled first, and rebuildEditStack
            // is flagged for the renderer only when an undo actually ran.
            @Override
            public void onClick(List<Pointer> points) {
                cancel();
                if(ToolManager.tool.hasUndos()){
                    ToolManager.tool.undo();
                    DesignGraphicsRenderer.rebuildEditStack = true;
                    Main.handler.sendEmptyMessage(10);
                    Main.handler.sendEmptyMessage(2);
                }
            }
        });

        // A vertical three-finger slide changes brush width. changingSize, together with the puck
        // at the screen centre, lets the canvas show the change while it happens.
        setThreeFingerSlideVerticalListener(new GestureViewController.OnThreeFingerSlideVerticalListener() {
            @Override
            public void onDown(float startX, float startY) {
                // Starting y for the incremental deltas used in onMove.
                MainViewGL.this.startY = startY;

                CanvasView.changingSize = true;
                CanvasView.puckX = Camera.screen_w/2f;
                CanvasView.puckY = Camera.screen_h/2f;
                requestRender();
            }

            @Override
            public void onMove(float startX, float startY) {
                //Calculate movement change
                float change = (MainViewGL.this.startY -startY)/2f;
                // Stored so the next move measures only its own step, not the distance from the
                // start of the slide.
                MainViewGL.this.startY = startY;

                //Change renderer's brush size
                float bias = 400f/ Math.min(Camera.screen_w, Camera.screen_h);
                PaintManager.width += (change*bias);
                if (PaintManager.width > 100) {
                    PaintManager.width = 100;
                } else if (PaintManager.width < 0) {
                    PaintManager.width = 0;
                }

                //Move puck
                CanvasView.puckX = Camera.screen_w/2f;
                CanvasView.puckY = Camera.screen_h/2f;
                requestRender();

                //Communicate change to toast
                Message msg = Main.handler.obtainMessage(8);
                // Message 8 carries a text, here the width truncated to an integer percentage.
                msg.obj = "Size: " + (int)PaintManager.width + "%";
                Main.handler.sendMessage(msg);
            }

            @Override
            public void onUp() {
                // Ending the slide clears the flag that makes the canvas show the size puck.
                CanvasView.changingSize = false;
                requestRender();

                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                CanvasView.changingSize = false;
                requestRender();
                Main.handler.sendEmptyMessage(9);
            }
        });

        // A horizontal three-finger slide changes paint alpha in the same incremental way as the
        // vertical slide changes width.
        setThreeFingerSlideHorizontalListener(new GestureViewController.OnThreeFingerSlideHorizontalListener() {
            @Override
            public void onDown(float startX, float startY) {
                MainViewGL.this.startX = startX;

                CanvasView.changingOpacity = true;
                CanvasView.puckX = Camera.screen_w/2f;
                CanvasView.puckY = Camera.screen_h/2f;
                requestRender();
            }

            @Override
            public void onMove(float startX, float startY) {
                //Calculate movement change
                float change = (MainViewGL.this.startX - startX)/2f;
                MainViewGL.this.startX = startX;

                //Change renderer's alpha
                float bias = 400f/ Math.min(Camera.screen_w, Camera.screen_h);
                // Sliding right makes change negative and so raises alpha. With bias 0.370, 100 px
                // to the right gives change −50, and alpha 200 becomes (int)218.5 = 218. The clamp
                // keeps alpha within 1..255, so it never reaches full transparency.
                PaintManager.alpha = (int)(PaintManager.alpha - change*bias);
                if(PaintManager.alpha > 255) {
                    PaintManager.alpha = 255;
                } else if(PaintManager.alpha < 1){
                    PaintManager.alpha = 1;
                }

                //Move puck
                CanvasView.puckX = Camera.screen_w/2f;
                CanvasView.puckY = Camera.screen_h/2f;
                requestRender();

                //Communicate to toast
                Message msg = Main.handler.obtainMessage(8);
                // Shows alpha as a percentage of 255; for example, alpha 128 shows as 50%.
                msg.obj = Strings.get(R.string.opacity) +": " + (int) (((float)PaintManager.alpha/255f)*100f) + "%";
                Main.handler.sendMessage(msg);
            }

            @Override
            public void onUp() {
                CanvasView.changingOpacity = false;
                requestRender();

                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
            }

            @Override
            public void onCancel() {
                CanvasView.changingOpacity = false;
                requestRender();
                Main.handler.sendEmptyMessage(9);
            }
        });


        // A three-finger touch restores eraser state at down, and a three-finger tap redoes at up.
        setThreeFingerListener(new GestureViewController.OnThreeFingerListener() {
            @Override
            public void onDown(List<Pointer> points) {
                eraserListener.onCancel();
            }

            @Override
            public void onMove(List<Pointer> points) {

            }

            @Override
            public void onUp(List<Pointer> points, boolean wasTap) {
                if(wasTap) {
                    // The stroke is cancelled before the redo check, so a tap with nothing to redo
                    // still cancels.
                    cancel();
                    if (ToolManager.tool.hasRedos()) {
                        ToolManager.tool.redo();
                        DesignGraphicsRenderer.rebuildEditStack = true;
                        Main.handler.sendEmptyMessage(10);
                        Main.handler.sendEmptyMessage(2);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });

        // A four-finger tap sends message 3, the same message sent by a stylus button set to 1.
        setFourFingerListener(new GestureViewController.OnFourFingerListener() {
            @Override
            public void onDown(List<Pointer> points) {

            }

            @Override
            public void onMove(List<Pointer> points) {

            }

            @Override
            public void onUp(List<Pointer> points, boolean wasTap) {
                if(wasTap) Main.handler.sendEmptyMessage(3);
            }

            @Override
            public void onCancel() {

            }
        });

        // Hover tracks the pointer for guides and, when a stylus button is set to 4, moves the
        // eyedropper preview. It stores the Pointer object itself, not a copy.
        setHoverListener(new GestureViewController.HoverListener() {
            @Override
            public void onEnter(Pointer pt) {
                if(GuideLines.guide != null){
                    canvasView.hovering = true;
                    canvasView.hoverPointer = pt;
                }
                // The eyedropper follows the hover whenever either stylus button is set to 4, even
                // before that button is clicked.
                if (stylusButton1 == 4 || stylusButton2 == 4){
                    Point eye = new Point(pt.x, pt.y);
                    DesignLib.updateEyedropper(eye.x, eye.y);
                    Eyedropper.update(eye.x, eye.y);
                }
                requestRender();
            }

            @Override
            public void onMove(Pointer pt) {
                if(GuideLines.guide != null) canvasView.hoverPointer = pt;
                if (stylusButton1 == 4 || stylusButton2 == 4){
                    Point eye = new Point(pt.x, pt.y);
                    DesignLib.updateEyedropper(eye.x, eye.y);
                    Eyedropper.update(eye.x, eye.y);
                }
                requestRender();
            }

            @Override
            public void onExit() {
                // canvasView.hovering changes only while a guide exists, matching onEnter.
                if(GuideLines.guide != null) canvasView.hovering = false;
                requestRender();
            }
        });

        // Returning true consumes the tap. Returning false leaves it to the base view.
        setOnSingleTapListener(new GestureViewController.OnSingleTapListener() {
            @Override
            public boolean singleTap(MotionEvent me) {
                // With double taps enabled, or with fingerMode 4, a single tap only cancels
                // whatever it started.
                if (fingerMode == 4 || doubleTapMode != 0) {
                    cancel();
                    return true;
                } else if(fingerMode == 2) {
                    // In eyedropper mode, a tap samples at the tap point and turns the eyedropper
                    // flag on; the flag is left on after the tap.
                    Point pt = new Point(me.getX(), me.getY());
                    DesignLib.updateEyedropper(pt.x, pt.y);
                    Eyedropper.update(pt.x, pt.y);
                    DesignLib.setEyedropper(true);
                    requestRender();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each handled mode returns true so the base view treats the double tap as consumed. The
        // default case returns false.
        setOnDoubleTapListener(new GestureViewController.OnDoubleTapListener() {
            @Override
            public boolean doubleTap(MotionEvent me) {
                switch(doubleTapMode){
                    case 1:
                        cancel();
                        // A view animation that is still running is not restarted; the tap is
                        // consumed without effect.
                        if (Camera.isAnimating()) {
                            return true;
                        }
                        CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(2);
                                if (animation.getAnimatedFraction() == 1) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        return true;
                    case 2:
                        cancel();
                        if (Camera.isAnimating()) {
                            return true;
                        }
                        // Flips the camera about the tap point, sending messages 10 and 2 on every
                        // animation frame.
                        Camera.flip(me.getX(), me.getY(), true, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(10);
                                Main.handler.sendEmptyMessage(2);
                                if (animation.getAnimatedFraction() == 1) {
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        return true;
                    case 3:
                        if(PurchaseManager.hasEssentials()) {
                            eraserListener.onCancel();

                            // The tap is mapped back through the camera matrix and then the global
                            // matrix, the same chain down uses for symmetry, so selectObject gets
                            // layer coordinates.
                            Point pt = new Point(me.getX(), me.getY());
                            pt.transform(Camera.getReverseMatrix());
                            pt.transform(Camera.getReverseGlobalMatrix());

                            Layer layer = LayersManager.getSelected();
                            DesignObject designObject = layer.selectObject(pt.x, pt.y);
                            // A tap on empty space leaves the current tool unchanged.
                            if (designObject == null) {
                                return true;
                            }
                            // Tool type 3 is selected before the object is handed to
                            // objectPickerTool for editing.
                            ToolManager.setToolType(3);
                            ToolManager.objectPickerTool.edit(designObject);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Modes 2, 3 and 4 act on the press itself. Mode 1 is handled by the long-press-move
        // listener instead.
        setOnLongpressListener(new GestureViewController.OnLongpressListener() {
            @Override
            public void longpress(MotionEvent me) {
                switch(longPressMode){
                    case 2:
                        if (Camera.isAnimating()) {
                            return;
                        }
                        CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(2);
                                if(animation.getAnimatedFraction() == 1){
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 3:
                        if (Camera.isAnimating()) {
                            return;
                        }
                        Camera.flip(me.getX(), me.getY(), true, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(10);
                                Main.handler.sendEmptyMessage(2);
                                if(animation.getAnimatedFraction() == 1){
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });
                        Main.handler.sendEmptyMessage(2);
                        break;
                    case 4:
                        if(PurchaseManager.hasEssentials()) {
                            eraserListener.onCancel();
                            Point pt = new Point(me.getX(), me.getY());

                            pt.transform(Camera.getReverseMatrix());
                            pt.transform(Camera.getReverseGlobalMatrix());
                            Layer layer = LayersManager.getSelected();
                            DesignObject designObject = layer.selectObject(pt.x, pt.y);
                            if (designObject == null)
                                return;
                            ToolManager.setToolType(3);
                            ToolManager.objectPickerTool.edit(designObject);
                        }
                        break;
                }
            }
        });

        // For a finger with longPressMode 1, turns on the eyedropper and starts a stroke so that
        // dragging samples colour. It returns false for every other case.
        setOnLongpressMoveListener(new GestureViewController.OnLongpressMoveListener() {
            @Override
            public boolean onDown(Pointer pt) {
                Point point = new Point(pt.x, pt.y);
                point.transform(Camera.getReverseMatrix());
                point.transform(Camera.getReverseGlobalMatrix());

                if (pt.isFinger() && MainViewGL.longPressMode == 1) {
                    DesignLib.setEyedropper(true);
                    MainViewGL.this.down(pt);
                    return true;
                }
                return false;
            }

            @Override
            public void onMove(Pointer pt) {
                if (MainViewGL.longPressMode == 1) {
                    MainViewGL.this.move(pt);
                }
            }

            @Override
            public void onUp(Pointer pt) {
                if (MainViewGL.longPressMode == 1) {
                    MainViewGL.this.up(pt);
                }
            }
        });

        // Handles only finger input. Mode 1 is an eyedropper drag that updates the floating colour
        // wheel on release. Mode 2 centres the view while the press is held and animates it back
        // on release.
        setOnLongpressMoveListener(new GestureViewController.OnLongpressMoveListener() {

            @Override
            public boolean onDown(Pointer pt) {
                if (!pt.isFinger()) {
                    return false;
                }
                Point point = new Point(pt.x, pt.y);
                point.transform(Camera.getReverseMatrix());
                point.transform(Camera.getReverseGlobalMatrix());

                switch (MainViewGL.longPressMode) {
                    case 1:
                        DesignLib.setEyedropper(true);
                        MainViewGL.this.down(pt);
                        return true;
                    case 2:
                        cancel();
                        // Saves the camera matrix from before centering so that onUp can animate
                        // from it.
                        prevOldResetMatrix.set(Camera.getMatrix());

                        CanvasView.center(360, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Records the matrix on every frame, so at release it holds the
                                // latest centred state even if the animation has not finished.
                                prevNewResetMatrix.set(Camera.getMatrix());
                                Main.handler.sendEmptyMessage(2);
                                if(animation.getAnimatedFraction() == 1){
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });

                        return true;
                }
                return false;
            }

            @Override
            public void onMove(Pointer pt) {
                if (MainViewGL.longPressMode == 1) {
                    MainViewGL.this.move(pt);
                }
            }

            @Override
            public void onUp(Pointer pt) {
                switch (MainViewGL.longPressMode) {
                    case 1:
                        MainViewGL.this.up(pt);
                        DesignColorPickerDialog.updateFloatingWheel();
                        break;
                    case 2:
                        // Animate the view back from the centered matrix to the one before the long press
                        int w = Camera.screen_w;
                        int h = Camera.screen_h;
                        // The four screen corners, ordered top-left, top-right, bottom-right and
                        // bottom-left, are mapped through each saved matrix. Camera.animate takes
                        // them as two arrays of eight floats each.
                        Point one = new Point(0, 0);
                        Point two = new Point(w, 0);
                        Point three = new Point(w, h);
                        Point four = new Point(0, h);
                        Point fromOne = one.copy();
                        Point fromTwo = two.copy();
                        Point fromThree = three.copy();
                        Point fromFour = four.copy();

                        Matrix newResetMatrix = prevNewResetMatrix;
                        one.transform(newResetMatrix);
                        two.transform(newResetMatrix);
                        three.transform(newResetMatrix);
                        four.transform(newResetMatrix);
                        // Cleared once its corners have been taken. The next centering animation
                        // writes it again on every frame.
                        prevNewResetMatrix.reset();
                        Matrix oldResetMatrix = prevOldResetMatrix;
                        fromOne.transform(oldResetMatrix);
                        fromTwo.transform(oldResetMatrix);
                        fromThree.transform(oldResetMatrix);
                        fromFour.transform(oldResetMatrix);

                        float[] to = new float[]{one.x, one.y, two.x, two.y, three.x, three.y, four.x, four.y};
                        float[] from = new float[]{fromOne.x, fromOne.y, fromTwo.x, fromTwo.y, fromThree.x, fromThree.y, fromFour.x, fromFour.y};

                        Camera.animate(to, from, new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Main.handler.sendEmptyMessage(2);
                                if(animation.getAnimatedFraction() == 1){
                                    Main.handler.sendEmptyMessage(203);
                                }
                            }
                        });

                        break;
                }
            }
        });
    }




    /**
     * Value 1 sends message 3, value 2 redoes or undoes, value 3 switches to tool 0 and toggles
     * erasing, and value 4 turns the eyedropper on until the next up clears it. Any other value
     * does nothing.
     */
    public void handleStylusButton(int value){
        switch(value){
            case 1:
                Main.handler.sendEmptyMessage(3);
                break;
            case 2:
                // Redo is tried first and undo only when there is nothing to redo. Each is skipped
                // while the renderer's matching static flag is set.
                if(ToolManager.tool.hasRedos() && !DesignGraphicsRenderer.redo) ToolManager.tool.redo();
                else if(ToolManager.tool.hasUndos() && !DesignGraphicsRenderer.undo) ToolManager.tool.undo();
                break;
            case 3:
                if(ToolManager.getToolType() != 0){
                    // Erasing is toggled only after switching to tool 0, so the toggle always
                    // applies to tool 0.
                    ToolManager.setToolType(0);
                }
                DesignLib.setErasing(!DesignLib.isErasing());
                Main.handler.sendEmptyMessage(10);
                Main.handler.sendEmptyMessage(2);
                break;
            case 4:
                DesignLib.setEyedropper(true);
                Main.handler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Queues the press preview on the GL thread. The tool receives the raw screen point. The guide
     * and renderer receive the point after grid snapping and mapping back through the camera
     * matrix.
     */
    private void showPress(final Pointer pt){

        // Copied so that the GL-thread Runnable sees the values as of this call even if the
        // caller's Pointer changes afterwards.
        final Pointer copy = pt.copy();
        queueEvent(new Runnable() {
            public void run() {
                final float x = copy.x;
                final float y = copy.y;

                Point point = new Point(x, y);
                if (ToolManager.tool.snapsToGrid()) GridView.snap(point);
                ToolManager.tool.onShowPressed(x, y);
                point.transform(Camera.getReverseMatrix());
                final float x2 = point.x;
                final float y2 = point.y;
                if(GuideLines.guide != null) {
                    GuideLines.guide.onDown(x2, y2);
                }
                renderer.onShowPressed(x2, y2);
            }
        });
        requestRender();
    }

    /**
     * Called on a pointer down. Fills out pointer data to pass to renderer
     */
    public void down(final Pointer pt){

        // showPress is queued before the down Runnable, and GLSurfaceView runs queued events in
        // order, so the preview is always handled first on the GL thread.
        final Pointer point = pt.copy();

        showPress(point);
        queueEvent(new Runnable() {
            public void run() {
                float x = point.x;
                float y = point.y;

                final Point p = new Point(x, y);
                // Grid snapping happens in screen space, before the cursor helpers and before any
                // camera mapping.
                if (ToolManager.tool.snapsToGrid()) GridView.snap(p);

                FatFinger.onDown(p);
                LazyFinger.onDown(p);

                x = p.x;
                y = p.y;

                final Point canvasPoint = new Point(x, y);
                // Three spaces are used from here on: x and y stay in screen space for the tool
                // and eyedropper, canvasPoint is camera-reversed for guides, path snapping and the
                // renderer, and p is further reversed through the global matrix for symmetry.
                canvasPoint.transform(Camera.getReverseMatrix());

                p.set(canvasPoint);
                p.transform(Camera.getReverseGlobalMatrix());

                // Symmetry, eyedropper and guides are checked in that order, and the first one
                // that takes the point ends the down.
                if (Symmetry.onDown(p.x, p.y)) return;

                if(DesignLib.isEyedropper()){
                    DesignLib.updateEyedropper(x, y);
                    Eyedropper.update(x, y);
                    return;
                }

                if(GuideLines.guide != null) {
                    if (GuideLines.guide.onDown(canvasPoint.x, canvasPoint.y)) return;
                }

                // Guide snapping and path snapping only move canvasPoint, which the renderer uses;
                // the tool still receives the screen x and y.
                GuideLines.snap(canvasPoint);

                snapToPaths(pt.x, pt.y, canvasPoint);

                // Passing true resets the smoothed pressure to this first sample.
                DynamicsTracker.down(pt.x, pt.y, getPressure(pt, true), pt.eventTime);

                // A hidden layer still records dynamics but gets no tool or renderer down.
                if (!LayersManager.getSelected().isVisible()) return;
                ToolManager.tool.onDown(x, y);
                renderer.onDown(canvasPoint.x, canvasPoint.y);
            }
        });
        requestRender();
    }

    /**
     * Called on a pointer move. Fills out pointer data to pass to renderer
     */
    private void move(final Pointer pt){

        final Pointer point = pt.copy();

        queueEvent(new Runnable() {
            public void run() {
                float x = point.x;
                float y = point.y;

                final Point p = new Point(x, y);
                if (ToolManager.tool.snapsToGrid()) GridView.snap(p);

                FatFinger.onMove(p);
                // isLazy is the negation of LazyFinger.onMove's result. While either cursor helper
                // is active, such a move is dropped after the helpers have been updated.
                boolean isLazy = !LazyFinger.onMove(p);

                x = p.x;
                y = p.y;

                final Point canvasPoint = new Point(x, y);
                canvasPoint.transform(Camera.getReverseMatrix());

                p.set(canvasPoint);
                p.transform(Camera.getReverseGlobalMatrix());

                if ((FatFinger.active || LazyFinger.active) && isLazy) {
                    return;
                }

                if(Symmetry.onMove(p.x, p.y)) return;

                if(DesignLib.isEyedropper()){
                    DesignLib.updateEyedropper(x, y);
                    Eyedropper.update(x, y);
                    return;
                }

                if(GuideLines.guide != null){
                    boolean wasHandled = GuideLines.guide.onMove(canvasPoint.x, canvasPoint.y);
                    // A guide that handles the move consumes it, and only a render is requested.
                    if((wasHandled || ((GuideLines.type == 2 || GuideLines.isPerspectiveGuide()) && GuideLines.snap)) && wasHandled) {
                        requestRender();
                        return;
                    }
                }

                GuideLines.snap(canvasPoint);

                snapToPaths(pt.x, pt.y, canvasPoint);

                DynamicsTracker.move(pt.x, pt.y, getPressure(pt, false), pt.eventTime);

                // Every move on a hidden layer sends the not-visible message again.
                if (!LayersManager.getSelected().isVisible()) {
                    Message msg = Main.handler.obtainMessage(8);
                    msg.obj = Strings.get(R.string.layer_not_visible);
                    Main.handler.sendMessage(msg);
                    return;
                }

                ToolManager.tool.onMove(x, y);
                renderer.onMove(canvasPoint.x, canvasPoint.y);
            }
        });
        requestRender();
    }

    /**
     * Called on a pointer up. Fills out pointer data to pass to renderer
     */
    private void up(final Pointer pt){

        final Pointer point = pt.copy();

        queueEvent(new Runnable() {
            public void run() {
                float x = point.x;
                float y = point.y;

                final Point p = new Point(x, y);
                if (ToolManager.tool.snapsToGrid()) GridView.snap(p);

                // The last position is passed through onMove before onUp, so both cursor helpers
                // see the final point before the stroke ends.
                FatFinger.onMove(p);

                LazyFinger.onMove(p);

                FatFinger.onUp(p);
                LazyFinger.onUp(p);

                x = p.x;
                y = p.y;

                // Symmetry is asked first and needs no point. If it takes the up, nothing else
                // runs, not even the eyedropper reset below.
                boolean symmetryOnUpResult = Symmetry.onUp();
                if(symmetryOnUpResult) return;

                final Point canvasPoint = new Point(x, y);
                canvasPoint.transform(Camera.getReverseMatrix());

                // The eyedropper flag set by finger mode 2, by stylus button 4 or by a long press
                // is cleared here, after a final sample.
                if(DesignLib.isEyedropper()){
                    DesignLib.updateEyedropper(x, y);
                    Eyedropper.update(x, y);
                    Eyedropper.onUp();
                    DesignLib.setEyedropper(false);
                    requestRender();
                    return;
                }

                GuideLines.snap(canvasPoint);

                snapToPaths(pt.x, pt.y, canvasPoint);

                // The guide sees the up after the snaps, and returning true keeps the tool and
                // renderer from getting it.
                if(GuideLines.guide != null){
                    if (GuideLines.guide.onUp()) return;
                }

                if (!LayersManager.getSelected().isVisible()) return;
                ToolManager.tool.onUp(x, y);
                renderer.onUp(canvasPoint.x, canvasPoint.y);

                // Recorded after the tool's onUp, using the smoothed pressure rather than a reset.
                DynamicsTracker.up(pt.x, pt.y, getPressure(pt, false), pt.eventTime);

                Main.handler.sendEmptyMessage(9);
                Main.handler.sendEmptyMessage(10);
            }
        });
        requestRender();
    }

    /**
     * Returns the scaled pressure based on PressureCooker for stylus and finger input
     */
    private float getPressure(Pointer pt, boolean initial){
        // The adjusted pressure is written back into pt.pressure before smoothing.
        if(pt.isStylus())   //For stylus events
        {
            pt.pressure = stylusCooker.getAdjustedPressure(pt.pressure);
        } else                      //For finger events
        {
            pt.pressure = fingerCooker.getAdjustedPressure(pt.pressure);
        }
        if(initial){
            pressure = pt.pressure;
        } else {
            // Exponential smoothing with factor 0.25: a previous value of 0.4 and a new sample of
            // 0.8 give 0.4 + 0.4 × 0.25 = 0.5.
            pressure += (pt.pressure - pressure) * .25f;
        }
        return pressure;
    }

    /**
     * Passes cancel to renderer.
     */
    private void cancel(){
        // Queued so that it runs on the GL thread after any down or move already waiting there.
        queueEvent(new Runnable() {
            public void run() {
                renderer.onCancel();

                Main.handler.sendEmptyMessage(10);
            }
        });
    }

    /**
     * Starts from the pointer's rotation plus a quarter turn and removes the camera rotation,
     * converted from degrees. It negates the result when the camera is flipped and finally
     * subtracts the screen rotation. Example: rotation 0, camera at 90°, not flipped, screen
     * rotation 0 gives PI/2 − PI/2 = 0.
     */
    private float getTiltOrientationFromPointer(Pointer pt){
        float tiltOrientation = (float) (pt.rotation + Math.PI / 2d);
        float camRotation = Camera.getRotation();
        if(Camera.isFlipped()){
            tiltOrientation = (float) (-tiltOrientation - Math.toRadians(camRotation));
        } else {
            tiltOrientation = (float) (tiltOrientation - Math.toRadians(camRotation));
        }
        tiltOrientation -= screenRotation*Math.PI/2f;
        return tiltOrientation;
    }

    private float getTiltAngleFromPointer(Pointer pt) {
        // Divides the tilt by 0.8 × PI/2 and clamps the result to 1, so 0.628 rad gives 0.5, and
        // any tilt at or beyond about 1.257 rad gives 1.
        float tiltAngle = (float) (Math.abs(pt.tilt / (Math.PI / 2d * 0.8f)));
        if(tiltAngle > 1) tiltAngle = 1;
        return tiltAngle;
    }

    /**
     * A plain invalidate also requests a GL frame, so callers of either method get the surface
     * redrawn.
     */
    @Override
    public void invalidate(){
        super.invalidate();
        requestRender();
    }

    @Override
    public void requestRender(){
        // The superclass request is only needed in when-dirty mode, because continuous mode draws
        // every frame anyway. The renderer's animation is started in both modes.
        if(renderMode == RENDERMODE_WHEN_DIRTY){
            super.requestRender();
        }
        renderer.startAnimation();
    }

    /**
     * Same as requestRender, but without starting the renderer's animation.
     */
    public void requestRenderFromSuper(){
        if(renderMode == RENDERMODE_WHEN_DIRTY){
            super.requestRender();
        }
    }

    @Override
    public void setRenderMode(int mode){
        // Reaches the superclass only when the mode actually changes, which keeps the cached
        // renderMode in step with it.
        if(this.renderMode != mode){
            this.renderMode = mode;
            super.setRenderMode(mode);
        }
    }

    /**
     * Static, so they are shared by all instances. They carry the camera state from a
     * long-press-move down to its up.
     */
    private static Matrix prevOldResetMatrix = new Matrix();
    private static Matrix prevNewResetMatrix = new Matrix();

    // Pulls the point towards the nearest path of the selected layer when close enough
    private void snapToPaths(float x, float y, Point point){
        // Snapping needs the flag on, and also either editing in the renderer or a nonzero shape
        // type.
        if(!snapToPaths || (!DesignGraphicsRenderer.isEditing() && ShapeManager.type == 0)) return;
        Layer layer = LayersManager.getSelected();

        List<APath> paths = new ArrayList<APath>();
        for(DesignObject obj:layer.objects){
            paths.add(obj.getConstructorPath());
        }

        Point pointerPoint = new Point(x, y);
        // The raw pointer is mapped back through the camera matrix and then the global matrix
        // before searching. The snapped result is mapped forward through the global matrix only,
        // so the pull is applied in the space of the point argument, which callers pass as the
        // camera-reversed canvas point.
        pointerPoint.transform(Camera.getReverseMatrix());
        pointerPoint.transform(Camera.getReverseGlobalMatrix());
        PathSnap.SnapResult result = PathSnap.findSnapPath(pointerPoint.x, pointerPoint.y, paths);
        // With no result the point is left unchanged.
        if(result != null) {
            float distance = result.distance;
            float dist = 1 - distance / 50;
            if(dist > 0){
                Point snapPoint = new Point(result.x, result.y);
                snapPoint.transform(Camera.getGlobalMatrix());
                point.x += (snapPoint.x - point.x) *  dist;
                point.y += (snapPoint.y - point.y) * dist;
            }
        }
    }

    private PressureCooker tiltCooker;

    /**
     * The renderer receives the same canvas view. Hover callbacks write to it, so it has to be set
     * before a guide exists.
     */
    public void setCanvasView(CanvasView canvasView) {
        this.canvasView = canvasView;
        renderer.setCanvasView(canvasView);
    }

    /**
     * Gesture callbacks call gridView.postInvalidate, so this has to be set before those gestures
     * arrive.
     */
    public void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

    /**
     * Last positions reported by the three-finger slides. The horizontal slide uses startX and the
     * vertical slide uses startY, each to measure its step from the previous event.
     */
    protected float startX;
    protected float startY;

}
