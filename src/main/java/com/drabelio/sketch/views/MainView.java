/*
 * Hosts the drawing surface: a SurfaceView whose inner render thread calls onDraw whenever the
 * shared static flag drawCanvas or the touching flag is set. onTouchEvent sends each finger's
 * down, move and up to the desk, hand, layer splitter, transformer or perception handler picked by
 * the static mode. The arc menu and the color button see each touch first and swallow it when they
 * report a hit. Setup is lazy: the first onDraw builds the color button, desk and arc menu, draws
 * nothing and only then turns touch input on. resume must run before changeMode, because it
 * supplies the handler that changeMode posts to.
 */
package com.drabelio.sketch.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.ColorButton;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.Desk;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Pointer;
import com.drabelio.sketch.Pressure;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.LayerSplitter;
import com.drabelio.sketch.brushes.PerceptionTransformer;
import com.drabelio.sketch.brushes.Transformer;

import custom.utils.Debugger;
import custom.utils.Point;

import java.util.Timer;
import java.util.TimerTask;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	/*********************** variables *****************************/
	public static boolean drawCanvas = true;
	/**
	 * Read from PREF_HIDE_BUTTONS; when true the color button and arc menu are painted in every
	 * frame, when false only while draw is true.
	 */
	private static boolean lockButtons;
	/**
	 * Screen position of the last single-finger down, used as the origin of the TOUCH_SIZE
	 * movement test.
	 */
	int downX;
	int downY;
	private Resources res;
	private Handler mHandler;
	private Context mContext;
	private SurfaceHolder mHolder;
	private RenderThread _thread;
	public boolean hasSurface;
	/**
	 * True until the first onDraw has built the lazily created members; that frame paints nothing.
	 */
	public boolean needsMeasurement;
	private ColorButton colorBtn;
	private ArcMenu arcMenu;
	Desk desk;
	/**
	 * Set on each lift while doubleTapZoom is on and cleared 200 ms later by doubleTapTimer, so a
	 * lift inside that window zooms.
	 */
	private boolean doubleTap;
	private SharedPreferences prefs;
	private int h;
	private int w;
	public boolean loadImage;
	/**
	 * Cleared by a single-finger move and by a down in layer or erase mode, and set again on any
	 * lift; while false the buttons are hidden unless lockButtons is set.
	 */
	private boolean draw = true;
	/**
	 * Set on down and cleared on up; the render thread treats it as a reason to draw and also
	 * clears it on frames it skips.
	 */
	private boolean touching;
	/**
	 * Master switch for onTouchEvent; while false every event is reported as handled and does
	 * nothing.
	 */
	public static boolean doubleTapZoom, touch;

	/*********************** touch modes *****************************/
	public static final int MODE_ERASE = -1, MODE_DRAW = 0, MODE_HAND = 1,
			MODE_LAYERS = 2, MODE_IMAGE = 3, MODE_PERCEPTION = 4,
			MODE_TEXT = 5, MODE_SHAPE = 6, MODE_EDIT = 7;
	/**
	 * In layer mode, split sends touches to LayerSplitter, the transform field to Transformer, and
	 * neither to Hand; changeMode clears both on leaving layer mode.
	 */
	public static boolean split = false,
			// hide when drawing preference
			hide = true, longPress = true;
	/**
	 * Current touch mode, one of the MODE_ constants, written by changeMode and read here and by
	 * other classes.
	 */
	public static int mode = 0;
	/**
	 * Only two pointers are tracked: the one whose id matches finger1.id, while every other id
	 * shares finger2.
	 */
	private Pointer finger1 = new Pointer(0), finger2 = new Pointer(1);
	/**
	 * A move from downX, downY longer than this cancels the long-press and double-tap timers; a
	 * move of 6 by 8 pixels is exactly 10 and keeps them.
	 */
	public static final int TOUCH_SIZE = 10;// 10 pixel difference max
	/**
	 * A java.util.Timer cannot schedule again once cancelled, so each cancel below is followed by
	 * a new Timer.
	 */
	private Timer doubleTapTimer = new Timer();
	private Timer longTimer = new Timer();

	/*********************** constructor *****************************/
	/** Constructs a MainView based on inflation from XML */
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initGameView();
	}

	protected void initGameView() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		needsMeasurement = true;
		setFocusable(true);
		res = getResources();
		hasSurface = false;
		updateFromPreferences();
	}

	/********************* surface handling ************************/
	public void resume(Handler handler) {
		// Creates a render thread only when none exists; if the surface is not ready yet,
		// surfaceCreated starts it later.
		mHandler = handler;
		if (_thread == null) {
			_thread = new RenderThread(mHolder, mContext, mHandler);
			if (hasSurface) // only start once the surface exists
				_thread.start(); // start the surface's thread
		}
		updateFromPreferences();
	}

	/**
	 * A finished Thread cannot be started again, so the reference is dropped and the next resume
	 * builds a new one.
	 */
	public void pause() {
		if (_thread != null) {
			_thread.requestExitAndWait();
			_thread = null;
		}
	}

	/**
	 * Returns the bundle unchanged; no view state is stored.
	 */
	public Bundle saveState(Bundle map) {
		return map;
	}

	public synchronized void restoreState(Bundle savedState) {
		// don't really want to do anything yet
	}

	/************************ drawing *******************************/
	@Override
	public void onDraw(Canvas canvas) {
		w = this.getWidth();
		h = this.getHeight();

		// The camera's screen, canvas and image sizes are all set to the view size on every frame.
		Camera.screen_w = w;
		Camera.screen_h = h;
		Camera.canvas_w = w;
		Camera.canvas_h = h;
		Camera.image_w = w;
		Camera.image_h = h;
		// First frame only: builds the members that need a context and resources, posts message 6
		// and enables touch, with nothing painted this time.
		if (needsMeasurement) {
			colorBtn = new ColorButton(getContext(), res);
			Hand.init();
			GuideLines.init();
			desk = new Desk(getContext());
			drawCanvas = true;// first frame
			arcMenu = new ArcMenu(getContext());
			Container.handler.sendEmptyMessage(6);
			needsMeasurement = false;
			touch = true;
		} else {
			canvas.save();
			// Locks on the same holder that onTouchEvent locks, so painting and touch handling do
			// not interleave.
			synchronized (mHolder) {
				// paint background
				desk.draw(canvas);
				// draw page
				if (mode == MODE_PERCEPTION) {
					PerceptionTransformer.draw(canvas);
				}
				if (mode == MODE_IMAGE) {
					ImageManager.draw(canvas);
				}
				if (mode == MODE_TEXT) {
					TextManager.draw(canvas);
				}
				GuideLines.draw(canvas);
			}
			// restoreToCount(1) pops every save made on this canvas, so the buttons below are
			// drawn without any transform the page left behind.
			canvas.restoreToCount(1);
			// draw color gradient fill thing
			if (mode != MainView.MODE_HAND && mode != MainView.MODE_IMAGE
					&& mode != MainView.MODE_PERCEPTION
					&& BrushManager.brush != null) {
                // The test reduces to lockButtons || draw.
                if ((!lockButtons && draw) || lockButtons) {
                    if (colorBtn != null) {
                        colorBtn.draw(canvas);
                    }
                }
			}
            if ((!lockButtons && draw) || lockButtons) {
                arcMenu.draw(canvas);
            }
            // Drawn last so the hand overlay sits above the buttons.
            if (mode == MODE_HAND) {
                Hand.draw(canvas);
            }
		}
	}

	/************************* touch handling *****************************/

	public boolean onTouchEvent(MotionEvent event) {
		// Input is dropped before the first frame, after the surface is destroyed and between
		// showProgress and dismissProgress.
		if (touch) {
			synchronized (mHolder) {

				int pointerCount = event.getPointerCount();
				// Each loop pass updates one pointer and then handles the whole event's action
				// again, so per-pointer work has to check i or the pointer id.
				for (int i = 0; i < pointerCount; i++) {
					// only track the first two pointers
					int action = event.getAction();
					// Bits 8 to 15 of the action hold the index of the pointer that went down or
					// up; the low byte holds the action code.
					int actionIndex = (action & 0xff00) >>> 8;
					int aC = action & 0xff;
					int pointerId = event.getPointerId(i);
					Pointer pointer = (pointerId == finger1.id) ? finger1
							: finger2;
					pointer.active = true;
					pointer.update(event.getX(i), event.getY(i),
							event.getPressure(i));
					int x1 = (int) finger1.x;
					int y1 = (int) finger1.y;
					// Codes 0 to 4 (down, up, move, cancel, outside) go to the first switch;
					// pointer down and up (5, 6) reach the second switch only for the pointer that
					// changed, and for other pointers fall into the first switch, where no case
					// matches.
					if ((aC) <= 4 || i != actionIndex) {
						switch (aC) {
						case MotionEvent.ACTION_DOWN:
							// down
							touching = true;
							// onDown returns true when the arc menu takes the touch, and then
							// nothing else sees this down.
							if (!arcMenu.onDown(((int) pointer.x),
									((int) pointer.y))) {
								Debugger.print("down");
								longPress = true;
								downX = (int) pointer.x;
								downY = (int) pointer.y;

								Pressure.onDown(pointer);

								switch (mode) {
								case MainView.MODE_LAYERS:
									// colorBtn.onDown returns false when the touch misses the
									// button, so only misses reach the canvas handlers; a null
									// button blocks them as well.
									if (colorBtn != null
											&& !colorBtn.onDown((int) pointer.x,
													(int) pointer.y)) {
										draw = false;
										if (split) {
											LayerSplitter.onDown((int) pointer.x,
													(int) pointer.y);
										} else if (transform) {
											Transformer.onDown((int) pointer.x, (int)pointer.y);
										} else {
											Hand.onDown((int) pointer.x, (int) pointer.y);
										}
									}
									break;
								case MainView.MODE_HAND:
									Hand.onDown((int) pointer.x, (int) pointer.y);
									break;
								case MainView.MODE_ERASE:
									if (colorBtn != null
											&& !colorBtn.onDown((int) pointer.x,
													(int) pointer.y)) {
										draw = false;
										if (desk != null)
											desk.onDown((int) pointer.x,
													(int) pointer.y);
									}
									break;
								case MainView.MODE_PERCEPTION:
									PerceptionTransformer.onDown((int) pointer.x,
											(int) pointer.y);
									break;
								case MainView.MODE_DRAW:
								case MainView.MODE_EDIT:
								case MainView.MODE_SHAPE:
									if (colorBtn != null
											&& !colorBtn.onDown((int) pointer.x,
													(int) pointer.y)) {
										// With hide set, message 2 is posted before the stroke
										// starts.
										if (hide) {
											Container.handler
													.sendEmptyMessage(2);
										}
										if (desk != null)
											desk.onDown((int) pointer.x,
													(int) pointer.y);
									}

									break;
								case MainView.MODE_IMAGE:
									if (desk != null)
										desk.onDown((int) pointer.x,
												(int) pointer.y);
									break;
								case MainView.MODE_TEXT:
									if (colorBtn != null
											&& !colorBtn.onDown((int) pointer.x,
													(int) pointer.y)) {
										if (desk != null)
											desk.onDown((int) pointer.x,
													(int) pointer.y);
									}
									break;
								}

							}

							// ondown is only when 1 finger down
							break;
						case MotionEvent.ACTION_UP:
							// up
							draw = true;
							if (!arcMenu.onUp(((int) pointer.x),
									((int) pointer.y))) {

								Debugger.print("up");
								// A lift taken by the color button skips the zoom, timer and mode
								// dispatch, but still requests a redraw and rearms the double-tap
								// window below.
								if (colorBtn != null
										&& !colorBtn.onUp()) {
									// doubleTap is still true only when the previous lift came
									// less than 200 ms ago; the camera then zooms at this point.
									if (doubleTap && doubleTapZoom) {
										// double tap to zoom
										doubleTap = false;
										doubleTapTimer.cancel();
										doubleTapTimer.purge();
										doubleTapTimer = new Timer();
                                        Camera.doubleTap((int) pointer.x, (int) pointer.y);
									}
									// Any pending long-press task is dropped on lift.
									longTimer.cancel();
									longTimer.purge();
									longTimer = new Timer();
									Pressure.onUp();
									switch (mode) {
									case MainView.MODE_LAYERS:
										if (split) {
											LayerSplitter.onUp();
										} else if (transform) {
											Transformer.onUp();
										} else {
											Hand.onUp();
										}
										break;
									case MODE_HAND:
										Hand.onUp();
										break;
									case MODE_ERASE:
									case MODE_DRAW:
									case MODE_EDIT:
									case MODE_SHAPE:
										if (desk != null)
											desk.onUp();
										break;
									case MODE_PERCEPTION:
										PerceptionTransformer.onUp();
										break;
									case MODE_IMAGE:
									case MODE_TEXT:
										if (desk != null)
											desk.onUp();
										break;
									}
								}
								drawCanvas = true;

								touching = false;

								// This lift becomes the first tap of a possible double tap until
								// the timer clears the flag 200 ms later.
								if (doubleTapZoom) {
									doubleTap = true;
									doubleTapTimer.schedule(new TimerTask() {
										@Override
										public void run() {
											doubleTap = false;
										}
									}, 200);
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							// move
							Debugger.print("move");
							// Moves reach the canvas only when neither the arc menu nor the color
							// button takes them.
							if (!arcMenu.onMove(((int) pointer.x),
									((int) pointer.y))
									&& !(colorBtn != null &&
											colorBtn.onMove((int) pointer.x,
													(int) pointer.y))) {

								// The single-finger path runs only for pointer id 0, so a lone
								// finger with any other id is ignored.
								if (pointerCount == 1 && pointerId == 0) {
									// update single pressure
									// directional distance threshold for
									// long press
									if ((float) Math
											.sqrt(Math.pow((int) pointer.x
													- downX, 2)
													+ Math.pow((int) pointer.y
															- downY, 2)) > TOUCH_SIZE) {
										// is this enough movement for us to
										// ignore longpress
										// or double tapping?
										longTimer.cancel();
										longTimer.purge();
										longTimer = new Timer();

										doubleTap = false;
										doubleTapTimer.cancel();
										doubleTapTimer.purge();
										doubleTapTimer = new Timer();
									}
									draw = false;
									Pressure.onMove(pointer);
									switch (mode) {
									case MainView.MODE_LAYERS:
										if (split) {
											LayerSplitter.onMove((int) pointer.x,
													(int) pointer.y);
										} else if (transform) {
											// Transformer moves the selected layer, which is then
											// redrawn.
											Transformer.onMove(LayersManager.getSelected(), (int) pointer.x,
													(int) pointer.y);
                                            LayersManager.redraw();
										} else {
											Hand.onMove((int) pointer.x,
													(int) pointer.y);
										}
										break;
									case MODE_HAND:
										Hand.onMove((int) pointer.x,
												(int) pointer.y);
										break;
									case MODE_ERASE:
									case MODE_DRAW:
									case MODE_EDIT:
									case MODE_SHAPE:
										if (desk != null)
											desk.onMove((int) pointer.x,
													(int) pointer.y);
										break;
									case MODE_PERCEPTION:
										PerceptionTransformer.onMove(
												(int) pointer.x, (int) pointer.y);
										break;
									case MODE_IMAGE:
										if (desk != null)
											desk.onMove((int) pointer.x,
													(int) pointer.y);
										break;
									case MODE_TEXT:
										if (colorBtn != null
												&& !colorBtn.onMove((int) pointer.x,
														(int) pointer.y)
												&& desk != null) {
											desk.onMove((int) pointer.x,
													(int) pointer.y);
										}
										break;
									}
								} else if (pointerCount == 2 && i == 1) {
									// move
									Debugger.print("multi_move");
									x1 = (int) finger1.x;
									y1 = (int) finger1.y;
									int x2 = (int) finger2.x;
									int y2 = (int) finger2.y;
									Pressure.onMove(finger1);
									switch (mode) {
									case MainView.MODE_LAYERS:
										if (split) {
											LayerSplitter
													.onMultiMove(x1, y1, x2, y2);
										} else if (transform) {
											Transformer.onMultiMove(LayersManager.getSelected(), x1, y1, x2,
													y2);
                                            LayersManager.redraw();
										} else {
											Hand.onMultiMove(x1, y1, x2, y2);
											Container.handler
													.sendEmptyMessage(93);
										}
										break;
									case MODE_HAND:
										Hand.onMultiMove(x1, y1, x2, y2);
										Container.handler
												.sendEmptyMessage(93);
										break;
									case MODE_ERASE:
									case MODE_DRAW:
									case MODE_EDIT:
									case MODE_SHAPE:
										if (desk != null)
											desk.onMultiMove(x1, y1, x2, y2);
										Container.handler
												.sendEmptyMessage(93);
										break;
									case MODE_PERCEPTION:
										break;
									case MODE_IMAGE:
										if (desk != null)
											desk.onMultiMove(x1, y1, x2, y2);
										Container.handler
												.sendEmptyMessage(93);
										break;
									case MODE_TEXT:
										if (desk != null)
											desk.onMultiMove(x1, y1, x2, y2);
										Container.handler
												.sendEmptyMessage(93);
										break;
									}

								}
							}
							break;
						}
					} else {
						switch (aC) {
						// A second finger ends any pending double tap or long press.
						case MotionEvent.ACTION_POINTER_DOWN: {
							int x2 = (int) finger2.x;
							int y2 = (int) finger2.y;
							doubleTap = false;
							doubleTapTimer.cancel();
							doubleTapTimer.purge();
							doubleTapTimer = new Timer();
							longTimer.cancel();
							longTimer.purge();
							longTimer = new Timer();
							// multi down
							Debugger.print("multi_down");
							arcMenu.onMultiDown();
							// x1, y1 were read after this pass updated its pointer; both points
							// are mapped through the camera's reverse initial matrix before they
							// reach the multi-down handlers.
							Point xy = new Point(x1, y1);
							xy.transform(Camera.getReverseInitialMatrix());
							x1 = (int) xy.x;
							y1 = (int) xy.y;
							xy = new Point(x2, y2);
							xy.transform(Camera.getReverseInitialMatrix());
							x2 = (int) xy.x;
							y2 = (int) xy.y;

							switch (mode) {
							case MainView.MODE_LAYERS:
								if (split) {
									LayerSplitter.onMultiDown(x1, y1, x2, y2);
								} else if (transform) {
									Transformer.onMultiDown(x1, y1, x2, y2);
								} else {
									Hand.onMultiDown(x1, y1, x2, y2);
								}
								break;
							case MODE_HAND:
								Hand.onMultiDown(x1, y1, x2, y2);
								break;
							case MODE_ERASE:
							case MODE_DRAW:
							case MODE_SHAPE:
							case MODE_EDIT:
								if (desk != null)
									desk.onMultiDown(x1, y1, x2, y2);
								break;
							// Perception mode ignores a second finger.
							case MODE_PERCEPTION:
								break;
							case MODE_IMAGE:
							case MODE_TEXT:
								if (desk != null)
									desk.onMultiDown(x1, y1, x2, y2);
								break;
							}
							break;
						}
						// Message 94 follows multi-up except in split or transform layer mode;
						// perception mode gets no multi-up call.
						case MotionEvent.ACTION_POINTER_UP:
							// multi up
							Debugger.print("multi_up");
							draw = true;
							switch (mode) {
							case MainView.MODE_LAYERS:
								if (split) {
									LayerSplitter.onUp();
								} else if (transform) {
									Transformer.onMultiUp();
								} else {
									Hand.onMultiUp();
									Container.handler.sendEmptyMessage(94);
								}
								break;
							case MODE_HAND:
								Hand.onMultiUp();
								Container.handler.sendEmptyMessage(94);
								break;
							case MODE_ERASE:
							case MODE_DRAW:
							case MODE_SHAPE:
							case MODE_EDIT:
							case MODE_IMAGE:
							case MODE_TEXT:
								if (desk != null)
									desk.onMultiUp();
								Container.handler.sendEmptyMessage(94);
								break;
							}
							drawCanvas = true;
							break;
						}
					}

				}
				// Every handled event asks for a frame.
				drawCanvas = true;
			}
			// Fingers are marked inactive after each event, while their last positions are kept.
			finger1.active = false;
			finger2.active = false;
		}
		return true;
	}

	/**************************** loading and preparing images etc ***********************/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (_thread != null) {
			_thread.onWindowResize(width, height);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// resume may have built the thread before the surface existed; it is started here in that
		// case.
		hasSurface = true;
		if (_thread != null) {
			_thread.start();
		}
		// A load requested before the surface existed runs now.
		if (loadImage) {
			loadBitmap();
			loadImage = false;
		} 
		// Touch is enabled only if the first frame has already built the arc menu; otherwise
		// onDraw enables it.
		touch = arcMenu != null;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		hasSurface = false;
		// pause blocks until the render loop has ended, so no canvas is locked after this returns.
		pause();
		touch = false;
	}

	/**
	 * changeMode to image mode posts message 7, and message 4 follows it.
	 */
	public void loadBitmap() {
		changeMode(MODE_IMAGE);
		Container.handler.sendEmptyMessage(4);
	}

	/*********************************** loading prefs ********************************/

	public void updateFromPreferences() {
		Context context = getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to true when it has never been set.
		lockButtons = prefs.getBoolean("PREF_HIDE_BUTTONS", true);
	}

	/************************** destructive functions *******************************/
	/**
	 * releases the color button and the desk
	 */
	public void destroyAll() {
		if (colorBtn != null)
			colorBtn.destroy();
		colorBtn = null;
		desk = null;
	}

	public void prepareAll() {
	}

	/**
	 * Scales w2 by the ratio h / w with integer division: w 100, w2 50, h 300 gives 150; a w of
	 * zero throws ArithmeticException.
	 */
	private int getAdjustedValue(int w, int w2, int h) {
		// and old value, the modified old value, the new image value
		return ((w2 * h) / w);
	}

	/**
	 * Returns a value in [fBottom, fTop) from Math.random.
	 */
	private double rand(float fBottom, float fTop) {
		return fBottom + Math.random() * (fTop - fBottom);
	}

	/**
	 * Loop that paints through the outer view's onDraw, rate-limited to about one frame per 80 ms
	 * until sumTime passes 100000, after that painting only when a redraw is requested.
	 */
	class RenderThread extends Thread {
		// state of the game thread
		private long prevTime = -1;
		private SurfaceHolder mSurfaceHolder;
		private Handler mHandler;
		private Context mContext;
		/**
		 * Volatile so an exit request made on another thread is seen by the loop.
		 */
		private volatile boolean done, postMessage;
		/**
		 * Total milliseconds of the frames that passed the 80 ms gate; it ends the warm-up once it
		 * reaches 100000.
		 */
		private int sumTime;

		public RenderThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			mContext = context;
			done = false;
		}

		@SuppressLint("WrongCall")
		@Override
		public void run() {
			Canvas canvas;
			// Trace: the first pass sets prevTime and skips (dt 0); passes keep skipping until dt
			// reaches 80, say at 80 ms, when sumTime becomes 80 and the drawCanvas set at the end
			// of the last pass paints a frame.
			while (!done) {
				long time = System.currentTimeMillis();
				if (prevTime == -1) {
					prevTime = time;
				}
				int dt = (int) (time - prevTime);
				// A skipped frame clears both draw reasons, so requests made within 80 ms of the
				// last frame wait for the next forced frame of the warm-up.
				if (sumTime < 100000 && dt < 80) {
					// skip this frame, it is too soon
					drawCanvas = false;
					touching = false;
				} else {
					prevTime = time;
					sumTime += dt;
				}
				if (drawCanvas || touching) {
					drawCanvas = false;
					// While the layers manager is redrawing, no frame is painted, although
					// drawCanvas is already cleared.
					if (!LayersManager.redrawing) {
						canvas = mHolder.lockCanvas();
						onDraw(canvas);
						mHolder.unlockCanvasAndPost(canvas);
					}
					prevTime = time;
				}
				// During warm-up every pass asks for a frame; afterwards only touches, redraw and
				// the other setters of drawCanvas do.
				if (sumTime < 100000) {
					drawCanvas = true;
				}
			}
		}

		/**
		 * stops the render loop and waits for the thread to finish.
		 */

		public void requestExitAndWait() {
			// don't call this from RenderThread thread or deadlock
			// will occur
			done = true;
			try {
				// An interrupt during the wait is ignored, so this can return before the loop has
				// ended.
				join();
			} catch (InterruptedException ex) {
			}
		}

		/**
		 * Size changes are not acted on; onDraw reads the view size on each frame.
		 */
		public void onWindowResize(int mCanvasWidth, int mCanvasHeight) {

		}
	}

	public void setColor(int color, int alpha) {
		colorBtn.update(color, alpha);
	}
	
	private int prevColor, prevAlpha;
	/**
	 * Trace: drawing red at alpha 200, erase saves red and 200 and shows red at alpha 0; going
	 * back to draw restores red and 200. Going from draw to layers saves the color and shows
	 * LayersManager.background at 255, and erase entered from layers keeps the color saved
	 * earlier.
	 */
	public void changeMode(int mode) {
		// we are changing modes, sometimes need to change alpha and colour too
		Message msg = mHandler.obtainMessage(7);
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		int prevMode = MainView.mode;
		MainView.mode = mode;
		if ((prevMode == MainView.MODE_ERASE||prevMode==MainView.MODE_LAYERS) && (mode == MainView.MODE_DRAW||mode == MainView.MODE_SHAPE||mode==MainView.MODE_EDIT)) {
			colorBtn.update(prevColor, prevAlpha);
		}

		if (mode == MainView.MODE_ERASE) {
			if (prevMode != MainView.MODE_LAYERS) {
				prevColor = ColorButton.paint.getColor();
				prevAlpha = ColorButton.alpha;
			}
			colorBtn.update(prevColor, 0);
		} else if (mode == MainView.MODE_LAYERS && (prevMode == MODE_DRAW ||prevMode == MainView.MODE_SHAPE||prevMode==MainView.MODE_EDIT)) {
			//save previous selected color
			prevColor = ColorButton.paint.getColor();
			prevAlpha = ColorButton.alpha;
			colorBtn.update(LayersManager.background, 255);
		}
		if (colorBtn != null)
			colorBtn.changeMode(mode);
		else
			colorBtn = new ColorButton(getContext(), res);
		drawCanvas = true;
		// Leaving layer mode clears both layer sub-states, and leaving hand mode sets Hand.mode to
		// 0.
		if (mode != MODE_LAYERS) {
			split = false;
			transform = false;
			}
		if (mode != MODE_HAND) {
			Hand.mode = 0;
		}
	}

    public boolean transform;

	/**
	 * Saves the color unless the button is showing an erase or layer color, then blocks touch
	 * input while progress is shown.
	 */
	public void showProgress() {
		if(mode!=MainView.MODE_ERASE && mode!=MainView.MODE_LAYERS) {
			prevColor = ColorButton.paint.getColor();
			prevAlpha = ColorButton.alpha;
		}
		touch = false;
	}

	public void dismissProgress() {
		// In erase mode the saved color is shown again at alpha 0.
		if(mode==MainView.MODE_ERASE) colorBtn.update(prevColor, 0);
		touch = true;
	}

	/**
	 * Resets the desk and leaves split mode.
	 */
	public void reset() {
		Desk.reset();
		split = false;
	}

	public void update(int color, int alpha) {	
		colorBtn.update(color,alpha);
	}

    /**
     * Requests a frame now and another after one second; the timer cancels itself so its thread
     * ends.
     */
    public static void redraw() {
        drawCanvas = true;
        // to redraw eyedropper
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                drawCanvas = true;
                t.cancel();
            }
        }, 1000);
    }

    /**
     * Puts the eyedropper at the screen center and schedules the two redraws.
     */
    public void forceEyedropper() {
        colorBtn.forceEyedropper = true;
        colorBtn.prevX = Camera.screen_w / 2;
        colorBtn.prevY = Camera.screen_h / 2;
        redraw();
    }
}
