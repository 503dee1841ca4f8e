/*
 * Holds a drawing's layer stack and its shared off-screen bitmaps in static state, and composites,
 * exports, saves and loads them. Layers in `layers` are painted bottom to top into `image` through
 * `mCanvas`. When the selection is below the top, the layers above it are rendered once into
 * `fader`, and draw(Canvas) paints `image` and then `fader` through the camera matrix. Export
 * methods swap `image`, `temp` and `fader` for bitmaps of another size, render in one piece or in
 * tiles stitched by PngUtils, then rebuild them at Camera.image_w by image_h. Projects use either
 * a text ".proj" format or a versioned big-endian ".design" format.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.dalvetec.idfree.Main;
import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.Clip;
import com.drabelio.sketch.brushes.Cut;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.Image;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.PngUtils;
import custom.utils.Point;
import custom.utils.SVG;
import custom.utils.UsefulMethods;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Every member is static, so one drawing exists per process and every caller shares the same
 * layers, bitmaps and selection.
 */
public class LayersManager {

	public static final int TILE_TAG = 1;
	public static final int SKETCH_TAG = 2;
	public static final int PREVIEW_TAG = 3;
	public static final int LAYER_ATTRIBUTES_SIZE = 10;
	public static final int HEADER_SIZE = 24;
	/**
	 * Written as the first four bytes of .design, .stamp2 and .shape files. loadProject reads a
	 * field group only when the stored version is high enough: thumbnail and preview from 5,
	 * bounds flag and image size from 4, swatch from 3, and grid settings from 2.
	 */
	private static final int CURRENT_VERSION = 5;
	/**
	 * Set by init and passed to load(Context, String) from load().
	 */
	private static Context context;
	/**
	 * ARGB colour painted under all layers. The text loader forces its alpha to 255 through
	 * Color.rgb, while the .design loader keeps the stored int as it is.
	 */
	public static int background;
	/**
	 * Composite of the layers up to and including the selection, in camera-image pixels. Export
	 * methods temporarily replace it with a bitmap of the output or tile size.
	 */
	public static Bitmap image = null;
	/**
	 * After redraw, holds the layers above the selected one, so editing the selection does not
	 * repaint them. draw(Canvas), draw(boolean) and the project thumbnail paint it over image only
	 * while selected is below the top index.
	 */
	public static Bitmap fader = null;
	/**
	 * Scratch bitmap. draw(boolean) and the exports flatten image onto a background through it.
	 * After a redraw that has layers above the selection, it is replaced by a blank screen-sized
	 * bitmap, which draw(Canvas) paints in screen space when hasBackImage is set.
	 */
	public static Bitmap temp = null;
	public static Bitmap tempSmall = null;
	/**
	 * Each canvas wraps the bitmap with the same initial letter and must be recreated whenever
	 * that bitmap is replaced; otherwise drawing goes to the old bitmap.
	 */
	public static Canvas mCanvas, fCanvas, tCanvas;
	/**
	 * Index 0 is painted first, so a higher index lies on top. Several methods lock on this
	 * object. The SVG load path replaces it with another list, and a lock held on the old list
	 * does not guard the new one.
	 */
	public static List<Layer> layers = new LinkedList<Layer>();
	/**
	 * Values for loadType, which picks the branch that load() takes.
	 */
	public static final int DESIGN = 0, PROJ = 1, IMAGE = 2, BLANK = 3, LAST = 4, IMPORT_PAINT = 5, SVG = 6;
	public static int loadType = LAST;
	/**
	 * Target length in pixels of the image's long side in getImageWidth and getImageHeight.
	 */
	public static int size = 600;
	/**
	 * Id for the next Layer built by the loaders and by duplicateSelected. It grows by one per
	 * layer, and undoing a duplicate takes one back.
	 */
	public static int id;
	/**
	 * Size of the output picture, used together with bounds by the export and preview methods. A
	 * .design file of version 4 or later stores these values; for older files loadProject sets
	 * twice the camera image size.
	 */
	public static int imageW, imageH;
	/**
	 * Export area. When it is set, draw(Canvas) clips to it and the size-based exports translate
	 * by its left and top. loadProject builds it centred on the screen, and init clears it.
	 */
	public static Rect bounds;
	/**
	 * Index into layers of the layer being edited. getSelected pulls it back into range, but some
	 * methods index with it directly.
	 */
	public static int selected = 0;
	/**
	 * Private file name under which the redraw methods cache the PNG of the layers above the
	 * selection before decoding it into fader.
	 */
	private static final String TOP_LAYER = "top_layer";
	public static int orientation;

	/**
	 * Parsed SVG whose layers load() takes over for the SVG load type; load() then clears it.
	 */
	public static SVG svg;
	/**
	 * When true, draw(Canvas) paints temp in screen coordinates before the camera matrix is
	 * applied, and redraw and redrawAndShowDialog call drawBackgroundImage.
	 */
	public static boolean hasBackImage = false;
	public static boolean filterImages = false;
	/**
	 * Paint whose bitmap filtering follows filterImages; init copies the flag into it.
	 */
	public static Paint filter = new Paint();

	public static boolean grid = false;
	/**
	 * Grid cell size in drawing units. drawGrid converts it to screen pixels through the camera
	 * matrix.
	 */
	public static int cellWidth = 100;
	public static int cellHeight = 100;

	/**
	 * Re-entry guard for redraw and redrawAndShowDialog: while it is true, both return without
	 * doing any work. init resets it.
	 */
	public static boolean redrawing = false;

	/**
	 * Call this before any drawing, because the canvases are null until this method or an export
	 * creates them. The bitmaps are created only while image is still null, so a later call with a
	 * different Camera image size keeps the old ones. A layer is added only when the list is
	 * empty.
	 */
	public static void init(Context context, int color) {
		LayersManager.context = context;
		background = color;

		if (image == null) {
			image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			fader = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			temp = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);

			mCanvas = new Canvas(image);
			fCanvas = new Canvas(fader);
			tCanvas = new Canvas(temp);
		}

		if (layers.isEmpty()) {
			layers.add(new Layer(0));
			id = 1;
		}

		filter.setFilterBitmap(LayersManager.filterImages);

		redrawing = false;
		bounds = null;
	}

	/**
	 * Never returns null. An empty list gets a fresh layer with id 0, and id restarts at 1.
	 * selected is clamped into range and stored back: with three layers, selected 5 becomes 2 and
	 * selected -1 becomes 0.
	 */
	public static Layer getSelected() {
		if (layers.isEmpty()) {
			id = 0;
			layers.add(new Layer(0));
			id++;
			selected = 0;
		}
		if (selected < 0) {
			selected = 0;
		}
		if (selected > layers.size() - 1) {
			selected = layers.size() - 1;
		}
		return layers.get(selected);
	}

	/**
	 * Paints the composite to the screen. Up to three saves stay open depending on bounds and
	 * hasBackImage, so the final restoreToCount(1) unwinds all of them instead of matching each
	 * save with a restore.
	 */
	public static void draw(Canvas canvas) {
		// The screen is filled light grey, then clipped to the bounds rectangle. Its corners are
		// mapped to screen space through Camera.globalMatrix before clipping.
		if (bounds != null) {
			canvas.drawColor(0xFFCCCCCC);
			canvas.save();
			Point tl = new Point(bounds.left, bounds.top);
			Point br = new Point(bounds.right, bounds.bottom);
			tl.transform(Camera.globalMatrix);
			br.transform(Camera.globalMatrix);
			canvas.clipRect(tl.x, tl.y, br.x, br.y);
		}
		canvas.drawColor(background);

		// The back image lies in temp at screen scale. So the bounds clip is dropped first, and
		// temp is drawn before the camera matrix is applied.
		if (hasBackImage) {
			if (bounds != null) {
				canvas.restore();
			}
			canvas.drawBitmap(temp, 0, 0, null);
			canvas.save();
			Camera.applyMatrix(canvas);
		}

		canvas.save();
		Camera.applyInitialMatrix(canvas);
		if (image != null) {
			canvas.drawBitmap(image, 0, 0, null);
		}

		FatFinger.draw(canvas);

		// fader holds the layers above the selection only after a redraw took the upper-layer
		// branch, so it is painted only in that case.
		if (selected < layers.size() - 1) {
			Debugger.print("has top");
			canvas.drawBitmap(fader, 0, 0, null);
		}

		if (bounds != null) {
			canvas.restore();
		}

		FatFinger.drawCursor(canvas);

		canvas.restoreToCount(1);
	}

	/**
	 * Synchronous re-composite on the caller's thread. redrawAndShowDialog does the same work on a
	 * new thread.
	 */
	public synchronized static void redraw() {
		if (!redrawing) {
			redrawing = true;

			synchronized (layers) {
				// The selection is below the top, so the upper layers are rendered once, cached
				// and copied into fader; later edits then repaint only layers 0 through selected.
				// With four layers and selected 1, layers 2 and 3 go to fader, and layers 0 and 1
				// go to image.
				if (selected < layers.size() - 1) {
					if (image != null) {
						image.eraseColor(Color.argb(0, 0, 0, 0));
					}
					for (int i = selected + 1; i < layers.size(); i++) {
						layers.get(i).draw(mCanvas);
					}
					Bitmap myImage = image;
					Bitmap.CompressFormat compressor = CompressFormat.PNG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(compressor, 100, bytes);
					byte[] byteArray = bytes.toByteArray();
					// The upper layers are saved as a lossless PNG under TOP_LAYER and decoded
					// back further down. In between, image is reused for layers 0 to selected.
					FileManager.privateSave(TOP_LAYER, byteArray);

					if (image != null) {
						image.eraseColor(Color.argb(0, 0, 0, 0));
					}
					// The grid goes in first so the layers paint over it.
					drawGrid();
					for (int i = 0; i < selected + 1; i++) {
						layers.get(i).draw(mCanvas);
					}
					// temp briefly holds the decoded upper layers, which are copied into a cleared
					// fader. temp is then replaced with a blank screen-sized bitmap, and tCanvas
					// is rebuilt to match.
					temp = decodePrivateFile(TOP_LAYER);
					fader.eraseColor(Color.argb(0, 0, 0, 0));
					fCanvas.drawBitmap(temp, 0, 0, null);
					temp = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Config.ARGB_8888);
					tCanvas = new Canvas(temp);

				} else {
					// The selection is on top, so every layer goes into image and fader is left as
					// it was; draw(Canvas) does not paint fader in this case.
					if (image != null) {
						image.eraseColor(Color.argb(0, 0, 0, 0));
					}
					drawGrid();
					for (Layer layer : layers) {
						layer.draw(mCanvas);
					}
				}
			}

			if (hasBackImage) {
				drawBackgroundImage();
			}
			MainView.redraw();
			redrawing = false;
		}
	}

	/**
	 * Returns at once and rebuilds the composite on a new thread, so image is not yet updated when
	 * the call returns. MainView.touch stays false until the thread ends, and redrawing keeps
	 * other redraw calls from overlapping it.
	 */
	public synchronized static void redrawAndShowDialog() {
		if (!redrawing) {
			redrawing = true;
			MainView.touch = false;

			Runnable runner = new Runnable() {
				// The synchronized modifier here locks the Runnable itself, not the class. The
				// layers lock and the redrawing flag are what keep this work apart from other
				// redraws.
				public synchronized void run() {
					// show the progress dialog
					Container.handler.sendEmptyMessage(8);
					if (image != null) {
						image.eraseColor(Color.argb(0, 0, 0, 0));
					}

					Debugger.print("selected = " + selected);
					Debugger.print("size = " + layers.size());

					synchronized (layers) {

					// Same split as in redraw: layers above the selection pass through the
					// TOP_LAYER PNG into fader, and the rest go into image.
					if (selected < layers.size() - 1) {
						Debugger.print("has top");
						if (image != null) {
							image.eraseColor(Color.argb(0, 0, 0, 0));
						}
						for (int i = selected + 1; i < layers.size(); i++) {
							layers.get(i).draw(mCanvas);
						}
						Bitmap myImage = image;
						Bitmap.CompressFormat compressor = CompressFormat.PNG;
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						myImage.compress(compressor, 100, bytes);
						byte[] byteArray = bytes.toByteArray();
						FileManager.privateSave(TOP_LAYER, byteArray);

						if (image != null) {
							image.eraseColor(Color.argb(0, 0, 0, 0));
						}
						drawGrid();
						for (int i = 0; i < selected + 1; i++) {
							layers.get(i).draw(mCanvas);
						}
						temp = decodePrivateFile(TOP_LAYER);
						fader.eraseColor(Color.argb(0, 0, 0, 0));
						fCanvas.drawBitmap(temp, 0, 0, null);
						temp = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Config.ARGB_8888);
						tCanvas = new Canvas(temp);

					} else {
						if (image != null) {
							image.eraseColor(Color.argb(0, 0, 0, 0));
						}
						drawGrid();
						for (Layer layer : layers) {
							layer.draw(mCanvas);
						}
					}
					}

					if (hasBackImage) {
						drawBackgroundImage();
					}
					// hide the progress dialog
					Container.handler.sendEmptyMessage(9);
					MainView.redraw();
					MainView.touch = true;

					// The flag is cleared only after MainView.redraw, so a redraw requested while
					// this thread runs is dropped rather than queued.
					redrawing = false;
					Container.handler.sendEmptyMessage(20);
				}
			};

			Thread thread = new Thread(runner);
			thread.start();
		}
	}

	/**
	 * Paints every layer into image, including those above the selection, and draws only the
	 * selected one through drawOffset. fader is not touched, and image must already exist.
	 */
	public synchronized static void redrawOffset(int offset) {
		image.eraseColor(Color.argb(0, 0, 0, 0));
		synchronized (layers) {
			for (int i = 0; i < layers.size(); i++) {
				Layer layer = layers.get(i);
				if (i < selected) {
					layer.draw(mCanvas);
				} else if (i == selected) {
					layer.drawOffset(mCanvas, offset);
				} else {
					layer.draw(mCanvas);
				}
			}
		}

		MainView.redraw();
	}

	/**
	 * Leaves only the selected layer in image until the next full redraw. getSelected may first
	 * add a layer or clamp the index.
	 */
	public static void redrawSelected() {
		image.eraseColor(Color.argb(0, 0, 0, 0));
		Layer layer = getSelected();
		layer.draw(mCanvas);
		MainView.redraw();
	}

	/**
	 * Maps the origin and one cell corner through the camera matrix to get the on-screen cell size
	 * and phase. It then draws vertical and horizontal lines into image across the whole screen.
	 * Cells under 5 pixels, or a mirrored matrix that gives negative sizes, draw nothing.
	 */
	public static void drawGrid() {
		Point p0 = new Point(0, 0);
		Point p1 = new Point(cellWidth, cellHeight);
		p0.transform(Camera.globalMatrix);
		p1.transform(Camera.globalMatrix);
		int cw = (int) (p1.x - p0.x);
		int ch = (int) (p1.y - p0.y);
		if (cw < 5 || ch < 5) {
			return;
		}

		// Example: cellWidth 100 at zoom 0.5 gives cw 50. With screen_w 1080 that is 21 columns,
		// and the loop draws 22 lines so the last partial cell is covered.
		int xTimes = Camera.screen_w / cw;
		int yTimes = Camera.screen_h / ch;
		// The remainder keeps the sign of p0, so -30 % 50 is -30; it is shifted to 20 so the first
		// line falls inside the screen.
		int startX = (int) (p0.x % cw);
		int startY = (int) (p0.y % ch);
		if (startX < 0) {
			startX += cw;
		}
		if (startY < 0) {
			startY += ch;
		}
		// The grid flag is checked only here, so the size and phase are still worked out when the
		// grid is off.
		if (grid && xTimes < Camera.screen_w && yTimes < Camera.screen_h) {
			for (int i = 0; i <= xTimes; i++) {
				mCanvas.drawLine(startX + cw * i, 0, startX + cw * i, Camera.screen_h, GuideLines.paint);
			}
			for (int i = 0; i <= yTimes; i++) {
				mCanvas.drawLine(0, startY + ch * i, Camera.screen_w, startY + ch * i, GuideLines.paint);
			}
		}

	}

	/**
	 * Flattens all layers onto the solid background colour when the argument is true, otherwise
	 * onto full transparency, and leaves the result in image. Layers go into image, image is drawn
	 * onto the filled temp, and temp is copied back into a cleared image; temp ends up cleared.
	 * Pixels of image outside temp's size are lost in that round trip.
	 */
	public static void draw(boolean background) {
		if (image != null) {
			image.eraseColor(Color.argb(0, 0, 0, 0));
		}
		for (Layer layer : layers) {
			layer.draw(mCanvas);
		}

		// When the selection is below the top, fader is added over the layers just drawn.
		if (selected < layers.size() - 1) {
			mCanvas.drawBitmap(fader, 0, 0, null);
		}

		temp.eraseColor(background ? LayersManager.background : Color.argb(0, 255, 255, 255));
		tCanvas.drawBitmap(image, 0, 0, null);
		image.eraseColor(Color.argb(0, 0, 0, 0));
		mCanvas.drawBitmap(temp, 0, 0, null);
		temp.eraseColor(Color.argb(0, 0, 0, 0));
	}

	/**
	 * Counts only the selected layer's entries, as reported by Layer.size.
	 */
	public static synchronized int getNumberOfPaths() {
		int paths = 0;
		Layer layer = getSelected();
		paths += layer.size();
		return paths;
	}

	public static synchronized int getNumberOfAllPaths() {
		int paths = 0;
		synchronized (layers) {
			for (Layer l : layers) {
				paths += l.size();
			}
		}
		return paths;
	}

	/**
	 * Writes the text project: the background as a decimal int, then, for each non-empty layer, an
	 * 'L' followed by the layer's own text. Empty layers are dropped, so a reload may have fewer
	 * layers and different indexes. load(Context, String) splits on every 'L' outside double
	 * quotes, so any 'L' in a layer's text must sit inside quotes.
	 */
	public synchronized static void save(Context context, String name) throws IOException {
		Debugger.print("saving");

		List<Layer> lyrs = new LinkedList<Layer>();
		for (Layer layer : layers) {
			if (!layer.isEmpty()) {
				lyrs.add(layer);
			}
		}

		// .proj is appended unless the name already ends with it, which matches the name the
		// loader looks for.
		FileOutputStream fo = FileManager.getFileOutputStream("Projects", name + (name.endsWith(".proj") ? "" : ".proj"));
		java.io.FileWriter writer = new java.io.FileWriter(fo.getFD());
		BufferedWriter buf = new BufferedWriter(writer);
		try {
			buf.write(Integer.toString(background));
			for (Layer layer : lyrs) {
				if (!layer.isEmpty()) {
					buf.write("L");
					layer.save(buf);
				}
			}
			buf.flush();
			writer.flush();
			fo.flush();
		} finally {
			// The writers are closed before the stream. The nested finally still closes fo if
			// closing them throws.
			try {
				buf.close();
				writer.close();
			} finally {
				fo.close();
			}
		}

		Debugger.print("save finished");
	}

	/**
	 * In landscape the width is size. In portrait, or on a square screen, the width is derived by
	 * UsefulMethods.getAdjustedValue from the screen's long side, size and the short side.
	 */
	public static int getImageWidth() {
		int max = size;
		Debugger.print("!!!!!!!!!!-----SIZE = " + size);
		int w;
		if (Camera.screen_w > Camera.screen_h) {
			w = max;
		} else {
			int mx = Math.max(Camera.screen_w, Camera.screen_h);
			int min = Math.min(Camera.screen_w, Camera.screen_h);
			w = UsefulMethods.getAdjustedValue(mx, max, min);
		}
		Debugger.print("width = " + w);
		return w;
	}

	/**
	 * Mirror of getImageWidth: in landscape the height is derived; otherwise, including on a
	 * square screen, it is size.
	 */
	public static int getImageHeight() {
		int max = size;
		int h;
		if (Camera.screen_w > Camera.screen_h) {
			int mx = Math.max(Camera.screen_w, Camera.screen_h);
			int min = Math.min(Camera.screen_w, Camera.screen_h);
			h = UsefulMethods.getAdjustedValue(mx, max, min);
		} else {
			h = max;
		}
		Debugger.print("height = " + h);
		return h;
	}

	/**
	 * Reads a text project written by save. On success, layers, selection, ids, clip numbering and
	 * undo history are reset. A null name, a missing file or any exception instead sets a white
	 * background and appends one blank layer to whatever layers holds.
	 */
	public static void load(Context context, String name) throws Exception {
		Debugger.print("loading");
		if (name == null) {
			background = Color.WHITE;
			layers.add(new Layer(0));
			id = 1;
			return;
		}
		Debugger.print("name = " + name);
		FileInputStream fileIn = null;
		try {
			fileIn = FileManager.getFile("Projects", name.endsWith(".proj") ? name : name + ".proj");
			if (fileIn != null) {
				BufferedInputStream buf = new BufferedInputStream(fileIn);
				java.nio.channels.FileChannel channel = fileIn.getChannel();
				long size = channel.size();

				// The buffer is sized from the channel, and bytes are copied one at a time. A
				// zero-length file makes the first put overflow; the exception lands in the catch,
				// which takes the white fallback.
				ByteBuffer buffer = ByteBuffer.wrap(new byte[(int) size]);

				int i = buf.read();
				buffer.put((byte) i);
				while (i != -1) {
					i = buf.read();
					if (i != -1) {
						buffer.put((byte) i);
					}
				}
				// Decoded with the platform default charset.
				String s = new String(buffer.array());

				Debugger.print("s = " + s);

				char[] charArray = s.toCharArray();

				// split into the background line and one entry per layer at each unquoted 'L'
				List<String> lines = new LinkedList<String>();
				// Example: -1L"aL"xLy splits into -1, "aL"x and y, and the quoted L stays. Each
				// separating 'L' is dropped, because a piece ends one character before it and the
				// next piece starts just after it.
				int index1 = 0;
				int index2 = 0;
				boolean inString = false;
				for (char c : charArray) {
					index2++;
					if (c == '\"') {
						if (inString) {
							inString = false;
						} else {
							inString = true;
						}

					} else if (c == 'L') {
						if (!inString) {
							String sub = s.substring(index1, index2 - 1);
							lines.add(sub);
							index1 = index2;
						}
					}
				}
				// The text after the last unquoted L becomes the final entry, so a file with no
				// layers still yields the background line.
				String sub = s.substring(index1, index2);
				lines.add(sub);

				if (!lines.isEmpty()) {
					layers.clear();
					id = 0;
					selected = 0;
					// Loading starts a fresh drawing, so clip numbering restarts at 1 and the undo
					// history is destroyed.
					ClipManager.clipNum = 1;
					ActionManager.destroy();
					String line = lines.remove(0);
					int color = Integer.parseInt(line);
					// Only the RGB channels are kept. A saved -16777216 (0xFF000000) loads as
					// opaque black, and a translucent colour becomes opaque.
					background = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
					for (String str : lines) {
						line = str;
						layers.add(Layer.createFromString(line));
					}
					// A file with only a background line still gets one blank layer, so
					// getSelected has something to return.
					if (layers.isEmpty()) {
						layers.add(new Layer(0));
						id = 1;
					}
					Debugger.print("loading finished");
				}
				buf.close();
				fileIn.close();
			} else {
				background = Color.WHITE;
				layers.add(new Layer(0));
				id = 1;
			}
		} catch (Exception e) {
			// Any failure ends here, including a background that is not an int. If layers were
			// cleared before the failure, they hold only what was parsed so far plus the appended
			// blank layer.
			Debugger.print("loading went wrong!");
			background = Color.WHITE;
			layers.add(new Layer(0));
			id = 1;
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Zooms and pans so the union of all layers' bounds fills the camera image. The first pass
	 * finds the union and scales the paths. The bounds are measured again after the paths have
	 * been changed, and their centre is then translated to the image centre.
	 */
	public static void setToFullScreen(boolean exact) {

		RectF rect = new RectF();
		if (!layers.isEmpty()) {
			layers.get(0).computeBounds2(rect, exact);
			for (int i = 1; i < layers.size(); i++) {
				RectF r = new RectF();
				layers.get(i).computeBounds2(r, exact);
				if (r.left < rect.left) {
					rect.left = r.left;
				}
				if (r.top < rect.top) {
					rect.top = r.top;
				}
				if (r.right > rect.right) {
					rect.right = r.right;
				}
				if (r.bottom > rect.bottom) {
					rect.bottom = r.bottom;
				}
			}
		}

		// The smaller ratio keeps both sides inside the image. Content 200 by 100 in an 800 by 600
		// image gives rw 4 and rh 6, so scale is 4.
		float rh = Camera.image_h / rect.height();
		float rw = Camera.image_w / rect.width();
		float scale = (rh < rw) ? rh : rw;
		Camera.prevZoom = scale;
		Camera.applyMatrixToPaths((int) Camera.tx, (int) Camera.ty, scale, false);

		if (!layers.isEmpty()) {
			layers.get(0).computeBounds2(rect, exact);
			for (int i = 1; i < layers.size(); i++) {
				RectF r = new RectF();
				layers.get(i).computeBounds2(r, exact);
				if (r.left < rect.left) {
					rect.left = r.left;
				}
				if (r.top < rect.top) {
					rect.top = r.top;
				}
				if (r.right > rect.right) {
					rect.right = r.right;
				}
				if (r.bottom > rect.bottom) {
					rect.bottom = r.bottom;
				}
			}
		}
		float rx = rect.centerX();
		float ry = rect.centerY();
		// Example: a union centred at (150, 100) in an 800 by 600 image gives tx 250 and ty 200.
		// The halves use integer division, so an odd width loses half a pixel.
		float tx = (Camera.image_w / 2 - rx);
		float ty = (Camera.image_h / 2 - ry);
		Camera.prevTx = tx;
		Camera.prevTy = ty;
		Camera.applyMatrixToPaths((int) tx, (int) ty, Camera.zoom, true);

	}

	/**
	 * Writes an SVG the size of the camera image, with a background rectangle (alpha dropped) and
	 * one group per layer, with ids counted from 1. After each stroke list, handler receives
	 * message 3 with arg1 set to the percentage done: 10 of 40 lists gives 25. With no lists at
	 * all, the division is never reached.
	 */
	public synchronized static void saveAsSVG(Context context, String name, Handler handler) throws IOException {

		FileOutputStream fo = FileManager.getFileOutputStream("SVG", name + (name.endsWith(".svg") ? "" : ".svg"));
		if (fo == null) {
			throw new IOException("Cannot write " + name);
		}
		java.io.FileWriter writer = new java.io.FileWriter(fo.getFD());
		BufferedWriter buf = new BufferedWriter(writer);

		// 1.0 and 1.1 are concatenated as doubles and print as "1.0" and "1.1".
		String initialSize = "<?xml version=\"" + 1.0 + "\" encoding=\"utf-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version= \"" + 1.1 + "\" width=\""
				+ Camera.image_w + "px\" height=\"" + Camera.image_h + "px\" viewBox=\"0,0," + Camera.image_w + "," + Camera.image_h + "\">\n<rect x=\"0\" y=\"0\" width=\"" + Camera.image_w + "\" height=\""
				+ Camera.image_h + "\" fill=\"rgb(" + Color.red(background) + "," + Color.green(background) + "," + Color.blue(background) + ")\"/>\n";

		buf.write(initialSize);

		int total = 0;
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			total += layer.getPaths().size();
		}

		int s = 0;

		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			buf.write("<g id=\"");
			buf.write("layer" + (i + 1) + "\">\n");
			for (StrokeList strokes : layer.getPaths()) {
				strokes.toSVG(buf);
				s++;
				Debugger.print(s + " / " + total);
				Message msg = handler.obtainMessage(3);
				msg.arg1 = (int) (((float) s / (float) total) * 100f);
				handler.sendMessage(msg);
			}
			buf.write("</g>\n");
		}

		buf.write("</svg>");

		buf.flush();
		buf.close();
		fo.flush();
		fo.close();
	}

	/**
	 * Copies into a new list, so callers can add or remove entries without changing the layers'
	 * own lists. Layers that return null are skipped.
	 */
	public static List<Point> getPoints() {
		List<Point> points = new LinkedList<Point>();
		for (Layer layer : layers) {
			List<Point> pts = layer.getPoints();
			if (pts != null) {
				for (Point p : pts) {
					points.add(p);
				}
			}
		}
		return points;
	}

	/**
	 * Each layer rebuilds itself, then the composite refreshes on a background thread.
	 */
	public static void reconstruct() {
		for (Layer layer : layers) {
			layer.reconstruct();
		}
		redrawAndShowDialog();
	}

	/**
	 * Mirrors the selected layer about the horizontal line through its bounds centre, so it stays
	 * in place: with bounds from y 100 to 300, a point at y 120 moves to 280. The redraw runs
	 * asynchronously, so message 21 may be handled before it finishes.
	 */
	public static void flipVertical() {
		RectF rect = new RectF();
		Layer layer = getSelected();
		layer.computeBounds(rect, false);
		Matrix m = new Matrix();
		m.setScale(1, -1, rect.centerX(), rect.centerY());

		layer.transform(m, true, 1);
		redrawAndShowDialog();
		Container.handler.sendEmptyMessage(21);
	}

	/**
	 * Same as flipVertical, across the vertical centre line: bounds from x 0 to 400 send x 50 to
	 * 350.
	 */
	public static void flipHorizontal() {
		RectF rect = new RectF();
		Layer layer = getSelected();
		layer.computeBounds(rect, false);
		Matrix m = new Matrix();
		m.setScale(-1, 1, rect.centerX(), rect.centerY());

		layer.transform(m, true, 1);
		redrawAndShowDialog();
		Container.handler.sendEmptyMessage(21);
	}

	/**
	 * Inserts a copy directly above the selected layer and selects it; with four layers and
	 * selected 2, the copy lands at index 3. Redo and undo always act on the recorded select and
	 * select + 1, whatever the stack holds by then. No redraw happens here.
	 */
	public static void duplicateSelected() {
		final int select = selected;
		Layer copy = new Layer(id);
		id++;
		// The copy takes the current id before it is filled from the source layer; id then moves
		// past it.
		copy.set(layers.get(select));
		synchronized (layers) {
			layers.add(selected + 1, copy);
		}
		selected++;

		ActionManager.add(new Action() {

			public void redo() {
				Layer copy = new Layer(id);
				id++;
				copy.set(layers.get(select));
				synchronized (layers) {
					layers.add(select + 1, copy);
				}
				selected++;

			}

			// Undo removes the layer above the recorded index and hands its id back.
			public void undo() {
				selected = select;
				id--;
				synchronized (layers) {
					layers.remove(select + 1);
				}
			}

		});
		Container.handler.sendEmptyMessage(20);
	}

	/**
	 * Appends the selected layer to the one below it and removes it, so selected must be at least
	 * 1. size records the lower layer's path count before the merge, which undo passes to split so
	 * the removed layer can be rebuilt under its old id. For example, 5 lower paths plus 3 upper
	 * paths give 8, and undo splits at 5.
	 */
	public synchronized static void mergeSelectedDown() {
		final int select = selected;

		final int size = layers.get(select - 1).size();
		final int layerId = layers.get(select).id;

		layers.get(select - 1).concat(layers.get(select));
		selected = select - 1;

		synchronized (layers) {
			layers.remove(select);
		}
		redrawAndShowDialog();

		ActionManager.add(new Action() {

			public void redo() {
				layers.get(select - 1).concat(layers.get(select));
				selected = select - 1;
				synchronized (layers) {
					layers.remove(select);
				}
				redrawAndShowDialog();
			}

			public void undo() {
				Layer layer = new Layer(layerId);
				layers.get(select - 1).split(layer, size);
				synchronized (layers) {
					layers.add(select, layer);
				}
				selected = select;
				redrawAndShowDialog();
			}

		});

		Container.handler.sendEmptyMessage(20);
	}

	/**
	 * Splits the selected layer at offset and inserts the split-off part above it as a new layer
	 * that carries the source layer's id. The call itself leaves selected unchanged, while redo
	 * also selects the new layer. Undo concatenates the two layers back together and removes the
	 * upper one.
	 */
	public synchronized static void splitSelected(final int offset) {
		final int select = selected;
		final int layerId = layers.get(select).id;

		Layer layer = new Layer(layerId);
		layers.get(select).split(layer, offset);
		synchronized (layers) {
			layers.add(select + 1, layer);
		}

		redrawAndShowDialog();

		ActionManager.add(new Action() {

			public void redo() {
				Layer layer = new Layer(layerId);
				layers.get(select).split(layer, offset);
				synchronized (layers) {
					layers.add(select + 1, layer);
				}
				selected = select + 1;
				redrawAndShowDialog();
			}

			public void undo() {
				layers.get(select).concat(layers.get(select + 1));
				selected = select;
				synchronized (layers) {
					layers.remove(select + 1);
				}
				redrawAndShowDialog();
			}

		});

	}

	public synchronized static boolean selectedIsEmpty() {
		synchronized (layers) {
			Layer layer = getSelected();
			return layer.isEmpty();
		}
	}

	/**
	 * Exports the flattened drawing as a PNG whose long side is about size. Sizes above the camera
	 * image's long side are rendered as a times-by-times grid of camera-image tiles, each cached
	 * and then stitched. Smaller sizes are rendered once and the bitmap is scaled.
	 */
	public static void saveHD(final String filename, final Context context, final boolean keepBack, final int size, final Handler handler) {
		if (size > Math.max(Camera.image_w, Camera.image_h)) {
			MainView.touch = false;

			int times;
			float scale;
			float tw, th;

			// determine image dimensions----------------------------------------------------
			int min = Math.min(Camera.image_h, Camera.image_w);
			// size / min is integer division, so wr is a whole number: size 2000 with a 600 short
			// side gives 3, not 3.33, and times is 3.
			float wr = size / min;
			times = (int) Math.ceil(wr);
			scale = wr;
			tw = Camera.image_w;
			th = Camera.image_h;
			// -------------------------------------------------------------------------------
			String[][] files = new String[times][times];

			// The paths are scaled up in place. Each tile then shifts them so that the tile lies
			// at the origin, renders, and shifts them back.
			Camera.applyMatrixToPaths(0, 0, (float) scale, false);

			for (int row = 0; row < times; row++) {
				for (int col = 0; col < times; col++) {

					Camera.applyMatrixToPaths((int) (-tw * col), (int) (-th * row), 1, false);
					draw(keepBack);
					Bitmap myImage = LayersManager.image;
					String f = "hd_" + row + "_" + col;
					Bitmap.CompressFormat compressor = CompressFormat.PNG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(compressor, 100, bytes);
					files[row][col] = FileManager.save("Cache", f, bytes.toByteArray());
					Camera.applyMatrixToPaths((int) (tw * col), (int) (th * row), 1, false);
					// Redraws at the restored position; the next tile's draw clears this result.
					draw(false);

					Message msg = handler.obtainMessage(0);
					int currentTile = row * times + col;
					// Progress counts the tiles finished before this one: tile (1, 2) of a 3 by 3
					// grid sends 5 / 9, which is 55.
					msg.arg1 = (int) (((float) currentTile / (float) (times * times)) * 100f);
					handler.sendMessage(msg);
				}
			}
			// Undoes the earlier scale before redrawing, so the paths end up at their original
			// size.
			Camera.applyMatrixToPaths(0, 0, 1f / (float) scale, false);
			redraw();

			PngUtils.stitch(FileManager.getFileOutputStream("Paintings", filename), files, Camera.image_w, Camera.image_h, times, times, handler);
			FileManager.clearCache();
			Container.handler.sendEmptyMessage(29);
			MainView.touch = true;

		} else {
			MainView.touch = false;
			Container.handler.sendEmptyMessage(8);

			draw(keepBack);

			Bitmap myImage = LayersManager.image;
			String name = filename;
			Bitmap.CompressFormat compressor = CompressFormat.PNG;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The long side gets size and the other side is derived: an 800 by 600 image exported
			// at 400 is scaled to width 400.
			if (Camera.image_w > Camera.image_h) {
				Bitmap imageA = Bitmap.createScaledBitmap(LayersManager.image, size, UsefulMethods.getAdjustedValue(Camera.image_w, size, Camera.image_h), true);
				imageA.compress(compressor, 100, bytes);
			} else {
				Bitmap imageA = Bitmap.createScaledBitmap(LayersManager.image, UsefulMethods.getAdjustedValue(Camera.image_h, size, Camera.image_w), size, true);
				imageA.compress(compressor, 100, bytes);
			}
			FileManager.save("Paintings", name, bytes.toByteArray());

			Container.handler.sendEmptyMessage(9);
			MainView.touch = true;
		}

	}

	/**
	 * Renders the bounds area into a picture scaled from imageW by imageH and saves it as a PNG in
	 * Paintings, so bounds must be set. If the scaled size has no more pixels than the camera
	 * image, it renders in one piece; otherwise it renders in tiles that are stitched afterwards.
	 * Either way, the shared bitmaps are rebuilt at camera-image size and redrawn at the end.
	 */
	public static void saveToImageSize(final String filename, final Context context, final boolean keepBack, final float scale, final Handler handler) {
		Debugger.print("scale = " + scale);
		int newImageW = (int) (imageW * scale);
		int newImageH = (int) (imageH * scale);

		int prevSize = Camera.image_w * Camera.image_h;
		int size = newImageW * newImageH;

		if (size <= prevSize) {// the image fits in one piece, no need to split it into separate files
			MainView.touch = false;
			Container.handler.sendEmptyMessage(8);

			image = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			// Moves the bounds' top-left corner to the origin, then scales: with bounds left 140
			// and scale 0.5, x 340 lands at 100.
			Matrix m = new Matrix();
			m.setTranslate(-bounds.left, -bounds.top);
			m.postScale(scale, scale);

			for (Layer layer : layers) {
				layer.draw(mCanvas, m);
			}

			// Flattens onto the background colour or onto full transparency.
			temp.eraseColor(keepBack ? background : 0x00000000);
			tCanvas.drawBitmap(image, 0, 0, null);
			image.eraseColor(Color.argb(0, 0, 0, 0));
			mCanvas.drawBitmap(temp, 0, 0, null);

			Bitmap myImage = image;
			String name = filename;
			Bitmap.CompressFormat compressor = CompressFormat.PNG;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			myImage.compress(compressor, 100, bytes);
			FileManager.save("Paintings", name, bytes.toByteArray());

			image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			Container.handler.sendEmptyMessage(9);
			MainView.touch = true;
			redraw();
		} else { // the image is too large and is rendered in tiles----------
			int cw = Camera.image_w;
			int ch = Camera.image_h;

			// dimensions of square with same area as ratio
			int iw = imageW;
			int ih = imageH;
			int smallImageW = iw;
			int smallImageH = ih;
			float xr = 1;

			// xr shrinks the picture to a tile of about the camera image's area with the picture's
			// shape. A camera of 800 by 600 against a 2000 by 1000 picture gives an xr of about
			// 0.49, so tiles come out near 980 by 490.
			double a1 = cw * ch;
			double a2 = smallImageW * smallImageH;
			xr = (float) Math.sqrt((float) a1 / (float) a2);

			// A zero size makes the area ratio infinite or undefined, so xr falls back to 1; it is
			// also capped at 1.
			if (smallImageW == 0 || smallImageH == 0 || Float.isNaN(xr) || Float.isNaN(smallImageW) || Float.isNaN(smallImageH)) {
				xr = 1;
			}

			if (xr > 1) {
				xr = 1;
			}

			MainView.touch = false;
			Container.handler.sendEmptyMessage(8);

			// determine image dimensions----------------------------------------------------

			int times;
			float tw, th;

			float nw = imageW * xr;
			float nh = imageH * xr;
			float sc = (imageW * scale) / nw;

			// times comes from the width and is used for both axes, which works because nw / nh
			// equals imageW / imageH. Subtracting each spreads the overshoot, so newImageW reduces
			// to imageW * scale / times. With scale 2 in the example above, sc is about 4.08 and
			// times is 5, giving 25 tiles of 800 by 400 that cover 4000 by 2000.
			times = (int) Math.ceil(sc);
			float left = times * nw - imageW * scale;
			float each = left / times;
			newImageW = (int) (nw - each);

			left = times * nh - imageH * scale;
			each = left / times;
			newImageH = (int) (nh - each);
			tw = newImageW;
			th = newImageH;
			// -------------------------------------------------------------------------------

			image = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
			fCanvas = new Canvas(fader);

			String[][] files = new String[times][times];
			for (int row = 0; row < times; row++) {
				for (int col = 0; col < times; col++) {

					Matrix m = new Matrix();
					// Each tile's matrix moves the bounds corner to the origin, scales, then
					// shifts left and up by the tile offset, so tile (row, col) shows the picture
					// starting at (col * tw, row * th).
					m.setTranslate(-bounds.left, -bounds.top);
					m.postScale(scale, scale);
					m.postTranslate((int) (-tw * col), (int) (-th * row));

					// image is cleared first because drawing the layers only adds to it.
					image.eraseColor(0x00000000);
					for (Layer layer : layers) {
						layer.draw(mCanvas, m);
					}

					temp.eraseColor(keepBack ? background : 0x00000000);
					tCanvas.drawBitmap(image, 0, 0, null);
					image.eraseColor(Color.argb(0, 0, 0, 0));
					mCanvas.drawBitmap(temp, 0, 0, null);
					Bitmap myImage = image;
					String f = "hd_" + row + "_" + col;
					Bitmap.CompressFormat compressor = CompressFormat.PNG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(compressor, 100, bytes);
					files[row][col] = FileManager.save("Cache", f, bytes.toByteArray());

					Message msg = handler.obtainMessage(0);
					int currentTile = row * times + col;
					msg.arg1 = (int) (((float) currentTile / (float) (times * times)) * 100f);
					handler.sendMessage(msg);

				}
			}

			// The camera-size bitmaps come back before stitching, so the redraw below uses them.
			image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			mCanvas = new Canvas(image);
			temp = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			tCanvas = new Canvas(temp);
			fader = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
			fCanvas = new Canvas(fader);
			redraw();

			// Tiles are stitched at their own size, times of them in each direction.
			PngUtils.stitch(FileManager.getFileOutputStream("Paintings", filename), files, newImageW, newImageH, times, times, handler);
			FileManager.clearCache();
			Container.handler.sendEmptyMessage(29);
			Container.handler.sendEmptyMessage(9);
			MainView.touch = true;

			return;
		}

	}

	/**
	 * Renders the bounds area at the same reduced scale xr as the tiles of saveToImageSize,
	 * flattened on the background, and returns it. The returned bitmap is also left in image, with
	 * mCanvas drawing into it; only temp and fader are rebuilt at camera-image size.
	 */
	public static Bitmap getImagePreview() {
		int cw = Camera.image_w;
		int ch = Camera.image_h;

		// dimensions of square with same area as ratio
		int iw = imageW;
		int ih = imageH;
		int smallImageW = iw;
		int smallImageH = ih;
		float xr = 1;

		double a1 = cw * ch;
		double a2 = smallImageW * smallImageH;
		xr = (float) Math.sqrt((float) a1 / (float) a2);

		if (smallImageW == 0 || smallImageH == 0 || Float.isNaN(xr) || Float.isNaN(smallImageW) || Float.isNaN(smallImageH)) {
			xr = 1;
		}

		if (xr > 1) {
			xr = 1;
		}

		int newImageW = (int) (imageW * xr);
		int newImageH = (int) (imageH * xr);

		MainView.touch = false;
		Container.handler.sendEmptyMessage(8);

		image = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		Matrix m = new Matrix();
		m.setTranslate(-bounds.left, -bounds.top);
		m.postScale(xr, xr);

		for (Layer layer : layers) {
			layer.draw(mCanvas, m);
		}

		temp.eraseColor(background);
		tCanvas.drawBitmap(image, 0, 0, null);
		image.eraseColor(Color.argb(0, 0, 0, 0));
		mCanvas.drawBitmap(temp, 0, 0, null);

		Bitmap myImage = image;

		temp = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		return myImage;
	}

	/**
	 * Same render as getImagePreview, saved as a JPEG in Paintings; afterwards all three shared
	 * bitmaps are rebuilt at camera-image size and redrawn. The picture is already flattened on
	 * the opaque background before compression.
	 */
	public static void saveToImageSizePreview(final String filename, final Context context, final Handler handler) {
		int cw = Camera.image_w;
		int ch = Camera.image_h;

		// dimensions of square with same area as ratio
		int iw = imageW;
		int ih = imageH;
		int smallImageW = iw;
		int smallImageH = ih;
		float xr = 1;

		double a1 = cw * ch;
		double a2 = smallImageW * smallImageH;
		xr = (float) Math.sqrt((float) a1 / (float) a2);

		if (smallImageW == 0 || smallImageH == 0 || Float.isNaN(xr) || Float.isNaN(smallImageW) || Float.isNaN(smallImageH)) {
			xr = 1;
		}

		if (xr > 1) {
			xr = 1;
		}

		int newImageW = (int) (imageW * xr);
		int newImageH = (int) (imageH * xr);

		MainView.touch = false;
		Container.handler.sendEmptyMessage(8);

		image = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		Matrix m = new Matrix();
		m.setTranslate(-bounds.left, -bounds.top);
		m.postScale(xr, xr);

		for (Layer layer : layers) {
			layer.draw(mCanvas, m);
		}

		temp.eraseColor(background);
		tCanvas.drawBitmap(image, 0, 0, null);
		image.eraseColor(Color.argb(0, 0, 0, 0));
		mCanvas.drawBitmap(temp, 0, 0, null);

		Bitmap myImage = image;
		String name = filename;
		Bitmap.CompressFormat compressor = CompressFormat.JPEG;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		myImage.compress(compressor, 100, bytes);
		FileManager.save("Paintings", name, bytes.toByteArray());

		image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		Container.handler.sendEmptyMessage(9);
		MainView.touch = true;
		redraw();
	}

	/**
	 * Tiled PNG export with times = ceil(scale) tiles per side, each imageW * scale / times wide.
	 * Scale 2.5 on a 1000-pixel-wide picture gives 3 tiles of 833, so the stitched width is 2499
	 * after truncation. Like saveToImageSize it needs bounds, and it rebuilds the camera-size
	 * bitmaps at the end.
	 */
	public static void exportToPainterProject(final String filename, final Context context, final boolean keepBack, final float scale, final Handler handler) {
		int newImageW = (int) (imageW * scale);
		int newImageH = (int) (imageH * scale);

		int size = newImageW * newImageH;

		MainView.touch = false;
		Container.handler.sendEmptyMessage(8);

		int times;
		float tw, th;

		times = (int) Math.ceil(scale);
		newImageW = (int) ((imageW * scale) / times);
		newImageH = (int) ((imageH * scale) / times);
		tw = newImageW;
		th = newImageH;

		image = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(newImageW, newImageH, Config.ARGB_8888);
		fCanvas = new Canvas(fader);

		String[][] files = new String[times][times];
		for (int row = 0; row < times; row++) {
			for (int col = 0; col < times; col++) {

				Matrix m = new Matrix();
				m.setTranslate(-bounds.left, -bounds.top);
				m.postScale(scale, scale);
				m.postTranslate((int) (-tw * col), (int) (-th * row));

				image.eraseColor(0x00000000);
				for (Layer layer : layers) {
					layer.draw(mCanvas, m);
				}

				temp.eraseColor(keepBack ? background : 0x00000000);
				tCanvas.drawBitmap(image, 0, 0, null);
				image.eraseColor(Color.argb(0, 0, 0, 0));
				mCanvas.drawBitmap(temp, 0, 0, null);

				Bitmap myImage = image;
				String f = "hd_" + row + "_" + col;
				Bitmap.CompressFormat compressor = CompressFormat.PNG;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				myImage.compress(compressor, 100, bytes);
				files[row][col] = FileManager.save("Cache", f, bytes.toByteArray());

				Message msg = handler.obtainMessage(0);
				int currentTile = row * times + col;
				msg.arg1 = (int) (((float) currentTile / (float) (times * times)) * 100f);
				handler.sendMessage(msg);
			}
		}

		image = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		mCanvas = new Canvas(image);
		temp = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		tCanvas = new Canvas(temp);
		fader = Bitmap.createBitmap(Camera.image_w, Camera.image_h, Config.ARGB_8888);
		fCanvas = new Canvas(fader);
		redraw();

		PngUtils.stitch(FileManager.getFileOutputStream("Paintings", filename), files, newImageW, newImageH, times, times, handler);
		FileManager.clearCache();

		Container.handler.sendEmptyMessage(29);

		Container.handler.sendEmptyMessage(9);
		MainView.touch = true;
	}

	/**
	 * Merges every visible layer with opacity above zero into one layer, moves its bounds centre
	 * to the origin, and writes the version followed by the layer's data to a .stamp2 file in
	 * Stamps. I/O errors are printed, not thrown. The translation is undone afterwards, so
	 * whatever path data newLayer refers to ends where it started.
	 */
	public synchronized static void saveAsStamp(Main main, String path) {
		Layer newLayer = new Layer(0);

		synchronized (layers) {
			for (Layer layer : LayersManager.layers) {
				if (layer.visible && layer.opacity > 0) {
					newLayer.concat(layer);
				}
			}
			RectF bounds = new RectF();
			newLayer.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			// Bounds with x from 100 to 300 and y from 50 to 150 give a shift of (-200, -100).
			matrix.setTranslate(-(bounds.left + bounds.width() / 2), -(bounds.top + bounds.height() / 2));
			newLayer.transform(matrix, true, 1);

			FileOutputStream fo = null;
			try {
				fo = FileManager.getFileOutputStream("Stamps", path + (path.endsWith(".stamp2") ? "" : ".stamp2"));
				byte[] array = ByteBuffer.allocate(4).putInt(CURRENT_VERSION).array();
				fo.write(array);
				newLayer.save(fo);
				fo.flush();
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fo != null) {
					try {
						fo.close();
					} catch (IOException e) {
					}
				}
			}

			Matrix revert = new Matrix();
			revert.setTranslate((bounds.left + bounds.width() / 2), (bounds.top + bounds.height() / 2));
			newLayer.transform(revert, true, 1);
		}
	}

	/**
	 * Same as saveAsStamp, but it collects each visible layer's outline through Layer.getPath into
	 * a PathTracer and writes a .shape file in Paths.
	 */
	public synchronized static void saveAsShape(Main main, String path) {
		PathTracer shape = new PathTracer();

		synchronized (layers) {
			for (Layer layer : LayersManager.layers) {
				if (layer.visible && layer.opacity > 0) {
					shape.addPath(Layer.getPath(layer));
				}
			}
			RectF bounds = new RectF();
			shape.computeBounds(bounds, false);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-(bounds.left + bounds.width() / 2), -(bounds.top + bounds.height() / 2));
			shape.transform(matrix);

			FileOutputStream fo = null;
			try {
				fo = FileManager.getFileOutputStream("Paths", path + (path.endsWith(".shape") ? "" : ".shape"));
				byte[] array = ByteBuffer.allocate(4).putInt(CURRENT_VERSION).array();
				fo.write(array);
				shape.save(fo);
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fo != null) {
					try {
						fo.close();
					} catch (IOException e) {
					}
				}
			}

			Matrix revert = new Matrix();
			revert.setTranslate((bounds.left + bounds.width() / 2), (bounds.top + bounds.height() / 2));
			shape.transform(revert);
		}
	}

	/**
	 * Writes Projects/export.paint: the background int, opacity 1.0 as a float, the PNG length,
	 * then the PNG of all layers flattened on transparency, all big-endian, with 12 header bytes
	 * before the image. The closing draw(true) leaves image flattened on the background instead.
	 */
	public synchronized static void exportToPainter(Context context) throws IOException {
		draw(false);

		FileOutputStream fo = FileManager.getFileOutputStream("Projects", "export.paint");
		if (fo == null) {
			throw new IOException("Cannot write export.paint");
		}

		byte[] array = ByteBuffer.allocate(4).putInt(background).array();
		fo.write(array);

		float opacity = 1f;
		array = ByteBuffer.allocate(4).putFloat(opacity).array();
		fo.write(array);

		Bitmap myImage = image;
		Bitmap.CompressFormat compressor = CompressFormat.PNG;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		myImage.compress(compressor, 100, bytes);
		byte[] byteArray = bytes.toByteArray();

		int isize = bytes.size();
		array = ByteBuffer.allocate(4).putInt(isize).array();
		fo.write(array);
		fo.write(byteArray);

		fo.flush();
		fo.close();

		draw(true);
	}

	/**
	 * Hit test at (x, y) in the selected layer only; the result may be null.
	 */
	public static Stroke getStroke(final int x, final int y) {
		Stroke THE_STROKE = getSelected().getStroke(x, y);
		THE_STROKE = (THE_STROKE == null) ? null : THE_STROKE;
		return THE_STROKE;
	}

	public static StrokeList getStrokeList(Stroke stroke) {
		return getSelected().getStrokeList(stroke);
	}

	public static int getStrokeListIndex(Stroke stroke) {
		return getSelected().getStrokeListIndex(stroke);
	}

	private static void drawBackgroundImage() {

	}

	/**
	 * Decodes a file saved by FileManager.privateSave and closes the stream even if decoding
	 * throws. BitmapFactory returns null for data it cannot decode.
	 */
	private static Bitmap decodePrivateFile(String name) {
		InputStream in = FileManager.getPrivateFile(name);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Only sets the flag and requests an asynchronous redraw.
	 */
	public static void setBackground() {
		hasBackImage = true;
		redrawAndShowDialog();
	}

	/**
	 * Builds an Image brush from path and calls onUp and ImageManager.set while holding the layers
	 * lock, then starts an asynchronous redraw.
	 */
	public synchronized static void addBackgroundImage(final String path) {
		synchronized (layers) {
			Brush image = new Image(path);
			image.onUp();

			ImageManager.set();

			redrawAndShowDialog();
		}
	}

	/**
	 * Draws layer i at one sixth of screen size over the background, so i must be a valid index.
	 * Hidden or fully transparent layers get 20 grey diagonal strokes.
	 */
	public synchronized static Bitmap getLayerThumb(final int i) {
		Bitmap thumb = Bitmap.createBitmap(Camera.screen_w / 6, Camera.screen_h / 6, Bitmap.Config.ARGB_8888);
		Canvas thumbCanvas = new Canvas(thumb);
		thumbCanvas.drawColor(background);
		thumbCanvas.save();
		thumbCanvas.scale(1f / 6f, 1f / 6f);
		layers.get(i).drawNoFade(thumbCanvas);
		thumbCanvas.restore();
		if (!layers.get(i).visible || layers.get(i).opacity == 0) {
			// hatch hidden or fully transparent layers
			Path line = new Path();
			// Each stroke runs from (x, 0) to (x + screen_w / 12, thumb height). The first starts
			// at -screen_w / 12, and each next one is offset by a twentieth of a quarter screen
			// width. For screen_w 1080 that is a start of -90 and a step of 13.5, with the last
			// start at 166.5, which reaches past the 180-pixel thumbnail.
			line.moveTo(-Camera.screen_w / 12, 0);
			line.lineTo(0, Camera.screen_h / 6);
			Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(1f);
			linePaint.setColor(Color.rgb(200, 200, 200));
			for (int l = 0; l < 20; l++) {
				thumbCanvas.drawPath(line, linePaint);
				line.offset((Camera.screen_w / 6 + Camera.screen_w / 12) / 20f, 0);
			}
		}
		return thumb;
	}

	public synchronized static List<RectF> getAlignShapes() {
		synchronized (layers) {
			Layer layer = getSelected();
			return layer.getAlignShapes();
		}
	}

	/**
	 * Starts the drawing for loadType. The camera is reset before loading, so values read from a
	 * .design file survive to applyMatrixToPaths at the end. Tool state is then rebuilt, and a
	 * synchronous redraw finishes.
	 */
	public static void load() {
		Camera.tx = 0;
		Camera.ty = 0;
		Camera.deg = 0;
		Camera.zoom = 1;
		Camera.px = 0;
		Camera.py = 0;
		Camera.globalMatrix.reset();

		switch (loadType) {
		case PROJ:
			try {
				load(context, Main.projectName);
			} catch (Exception e) {
				background = Color.argb(255, 255, 255, 255);
			}
			break;

		case BLANK:
			Desk.reset();
			Container.handler.sendEmptyMessage(97);
			break;

		case IMAGE:
			Desk.reset();
			addBackgroundImage(ImageManager.imageUri);
			Container.handler.sendEmptyMessage(97);
			break;

		case DESIGN:
			try {
				// DESIGN catches only IOException, so other exceptions from loadProject propagate
				// out of load(); LAST catches any Exception.
				loadProject(Main.projectName, Main.fileName);
				addAllStrokesToUndo();
			} catch (IOException e) {
				background = Color.argb(255, 255, 255, 255);
			}
			break;
		case LAST:
			try {
				loadProject(Main.projectName, Main.fileName);
				addAllStrokesToUndo();
			} catch (Exception e) {
				background = Color.argb(255, 255, 255, 255);
			}
			break;
		case IMPORT_PAINT:

			Container.handler.sendEmptyMessage(97);
			break;
		case SVG:
			Desk.reset();
			if (svg != null) {
				// The SVG's list object replaces layers, and id continues after its count.
				layers = svg.layers;
				id = layers.size();
				svg = null;
			}
			redraw();
			MainView.redraw();
			Container.handler.sendEmptyMessage(97);
			break;
		}

		Camera.globalMatrix.reset();
		BrushManager.sizeMul = 1f;

		PaintManager.create();
		BrushManager.saveBrushSettings(BrushManager.type);
		BrushManager.create();
		Symmetry.init();

		// Applies the camera state restored by the loader to the paths, then sizes brushes by the
		// resulting global zoom.
		Camera.applyMatrixToPaths(false);
		BrushManager.sizeMul = (float) Camera.getGlobalZoom();

		redraw();
	}

	/**
	 * Copies the selected layer's matches before reversing them, so the order flips without
	 * touching the list the layer returned.
	 */
	public static List<Stroke> getStrokes(PathTracer path) {
		List<Stroke> strokes = new LinkedList<Stroke>();
		List<Stroke> strs = getSelected().getStrokes(path);
		for (Stroke s : strs) {
			strokes.add(s);
		}
		Collections.reverse(strokes);
		return strokes;
	}

	/**
	 * Binary design project, every number big-endian as ByteBuffer writes it. The order is:
	 * version; thumbnail length and PNG; preview length and PNG; camera tx, ty, px, py and zoom as
	 * floats; background as int; bounds flag as short; imageW; imageH; grid flag as short;
	 * cellWidth; cellHeight; swatch; layer count; the layers; selected. A null dir writes nothing;
	 * a file that can't be opened throws.
	 */
	public static void saveProject(String dir, boolean savePreview) throws IOException {
		if (dir == null) {
			return;
		}
		// The name is the current time in milliseconds, so every save creates a new file in dir.
		// .design is always appended, since a string of digits never ends with it.
		String name = "" + (System.currentTimeMillis());
		name = name + (name.endsWith(".design") ? "" : ".design");
		FileOutputStream fo = FileManager.getFileOutputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, name);
		if (fo == null) {
			throw new IOException("Cannot write " + name);
		}

		int version = CURRENT_VERSION;
		fo.write(ByteBuffer.allocate(4).putInt(version).array());

		if (true) {
			// Thumbnail: image at one fifth of screen size over the background, with fader added
			// when layers sit above the selection. It is taken before draw(false) changes image.
			Bitmap thumb = Bitmap.createBitmap(Camera.screen_w / 5, Camera.screen_h / 5, Bitmap.Config.ARGB_8888);
			Matrix m = new Matrix();
			m.setScale(1.0f / 5.0f, 1.0f / 5.0f);
			Canvas thumbCanvas = new Canvas(thumb);
			thumbCanvas.drawColor(LayersManager.background);

			thumbCanvas.drawBitmap(LayersManager.image, m, null);
			if (selected < layers.size() - 1) {
				thumbCanvas.drawBitmap(fader, m, null);
			}
			Bitmap bmp = thumb;

			Bitmap.CompressFormat compressor = CompressFormat.PNG;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bmp.compress(compressor, 100, bytes);
			byte[] byteArray = bytes.toByteArray();
			fo.write(ByteBuffer.allocate(4).putInt(bytes.size()).array());
			fo.write(byteArray);

			// The preview is every layer flattened on transparency by draw(false), at image's
			// size; image stays flattened afterwards.
			draw(false);

			Bitmap myImage = image;
			compressor = CompressFormat.PNG;
			bytes = new ByteArrayOutputStream();
			myImage.compress(compressor, 100, bytes);
			byteArray = bytes.toByteArray();
			fo.write(ByteBuffer.allocate(4).putInt(bytes.size()).array());
			fo.write(byteArray);
		}

		// tx, ty, px, py and zoom are written between Camera.explode and Camera.implode, so the
		// file holds the values that explode leaves in Camera.
		Camera.explode();

		fo.write(ByteBuffer.allocate(4).putFloat(Camera.tx).array());
		fo.write(ByteBuffer.allocate(4).putFloat(Camera.ty).array());
		fo.write(ByteBuffer.allocate(4).putFloat(Camera.px).array());
		fo.write(ByteBuffer.allocate(4).putFloat(Camera.py).array());
		fo.write(ByteBuffer.allocate(4).putFloat(Camera.zoom).array());
		fo.write(ByteBuffer.allocate(4).putInt(background).array());

		Camera.implode();

		// Only a flag is stored for bounds; loadProject rebuilds it centred on the screen from
		// imageW and imageH.
		boolean getBounds = bounds != null;
		short bits = (short) ((getBounds) ? 1 : 0);
		fo.write(ByteBuffer.allocate(2).putShort(bits).array());
		fo.write(ByteBuffer.allocate(4).putInt(imageW).array());
		fo.write(ByteBuffer.allocate(4).putInt(imageH).array());

		bits = (short) ((grid) ? 1 : 0);
		fo.write(ByteBuffer.allocate(2).putShort(bits).array());
		fo.write(ByteBuffer.allocate(4).putInt(cellWidth).array());
		fo.write(ByteBuffer.allocate(4).putInt(cellHeight).array());

		SwatchManager.getCurrentSwatch().save(fo);

		// The layer count comes before the layers, so the loader knows how many Layer.load calls
		// to make; selected follows the layers.
		fo.write(ByteBuffer.allocate(4).putInt(layers.size()).array());
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.get(i);
			layer.save(fo);
		}
		fo.write(ByteBuffer.allocate(4).putInt(selected).array());
		fo.flush();
		fo.close();

	}

	/**
	 * One-sixth-size copy of image over the background, stored privately as "last". Unlike the
	 * project thumbnail, it leaves fader out.
	 */
	public static void saveLastThumb() {
		float scale = 1f / 6f;
		Bitmap thumb = Bitmap.createBitmap((int) (Camera.image_w * scale), (int) (Camera.image_h * scale), Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		Canvas thumbCanvas = new Canvas(thumb);
		thumbCanvas.drawColor(LayersManager.background);

		thumbCanvas.drawBitmap(LayersManager.image, m, null);
		Bitmap bmp = thumb;

		Bitmap.CompressFormat compressor = CompressFormat.PNG;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bmp.compress(compressor, 100, bytes);
		byte[] byteArray = bytes.toByteArray();

		FileManager.privateSave("last", byteArray);// save private file
	}

	public static Bitmap loadLastThumb() {
		return decodePrivateFile("last");
	}

	/**
	 * Reads a .design file written by saveProject into the static state and into Camera. layers is
	 * cleared first, and a null dir, name or stream leaves one blank layer. Most fields stop the
	 * load when their first byte is end of file, keeping whatever was set so far; layers may then
	 * stay empty until getSelected adds one. New layers take ids from the current id, which is not
	 * reset here.
	 */
	public static void loadProject(String dir, String fileName) throws IOException {
		layers.clear();
		if (dir == null) {
			selected = 0;
			layers.add(new Layer(0));
			return;
		}
		if (fileName == null) {
			selected = 0;
			layers.add(new Layer(0));
			return;
		}

		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, fileName + (fileName.endsWith(".design") ? "" : ".design"));
		if (fileIn == null) {
			selected = 0;
			layers.add(new Layer(0));
			return;
		}
		try {
		BufferedInputStream buf = new BufferedInputStream(fileIn);
		java.nio.channels.FileChannel channel = fileIn.getChannel();
		long size = channel.size();

		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);

		int versionNumber = 1;

		// Only the first byte of each field is checked for end of file; the other three bytes are
		// stored even if read returns -1.
		int i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in int
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			versionNumber = buffer.getInt();
			Debugger.print("version = " + versionNumber);
		} else {
			return;
		}

		// Version 5 and later hold the thumbnail and preview first. Their lengths are read and
		// their bytes are read and discarded, and a negative length stops the load.
		if (versionNumber >= 5) { // newer
			// versions
			// of file
			// type
			int size2 = 0;
			buffer = ByteBuffer.wrap(new byte[4]);
			for (i = 0; i < 4; i++) {
				buffer.put((byte) buf.read());
			}

			buffer.rewind();
			size2 = buffer.getInt();
			Debugger.print("thumb size = ", size2);

			if (size2 < 0) {
				// TODO: possibly rewind file input
				// stream
				return;
			}

			// skip the thumbnail
			buffer = ByteBuffer.wrap(new byte[size2]);
			for (i = 0; i < size2; i++) {
				buffer.put((byte) buf.read());
			}

			size2 = 0;
			buffer = ByteBuffer.wrap(new byte[4]);
			for (i = 0; i < 4; i++) {
				buffer.put((byte) buf.read());
			}

			buffer.rewind();
			size2 = buffer.getInt();
			Debugger.print("preview size = ", size2);

			if (size2 < 0) {
				// TODO: possibly rewind file input
				// stream
				return;
			}

			// skip the preview
			buffer = ByteBuffer.wrap(new byte[size2]);
			for (i = 0; i < size2; i++) {
				buffer.put((byte) buf.read());
			}
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in float
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			// The bytes 3F 80 00 00 decode as 1.0f. The same four-byte read repeats for ty, px, py
			// and zoom.
			Camera.tx = buffer.getFloat();
			Debugger.print("Camera.tx = " + Camera.tx);

		} else {
			return;
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in float
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			Camera.ty = buffer.getFloat();
			Debugger.print("Camera.ty = " + Camera.ty);

		} else {
			return;
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in float
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			Camera.px = buffer.getFloat();
			Debugger.print("Camera.px = " + Camera.px);

		} else {
			return;
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in float
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			Camera.py = buffer.getFloat();
			Debugger.print("Camera.py = " + Camera.py);

		} else {
			return;
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in float
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			Camera.zoom = buffer.getFloat();
			Debugger.print("Camera.zoom = " + Camera.zoom);

		} else {
			return;
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in int
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			// The stored int is used as it is, alpha included.
			background = buffer.getInt();
			Debugger.print("background = " + background);

		} else {
			return;
		}

		if (versionNumber >= 4) {

			buffer = ByteBuffer.wrap(new byte[2]);
			i = buf.read();
			buffer.put((byte) i);
			boolean sizeDefined;
			if (i != -1) {
				i = buf.read();// read bits
				buffer.put((byte) i);
				buffer.rewind();
				short bits = buffer.getShort();
				sizeDefined = bits == 1;
				Debugger.print("size defined = " + sizeDefined);

			} else {
				return;
			}

			buffer = ByteBuffer.wrap(new byte[4]);
			i = buf.read();
			buffer.put((byte) i);
			if (i != -1) {
				i = buf.read();// read in int
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				buffer.rewind();
				imageW = buffer.getInt();
				Debugger.print("Image Width = " + imageW);

			} else {
				return;
			}

			buffer = ByteBuffer.wrap(new byte[4]);
			i = buf.read();
			buffer.put((byte) i);
			if (i != -1) {
				i = buf.read();// read in int
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				buffer.rewind();
				imageH = buffer.getInt();
				Debugger.print("Image Height = " + imageH);
			} else {
				return;
			}

			// A 1080 by 1920 screen with imageW 800 and imageH 600 gives bounds (140, 660, 940,
			// 1260).
			if (sizeDefined) {
				int halfWidth = Camera.screen_w / 2;
				int halfHeight = Camera.screen_h / 2;
				int cellHalfWidth = imageW / 2;
				int cellHalfHeight = imageH / 2;
				bounds = new Rect(halfWidth - cellHalfWidth, halfHeight - cellHalfHeight, halfWidth + cellHalfWidth, halfHeight + cellHalfHeight);
			} else {
				bounds = null;
			}
		} else {
			// Files before version 4 have no size fields.
			bounds = null;
			imageW = Camera.image_w * 2;
			imageH = Camera.image_h * 2;
		}

		if (versionNumber >= 2) {

			buffer = ByteBuffer.wrap(new byte[2]);
			i = buf.read();// read bits
			buffer.put((byte) i);
			if (i != -1) {
				i = buf.read();
				buffer.put((byte) i);
				buffer.rewind();
				short bits = buffer.getShort();
				grid = (bits == 1);
				Debugger.print("grid = " + grid);

			} else {
				return;
			}

			buffer = ByteBuffer.wrap(new byte[4]);
			i = buf.read();
			buffer.put((byte) i);
			if (i != -1) {
				i = buf.read();// read in int
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				buffer.rewind();
				cellWidth = buffer.getInt();
				Debugger.print("cellWidth = " + cellWidth);
			} else {
				return;
			}

			buffer = ByteBuffer.wrap(new byte[4]);
			i = buf.read();
			buffer.put((byte) i);
			if (i != -1) {
				i = buf.read();// read in int
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				buffer.rewind();
				cellHeight = buffer.getInt();
				Debugger.print("cellHeight = " + cellHeight);
			} else {
				return;
			}

		} else {
			// Before version 2 the grid is reset to off with 100-unit cells.
			grid = false;
			cellWidth = 100;
			cellHeight = 100;
		}

		// From version 3 the saved swatch replaces the current one; older files keep the current
		// swatch.
		if (versionNumber >= 3) {
			Swatch swatch;

			swatch = Swatch.load(buf);
			SwatchManager.setSwatch(swatch);
		} else {
			Swatch swatch = SwatchManager.getCurrentSwatch();
		}

		buffer = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in int
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			// Each layer reads its own data from the same stream, so the selected field that
			// follows lines up only if Layer.load consumes exactly what Layer.save wrote.
			int numberOfLayers = buffer.getInt();
			Debugger.print("Number of layers = " + numberOfLayers);

			for (int l = 0; l < numberOfLayers; l++) {
				Layer layer = new Layer(id);
				layer.load(buf);
				layers.add(layer);
				id++;
			}

			buffer = ByteBuffer.wrap(new byte[4]);
			i = buf.read();
			buffer.put((byte) i);
			if (i != -1) {
				i = buf.read();// read in int
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				i = buf.read();
				buffer.put((byte) i);
				buffer.rewind();
				// selected is stored without a range check; getSelected clamps it on first use.
				selected = buffer.getInt();
				Debugger.print("selected = " + selected);

			} else {
				return;
			}
		} else {
			return;
		}
		} finally {
			// buf only wraps fileIn, so closing fileIn releases the file for both.
			fileIn.close();
		}

	}

	/**
	 * Rebuilds the undo history from the loaded drawing, with one action per stroke list in each
	 * layer, in order. Each action records the list's strokes, the layer id and the brush active
	 * at this moment, not the brush that drew the stroke.
	 */
	private static void addAllStrokesToUndo() {
		ActionManager.destroy();
		for (Layer layer : layers) {
			for (StrokeList list : layer.paths) {
				final StrokeList strokeList = new StrokeList(list.strokes);
				final Brush brush = Symmetry.brush;
				final int layerId = layer.id;
				ActionManager.add(new Action() {

					public synchronized void redo() {
						synchronized (layers) {
							for (Layer layer : layers) {
								if (layer.id == layerId) {
									layer.addPath(strokeList);
									// For a clip (-3) or cut (-1) brush, redo also adds a
									// companion list with one Clip or Cut stroke per stroke. These
									// share the stroke's attributes and are numbered by
									// ClipManager.clipNum, which then advances.
									if (brush.type == -3) {// clip brush
										List<Stroke> clips = new LinkedList<Stroke>();
										for (Stroke s : strokeList.strokes) {
											Stroke stroke = new Stroke(new Clip(ClipManager.clipNum), s.attributes);
											clips.add(stroke);
										}
										StrokeList strokes = new StrokeList(clips);
										strokes.id = ClipManager.clipNum;
										ClipManager.clipNum++;
										layer.addPath(Eraser.softness, strokes);
										redraw();
									} else if (brush.type == -1) {// cut brush
										List<Stroke> cuts = new LinkedList<Stroke>();
										for (Stroke s : strokeList.strokes) {
											Stroke stroke = new Stroke(new Cut(ClipManager.clipNum), s.attributes);
											cuts.add(stroke);
										}
										StrokeList strokes = new StrokeList(cuts);
										strokes.id = ClipManager.clipNum;
										ClipManager.clipNum++;
										layer.addPath(Eraser.softness, strokes);
										redraw();
									}
									// Stops at the first layer with a matching id, so when several
									// layers share an id only the first one gets the path.
									break;
								}
							}
							redrawAndShowDialog();
						}
					}

					// Undo drops the last list of every layer with the id and skips empty ones.
					// For clip or cut brushes it also steps clipNum back and removes the first
					// list carrying that number.
					public void undo() {
						synchronized (layers) {
							for (Layer layer : layers) {
								if (layer.id == layerId) {
									if (!layer.isEmpty()) {
										layer.getPaths().remove(layer.getPaths().size() - 1);
									} else {
										continue;
									}

									if (brush.type == -3 || brush.type == -1) {
										ClipManager.clipNum--;
										List<StrokeList> strokes = layer.getPaths();
										for (int i = 0; i < strokes.size(); i++) {
											if (strokes.get(i).id == ClipManager.clipNum) {
												strokes.remove(i);
												break;
											}
										}
									}
								}
							}
							redrawAndShowDialog();
						}
					}

				});
			}
		}
	}

	/**
	 * Collects colours from all layers into a new Swatch through Layer.populateSwatch.
	 */
	public static synchronized Swatch createSwatchFromProject() {
		synchronized (layers) {
			Swatch swatch = new Swatch();
			for (final Layer layer : layers) {
				layer.populateSwatch(swatch);
			}
			return swatch;
		}
	}

	/**
	 * Passes the swap to each layer; nothing is redrawn here.
	 */
	public static void replaceAllColors(int prevColor, int nextColor) {
		synchronized (layers) {
			for (final Layer layer : layers) {
				layer.replaceAllColors(prevColor, nextColor);
			}
		}
	}

	/**
	 * Reads only the version and, for version 5 or later, the thumbnail PNG that saveProject wrote
	 * first. An older file, an empty file or a negative length gives null.
	 */
	public static Bitmap loadThumb(String dir, String name) throws IOException {
		Debugger.print("Loading thumb");
		Debugger.print("dir = " + dir);
		Debugger.print("name = " + name);
		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, name + (name.endsWith(".design") ? "" : ".design"));
		if (fileIn == null) {
			return null;
		}
		BufferedInputStream buf = new BufferedInputStream(fileIn);
		java.nio.channels.FileChannel channel = fileIn.getChannel();
		long size = channel.size();

		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);

		int versionNumber = 1;

		int i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in int
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			versionNumber = buffer.getInt();
			Debugger.print("version = " + versionNumber);
		} else {
			fileIn.close();
			return null;
		}

		if (versionNumber >= 5) { // newer
			// versions
			// of file
			// type
			int size2 = 0;
			buffer = ByteBuffer.wrap(new byte[4]);
			for (i = 0; i < 4; i++) {
				buffer.put((byte) buf.read());
			}
			buffer.rewind();
			size2 = buffer.getInt();
			Debugger.print("thumb size = ", size2);

			if (size2 < 0) {
				// TODO: possibly rewind file input
				// stream
				fileIn.close();
				return null;
			}

			buffer = ByteBuffer.wrap(new byte[size2]);
			for (i = 0; i < size2; i++) {
				buffer.put((byte) buf.read());
			}
			// A zero-length thumbnail makes BitmapFactory return null.
			Bitmap bmp = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.array().length);
			buf.close();
			fileIn.close();
			return bmp;
		}

		buf.close();
		fileIn.close();
		return null;
	}

	/**
	 * Like loadThumb, but it reads past the thumbnail and decodes the preview that follows it.
	 */
	public static Bitmap loadPreview(String dir, String name) throws IOException {
		Debugger.print("Loading preview");
		Debugger.print("dir = " + dir);
		Debugger.print("name = " + name);
		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, name + (name.endsWith(".design") ? "" : ".design"));
		if (fileIn == null) {
			return null;
		}
		BufferedInputStream buf = new BufferedInputStream(fileIn);
		java.nio.channels.FileChannel channel = fileIn.getChannel();
		long size = channel.size();

		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);

		int versionNumber = 1;

		int i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in int
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			versionNumber = buffer.getInt();
			Debugger.print("version = " + versionNumber);
		} else {
			fileIn.close();
			return null;
		}

		if (versionNumber >= 5) { // newer
			// versions
			// of file
			// type
			int size2 = 0;
			buffer = ByteBuffer.wrap(new byte[4]);
			for (i = 0; i < 4; i++) {
				buffer.put((byte) buf.read());
			}
			buffer.rewind();
			size2 = buffer.getInt();
			Debugger.print("thumb size = ", size2);

			if (size2 < 0) {
				// TODO: possibly rewind file input
				// stream
				fileIn.close();
				return null;
			}

			// skip the thumbnail
			buffer = ByteBuffer.wrap(new byte[size2]);
			for (i = 0; i < size2; i++) {
				buffer.put((byte) buf.read());
			}

			size2 = 0;
			buffer = ByteBuffer.wrap(new byte[4]);
			for (i = 0; i < 4; i++) {
				buffer.put((byte) buf.read());
			}

			buffer.rewind();
			size2 = buffer.getInt();
			Debugger.print("preview size = ", size2);

			if (size2 < 0) {
				// TODO: possibly rewind file input
				// stream
				fileIn.close();
				return null;
			}

			buffer = ByteBuffer.wrap(new byte[size2]);
			for (i = 0; i < size2; i++) {
				buffer.put((byte) buf.read());
			}

			Bitmap bmp = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.array().length);

			buf.close();
			fileIn.close();

			return bmp;
		}

		buf.close();
		fileIn.close();
		return null;
	}

	/**
	 * True only when the file's version is 5 or more, the first version that stores a thumbnail
	 * and preview. Nothing past the version is read.
	 */
	public static boolean hasPreview(String dir, String name) throws IOException {
		if (dir == null || name == null) {
			return false;
		}
		Debugger.print("Checking Preview");
		Debugger.print("dir = " + dir);
		Debugger.print("name = " + name);
		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, name + (name.endsWith(".design") ? "" : ".design"));
		if (fileIn == null) {
			return false;
		}
		BufferedInputStream buf = new BufferedInputStream(fileIn);
		java.nio.channels.FileChannel channel = fileIn.getChannel();
		long size = channel.size();

		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);

		int versionNumber = 1;

		int i = buf.read();
		buffer.put((byte) i);
		if (i != -1) {
			i = buf.read();// read in int
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			i = buf.read();
			buffer.put((byte) i);
			buffer.rewind();
			versionNumber = buffer.getInt();
			Debugger.print("version = " + versionNumber);
		} else {
			fileIn.close();
			return false;
		}
		buf.close();
		fileIn.close();

		return (versionNumber >= 5);
	}

	/**
	 * Fills temp with the background colour, creating a screen-sized temp if none exists; tCanvas
	 * is left as it is.
	 */
	public static void drawBackgroundToTemp() {
		if (temp == null) {
			temp = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Config.ARGB_8888);
		}
		temp.eraseColor(background);
	}

	/**
	 * Clears temp and paints layer i alone into it through a fresh tCanvas, so tCanvas points at
	 * temp afterwards; i must be a valid index.
	 */
	public static void drawLayerToTemp(int i) {
		if (temp != null) {
			temp.eraseColor(0x00000000);
		} else {
			temp = Bitmap.createBitmap(Camera.screen_w, Camera.screen_h, Config.ARGB_8888);
		}
		tCanvas = new Canvas(temp);
		layers.get(i).draw(tCanvas);
	}

}
