package com.dalvetec.idfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drabelio.sketch.Container;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.views.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command. Robolectric plays the Android host: the launcher ProjectManager
 * starts, a blank project is made through New, a stroke is drawn on the drawing screen, the
 * project is saved, and the way back leads to the project list again. Each screen opened is
 * written as a PNG under target/ and its path printed. MainTest uses the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<ProjectManager> projects = Robolectric.buildActivity(ProjectManager.class).setup();
		shot(projects.get(), "1-projects");
		ActivityController<Main> main = openBlank(projects);
		stroke(main.get(), 60, 100, 260, 200);
		shot(main.get(), "2-drawing");
		send(69);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		leave(projects, main);
		shot(projects.get(), "3-projects");
	}

	/**
	 * Runs what is posted to the UI thread, waiting for a layer redraw thread to finish first.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		while(LayersManager.redrawing) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a code to the drawing screen's handler, as the views do.
	 */
	static void send(int what) {
		Container.handler.sendEmptyMessage(what);
		idle();
	}

	/**
	 * New → BLANK in the project list, then the drawing screen it starts, up to its first frame
	 * (which loads the project) and the image size asked for a new project. The static layers are
	 * emptied first, as in a fresh process.
	 */
	static ActivityController<Main> openBlank(ActivityController<ProjectManager> projects) {
		LayersManager.layers.clear();
		projects.get().findViewById(R.id.new_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ActivityController<Main> main = start(projects);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return main;
	}

	/**
	 * Starts the activity the project list asked for and draws its first frame. There is no real
	 * surface here, so the host draws MainView's frames and says the surface exists.
	 */
	static ActivityController<Main> start(ActivityController<ProjectManager> projects) {
		Intent intent = shadowOf(projects.get()).getNextStartedActivityForResult().intent;
		projects.pause().stop();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
		idle();
		MainView view = view(main.get());
		view.hasSurface = true;
		frame(view, new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return main;
	}

	static MainView view(Main main) {
		return (MainView) main.findViewById(R.id.main_view);
	}

	static void frame(MainView view, Canvas canvas) {
		view.onDraw(canvas);
		idle();
	}

	/**
	 * A one-finger drag on MainView through the points x1, y1, x2, y2, ...
	 */
	static void stroke(Main main, int... xy) {
		MainView view = view(main);
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for(int p = 2; p < xy.length; p += 2) {
			for(int i = 1; i <= 10; i++) {
				t += 20;
				view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[p - 2] + (xy[p] - xy[p - 2]) * i / 10, xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 10, 0));
			}
		}
		view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		idle();
	}

	/**
	 * Back out of the drawing screen: its result goes to the project list, which comes to the
	 * front again.
	 */
	static void leave(ActivityController<ProjectManager> projects, ActivityController<Main> main) {
		main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.pause().stop().destroy();
		shadowOf(projects.get()).receiveResult(main.getIntent(), shadowOf(main.get()).getResultCode(), null);
		projects.restart().resume();
		idle();
	}

	/**
	 * Draws the activity's window, MainView's frame (a SurfaceView keeps it off the window) and
	 * the bars over MainView into target/start-NAME.png.
	 */
	static void shot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if(activity instanceof Main) {
			MainView view = view((Main) activity);
			frame(view, canvas);
			ViewGroup parent = (ViewGroup) view.getParent();
			for(int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if(child.getVisibility() == View.VISIBLE) {
					canvas.save();
					canvas.translate(child.getLeft(), child.getTop());
					child.draw(canvas);
					canvas.restore();
				}
			}
		}
		File file = new File("target", "start-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(file.getAbsolutePath());
	}
}
