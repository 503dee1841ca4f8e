/*
 * Holds an ordered list of PaintTracer paints and a layering mode (order), and draws paths or text
 * with every paint in turn. Color, alpha and size setters change the main paint for the mode, then
 * rebuild the secondary stroke paint through applyLawsToStroke, which offsets the main color by
 * colorDist in ARGB or HSV and sets a width that is either absolute or relative to size. save
 * writes fixed 4-byte big-endian fields followed by each paint's own record, and load reads them
 * back in the same order. The contains overloads hit-test a point or an eraser region against a
 * path, and recreate infers the mode and sizes from one or two paints.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import custom.utils.Point;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Style {
	/**
	 * The setters below treat index 0 as the main paint, except order 3 with two paints, where
	 * index 1 is the fill and index 0 is the derived stroke.
	 */
	public int order = 3;
	// if 0 = fill
	// else if 1 = same as fill, but is a stroke
	// else if 2 = fill below stroke
	// else if 3 = stroke below fill,
	// else if 4 = left+right strokes
	public boolean strokeColorIsRelative = true;
	/**
	 * When true the derived stroke width is size * strokeSize, otherwise strokeSize is used as a
	 * width in pixels.
	 */
	public boolean strokeSizeIsRelative = false;
	/**
	 * colorLaw is not part of the saved record, so a loaded style keeps 1.
	 */
	public int colorLaw = 1; // 1 for hsv, 0 for alpharedgreenblue
	/**
	 * List order is drawing order, so later paints cover earlier ones.
	 */
	public List<PaintTracer> paints = new LinkedList<PaintTracer>();

	public float size = 1f;
	/**
	 * In relative mode these are offsets added to the main color. With the default {0,180,0,0}
	 * under HSV, an opaque red fill (hue 0) gives an opaque cyan stroke (hue 180). In absolute
	 * mode they are cast to ints and packed directly as a,r,g,b.
	 */
	float[] colorDist = { 0f, 180, 0f, 0f }; // alpha r g b or alpha h s v
	public float strokeSize = 10;
	/**
	 * This is the minimum stroke width at draw time: a 0.5 px paint is drawn 2 px wide.
	 */
	float pin = 2f;

	public Style() {
	}

	public Style(PaintTracer aPaint) {
		// Same inference as recreate for a single paint: a STROKE paint gives order 1, anything
		// else gives order 0.
		size = aPaint.getStrokeWidth();
		if (aPaint.getStyle() == Paint.Style.STROKE)
			order = 1;
		else
			order = 0;
		paints.add(aPaint);
	}

	public Style(List<PaintTracer> someOfPaints) {
		// The given list becomes this style's list without a copy, so changes made through either
		// reference are seen by both. order stays at its default of 3.
		paints = someOfPaints;
	}

	public void add(PaintTracer pt) {
		paints.add(pt);
	}

	public void clear() {
		paints.clear();
	}

	public void drawPath(Canvas canvas, Path p) {
		for (PaintTracer pt : paints)
			drawPath(canvas, p, pt);
	}

	private void drawPath(Canvas canvas, Path p, PaintTracer pt) {
		// Drawing goes through a copy so that the width floor and shadow layer never alter the
		// stored paint.
		PaintTracer pnt = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		pnt.set(pt);
		if (pnt.getStrokeWidth() < pin)
			pnt.setStrokeWidth(pin);

		if (pnt.hasSpecial()) {
			Path p2 = p;
			// When PaintManager.cut is set, special paints draw the path returned by
			// ClipManager.cutSpecial. They are drawn between ClipManager.restoreAll and
			// ClipManager.cutAll, so the canvas state those calls set is put back for the next
			// paint.
			if (PaintManager.cut)
				p2 = ClipManager.cutSpecial(p);
			ClipManager.restoreAll(canvas);
			pnt.applyShadowLayer();
			canvas.drawPath(p2, pnt);
			pnt.clearShadowLayer();
			ClipManager.cutAll(canvas);
		} else {
			pnt.applyShadowLayer();
			canvas.drawPath(p, pnt);
			pnt.clearShadowLayer();
		}
	}

	public void drawText(final Canvas canvas, final String txt) {
		// The outline is built from the first paint's text settings, starting at (0, 0), and then
		// drawn with all paints. An empty paint list makes get(0) throw.
		PaintTracer pt = paints.get(0);
		PathTracer temp = new PathTracer();
		pt.getTextPath(txt, 0, txt.length(), 0f, 0f, temp);
		drawPath(canvas, temp);
	}

	public void save(FileOutputStream fo) throws IOException {
		// Record layout: order (int), the two flags as shorts each padded to 4 bytes, size,
		// strokeSize, the four colorDist floats, the paint count, then each paint's record.
		// ByteBuffer is big-endian by default.
		fo.write((ByteBuffer.allocate(4).putInt(order)).array());
		fo.write((ByteBuffer.allocate(4).putShort((short) (strokeColorIsRelative ? 1
				: 0))).array());
		fo.write((ByteBuffer.allocate(4).putShort((short) (strokeSizeIsRelative ? 1
				: 0))).array());
		fo.write((ByteBuffer.allocate(4).putFloat(size)).array());
		fo.write((ByteBuffer.allocate(4).putFloat(strokeSize)).array());
		fo.write((ByteBuffer.allocate(4).putFloat(colorDist[0])).array());
		fo.write((ByteBuffer.allocate(4).putFloat(colorDist[1])).array());
		fo.write((ByteBuffer.allocate(4).putFloat(colorDist[2])).array());
		fo.write((ByteBuffer.allocate(4).putFloat(colorDist[3])).array());
		fo.write((ByteBuffer.allocate(4).putInt(paints.size())).array());
		for (PaintTracer pt : paints)
			pt.save(fo);
	}

	public static Style load(BufferedInputStream buf) throws IOException {
		Style s = new Style();
		int i;
		ByteBuffer intArray = ByteBuffer.wrap(new byte[4]);
		// Only the first byte of each field is checked for end of stream. If that byte is -1, the
		// style is returned with the fields read so far and defaults for the rest.
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.order = intArray.getInt();
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		// getShort reads the first two of the four bytes, matching save's putShort.
		s.strokeColorIsRelative = (intArray.getShort() == 1 ? true : false);
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.strokeSizeIsRelative = (intArray.getShort() == 1 ? true : false);
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.size = intArray.getFloat();

		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.strokeSize = intArray.getFloat();
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.colorDist[0] = intArray.getFloat();
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.colorDist[1] = intArray.getFloat();
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.colorDist[2] = intArray.getFloat();
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		s.colorDist[3] = intArray.getFloat();
		intArray = ByteBuffer.wrap(new byte[4]);
		i = buf.read();
		intArray.put((byte) i);
		if (i == -1)
			return s;
		for (i = 1; i < 4; i++)
			intArray.put((byte) buf.read());
		intArray.rewind();
		// Each PaintTracer reads its own record from the same stream, so the paints must follow
		// the header in saved order.
		int p = intArray.getInt();
		for (i = 0; i < p; i++) {
			PaintTracer pt = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
			pt.load(buf);
			s.add(pt);
		}
		// For order 3 with at least two paints, the special values of the first two paints are
		// swapped. Paint 0, the stroke, is then rebuilt from the fill at index 1, so its width and
		// color follow the loaded laws.
		if (s.order == 3 && s.paints.size() > 1) {
			int temp = s.paints.get(0).special;
			s.paints.get(0).special = s.paints.get(1).special;
			s.paints.get(1).special = temp;
			s.applyLawsToStroke(s.paints.get(0));
		}

		return s;
	}

	public void set(Style s) {
		// Every field, including colorLaw, is copied, and each paint is copied into a new
		// PaintTracer so the two styles share no paint objects.
		order = s.order;

		size = s.size;
		strokeSize = s.strokeSize;

		colorDist[0] = s.colorDist[0];
		colorDist[1] = s.colorDist[1];
		colorDist[2] = s.colorDist[2];
		colorDist[3] = s.colorDist[3];

		strokeColorIsRelative = s.strokeColorIsRelative;
		strokeSizeIsRelative = s.strokeSizeIsRelative;
		colorLaw = s.colorLaw;

		paints.clear();
		for (PaintTracer pt : s.paints) {
			PaintTracer pnt = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
			pnt.set(pt);
			paints.add(pnt);
		}
	}

	public void transform(float ratio) {
		// Scales every length, e.g. a ratio of 2 turns a 10 px strokeSize into 20 px.
		size *= ratio;
		strokeSize *= ratio;
		for (PaintTracer pt : paints)
			pt.transform(ratio);
	}

	public void applyShadowLayer() {
		for (PaintTracer pt : paints)
			pt.applyShadowLayer();
	}

	public void clearShadowLayer() {
		for (PaintTracer pt : paints)
			pt.clearShadowLayer();
	}

	public float measureText(String txt) {
		// Uses the first paint's text settings. With no paints it returns 2000.
		if (!paints.isEmpty())
			return paints.get(0).measureText(txt);
		else
			return 2000f;
	}

	public boolean hasFill() {
		// Only a paint whose style is exactly FILL counts, so FILL_AND_STROKE does not.
		for (PaintTracer pt : paints)
			if (pt.getStyle() == Paint.Style.FILL)
				return true;
		return false;
	}

	public boolean hasStroke() {
		// Only a paint whose style is exactly STROKE counts.
		for (PaintTracer pt : paints)
			if (pt.getStyle() == Paint.Style.STROKE)
				return true;
		return false;
	}

	public void clearEffects() {
		for (PaintTracer pt : paints)
			pt.clearEffects();
	}

	public void setXfermode(PorterDuffXfermode pdx) {
		for (PaintTracer pt : paints)
			pt.setXfermode(pdx);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// SIZE + COLOR HANDLING

	public void setColor(int c) {
		// An empty list is ignored. The main paint's color is set before applyLawsToStroke because
		// relative stroke colors are computed from getColor(), which reads the main paint.
		if (paints.isEmpty())
			return;
		switch (order) {
		case 2:
			// fill below stroke
			paints.get(0).setColor(c);
			if (paints.size() > 1) {
				applyLawsToStroke(paints.get(1));
			}
			break;
		case 3:
			// stroke below fill
			if (paints.size() > 1) {
				paints.get(1).setColor(c);
				applyLawsToStroke(paints.get(0));
			} else {
				paints.get(0).setColor(c);
			}
			break;
		case 4:
			// left and right
			paints.get(0).setColor(c);
			if (paints.size() > 1)
				applyLawsToStroke(paints.get(1));
			break;
		case 1: // stroke
		case 0 : // fill
		default:
			paints.get(0).setColor(c);
			break;
		}
	}

	public void setSize(float f) {
		size = f;
		// Order 0 only stores the size, order 1's stroke paint takes it as its width, and the
		// others resize the stroke paint through applyLawsToStroke.
		switch (order) {
		case 1:
			paints.get(0).setStrokeWidth(f);
			break;
		case 2:
			// fill below stroke
			if (paints.size() > 1)
				applyLawsToStroke(paints.get(1));
			break;
		// When strokeSizeIsRelative is false, the width stays at strokeSize and only the stroke
		// color is reapplied.
		case 3:
			// stroke below fill
			if (paints.size() > 1)
				applyLawsToStroke(paints.get(0));
			break;
		case 4:
			// left and right
			if (paints.size() > 1)
				applyLawsToStroke(paints.get(1));
			break;
		}
	}

	public float getSize() { return size; }

	public void setAlpha(int alpha) {
		if (paints.isEmpty())
			return;
		// Same routing as setColor. Rebuilding the stroke lets the colorDist[0] alpha offset
		// follow the new alpha.
		switch (order) {
		case 2:
			paints.get(0).setAlpha(alpha);
			if (paints.size() > 1)
				applyLawsToStroke(paints.get(1));
			break;
		case 3:
			if (paints.size() > 1) {
				paints.get(1).setAlpha(alpha);
				applyLawsToStroke(paints.get(0));
			} else {
				paints.get(0).setAlpha(alpha);
			}
			break;
		case 4:
			// left and right
			paints.get(0).setAlpha(alpha);
			if (paints.size() > 1)
				applyLawsToStroke(paints.get(1));
			break;
		case 1:
		case 0:
		default:
			paints.get(0).setAlpha(alpha);
			break;
		}
	}

	public int getColor() {
		// Returns the main paint's color, which is the base that relative strokes are offset from.
		// Returns 0 when there are no paints.
		if (paints.isEmpty())
			return 0;
		switch (order) {
		case 2:
			// fill below stroke
			return paints.get(0).getColor();
		case 3:
			// stroke below fill
			if (paints.size() > 1)
				return paints.get(1).getColor();
			else
				return paints.get(0).getColor();
		case 4:
			// left and right
			return paints.get(0).getColor();
		case 1:
		case 0:
		default:
			return paints.get(0).getColor();
		}
	}

	public int getAlpha() {
		if (paints.isEmpty())
			return 0;
		switch (order) {
		case 2:
			return paints.get(0).getAlpha();
		case 3:
			if (paints.size() > 1)
				return paints.get(1).getAlpha();
			else
				return paints.get(0).getAlpha();
		case 4:
			return paints.get(0).getAlpha();
		case 1:
		case 0:
		default:
			return paints.get(0).getAlpha();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// ICON HANDLING

	public void drawThumb(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float p = 0.8f;
		// The rectangle covers 80% of the canvas, centered: a 100x50 canvas gives (10,5)-(90,45).
		RectF rect = new RectF(w / 2 - w * p / 2, h / 2 - h * p / 2, w / 2 + w
				* p / 2, h / 2 + h * p / 2);
		PathTracer path = new PathTracer();
		path.addRect(rect, Path.Direction.CW);
		Style copy_style = new Style();
		// The path is drawn through a deep copy made by set.
		copy_style.set(this);
		copy_style.drawPath(canvas, path);
	}

	// colorlaw: 0 for argb, 1 for hsv
	public void applyLawsToStroke(PaintTracer spnt) {
		// Relative example: size 4 and strokeSize 1.5 give a 6 px stroke.
		if (strokeSizeIsRelative)
			spnt.setStrokeWidth(size * strokeSize);
		else
			spnt.setStrokeWidth(strokeSize);

		if (strokeColorIsRelative) {
			// The offsets apply to the fill's current color, so repeated calls give the same
			// stroke color. A paint not yet in this style is a fresh copy of the fill.
			int c0 = paints.contains(spnt) ? getColor() : spnt.getColor();
			int c = -1;
			int a0 = Math.round(Color.alpha(c0));
			int a;
			// ARGB example: base (255,100,50,10) with offsets {-55,20,0,300} gives
			// (200,120,50,255), because each channel is clamped to 0–255. Any other colorLaw
			// leaves c at -1, which as an ARGB int is opaque white.
			if (colorLaw == 0) {
				int r0 = Math.round(Color.red(c0));
				int g0 = Math.round(Color.green(c0));
				int b0 = Math.round(Color.blue(c0));
				a = (int) pin(a0 + colorDist[0], 0f, 255f);
				r0 = (int) pin(r0 + colorDist[1], 0f, 255f);
				g0 = (int) pin(g0 + colorDist[2], 0f, 255f);
				b0 = (int) pin(b0 + colorDist[3], 0f, 255f);
				c = Color.argb(a, r0, g0, b0);
			} else if (colorLaw == 1) {
				// Alpha is offset separately because the HSV conversion ignores it. Saturation and
				// value are clamped to 0–1, and hue is wrapped.
				a = (int) pin(a0 + colorDist[0], 0f, 255f);
				float[] hsv = new float[3];
				Color.colorToHSV(c0, hsv);
				hsv[0] = rotate(hsv[0] + colorDist[1], 0, 360);
				hsv[1] = pin(hsv[1] + colorDist[2], 0f, 1f);
				hsv[2] = pin(hsv[2] + colorDist[3], 0f, 1f);
				int temp = Color.HSVToColor(hsv);
				c = Color.argb(a, Color.red(temp), Color.green(temp),
						Color.blue(temp));
			}

			spnt.setColor(c);
		} else {
			// Values are truncated, not clamped. The default {0,180,0,0} gives alpha 0, a fully
			// transparent stroke.
			int a = (int) colorDist[0];
			int r = (int) colorDist[1];
			int g = (int) colorDist[2];
			int b = (int) colorDist[3];
			int c = Color.argb(a, r, g, b);
			spnt.setColor(c);
		}

	}

	/**
	 * Wraps once across the range: 370 becomes 10 and -30 becomes 330.
	 */
	private static float rotate(float i, final int min, final int max) {
		if (i < min)
			i = max - (min - i);
		if (i > max)
			i = min + (i - max);
		return i;
	}

	/**
	 * Clamps to [min, max]: 300 with range 0–255 gives 255.
	 */
	private static float pin(float i, final float min, final float max) {
		if (i < min)
			i = min;
		if (i > max)
			i = max;
		return i;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// HIT-testing functions

	public boolean contains(int x, int y, PathTracer cache_path) {

		{
			// Bounds come from the path geometry, widened by the largest hit radius, so points
			// outside them are rejected before the finer tests.
			RectF bounds = new RectF();
			cache_path.computeBounds(bounds, false);
			float margin = 10;
			for (PaintTracer pt : paints)
				margin = Math.max(margin, pt.getStrokeWidth() / 2);
			bounds.inset(-margin, -margin);
			if (!bounds.contains(x, y))
				return false;
		}

		// Stroke-only orders are hit by distance to the path alone. For order 4 the wider of the
		// two strokes is chosen: in relative mode paint 1 is wider when the multiplier exceeds 1,
		// and in absolute mode strokeSize is compared with paint 0's width.
		if (order == 1 || order == 4) {
			// just stroke
			PaintTracer cache_paint;
			if (order == 1) {
				cache_paint = paints.get(0);
			} else {
				if (strokeSizeIsRelative) {
					if (strokeSize > 1) {
						cache_paint = paints.get(1);
					} else {
						cache_paint = paints.get(0);
					}
				} else {
					if (strokeSize > paints.get(0).getStrokeWidth()) {
						cache_paint = paints.get(1);
					} else {
						cache_paint = paints.get(0);
					}
				}
			}
			final Point closest_point = cache_path.getClosestPoint(
					new Point(x, y), 5.0f);
			// The cast binds before the division, so a 25.9 px stroke gives 25 / 2 = 12. Anything
			// under 10 is raised to 10.
			int sw = (int) cache_paint.getStrokeWidth() / 2;
			if (sw < 10)
				sw = 10;
			if (Math.sqrt(Math.pow(closest_point.x - x, 2)
					+ Math.pow(closest_point.y - y, 2)) < sw) {
				return true;
			}
		} else {
			// stroke test
			if (order != 0) {
				PaintTracer cache_paint = null;

				if (!paints.isEmpty()) {
					if (order == 3) {
						cache_paint = paints.get(0);
					} else if (paints.size() > 1) {
						cache_paint = paints.get(1);
					}
				}
				if (cache_paint != null) {
					final Point closest_point = cache_path.getClosestPoint(
							new Point(x, y), 5.0f);
					int sw = (int) cache_paint.getStrokeWidth() / 2;
					if (sw < 10)
						sw = 10;
					if (Math.sqrt(Math.pow(closest_point.x - x, 2)
							+ Math.pow(closest_point.y - y, 2)) < sw) {
						return true;
					}
				}
			}

			Region r = new Region();
			// The path is rasterized into a region clipped to the screen rectangle from Camera, so
			// points outside the screen never hit in this step.
			r.setPath(cache_path, new Region(0, 0, Camera.screen_w,
					Camera.screen_h));
			if (r.contains(x, y))
				return true;
		}
		return false;
	}

	public boolean contains(Region r, PathTracer cache_erase_path,
			PathMeasure cache_erase_measure, PathTracer cache_path,
			RectF cache_path_bounds) {
		// Boxes pass when they intersect, when one contains the other or when one spans the other
		// along an axis.
		RectF bounds = new RectF();
		cache_path.computeBounds(bounds, false);

		// only continue when the bounding boxes overlap along an axis
		if (cache_path_bounds.contains(bounds) || bounds.contains(cache_path_bounds)
				|| RectF.intersects(cache_path_bounds, bounds))
			;
		else if (cache_path_bounds.left > bounds.left
				&& cache_path_bounds.right < bounds.right)
			;
		else if (cache_path_bounds.right > bounds.right
				&& cache_path_bounds.left < bounds.left)
			;
		else if (cache_path_bounds.top > bounds.top
				&& cache_path_bounds.bottom < bounds.bottom)
			;
		else if (cache_path_bounds.bottom > bounds.bottom
				&& cache_path_bounds.top < bounds.top)
			;
		else
			return false;

		// For stroke-only orders the path is replaced by its stroke outline, at least 10 px wide,
		// so the sampling below tests the stroke's area rather than its centerline.
		if (order == 1 || order == 4) {
			// just stroke
			PaintTracer cache_paint;
			if (order == 1) {
				cache_paint = paints.get(0);
			} else {
				if (strokeSizeIsRelative) {
					if (strokeSize > 1) {
						cache_paint = paints.get(1);
					} else {
						cache_paint = paints.get(0);
					}
				} else {
					if (strokeSize > paints.get(0).getStrokeWidth()) {
						cache_paint = paints.get(1);
					} else {
						cache_paint = paints.get(0);
					}
				}
			}
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.set(cache_paint);
			if (p.getStrokeWidth() < 10)
				p.setStrokeWidth(10);
			PathTracer temp = new PathTracer();
			p.getFillPath(cache_path, temp);
			cache_path = temp;
		}
		// Two sampled tests follow, each stepping one unit of length: points along this path
		// inside the eraser region, then points along the eraser path inside this path's region.
		// Either hit returns true, and a zero-length path skips its loop.
		float[] pos = new float[2];
		float erase_len = cache_erase_measure.getLength();
		{
			PathMeasure measure = new PathMeasure(cache_path, false);
			float measure_len = measure.getLength();
			for (int j = 0; j < measure_len; j++) { // test all coords
				measure.getPosTan(j, pos, null);
				if (r.contains((int) pos[0], (int) pos[1])) {
					return true;
				}
			}
		}

		Region r2 = new Region();
		r2.setPath(cache_path,
				new Region(0, 0, Camera.screen_w, Camera.screen_h));
		for (int j = 0; j < erase_len; j++) {
			cache_erase_measure.getPosTan(j, pos, null);
			if (r2.contains((int) pos[0], (int) pos[1])) {
				return true;
			}
		}

		return false;
	}

	public void clampEffects() {
		for (PaintTracer pt : paints)
			pt.clampEffects();
	}

	public synchronized void populateSwatch(Swatch swatch) {
		// Holds both this object's lock and the list's lock while the paints add their colors to
		// the swatch.
		synchronized (paints) {
			for (PaintTracer pt : paints)
				pt.populateSwatch(swatch);
		}
	}

	public void replaceAllColors(int color, int replacement_color) {
		// Only the list is locked here, and each paint does its own replacement.
		synchronized (paints) {
			for (PaintTracer pt : paints)
				pt.replaceAllColors(color, replacement_color);
		}
	}

	public void setTextAttributes(Typeface tf, float textSize, int align,
			float hScale, float hSkew, boolean bold, boolean italic) {
		for (PaintTracer pt : paints) {
			pt.setTypeface(tf);
			// 0, 1 and 2 map to LEFT, CENTER and RIGHT; any other value keeps the paint's current
			// alignment.
			if (align == 0)
				pt.setTextAlign(Paint.Align.LEFT);
			else if (align == 1)
				pt.setTextAlign(Paint.Align.CENTER);
			else if (align == 2)
				pt.setTextAlign(Paint.Align.RIGHT);
			pt.setTextSize(textSize);
			pt.setTextScaleX(hScale);
			// italic overrides hSkew with a fixed skew of -0.4.
			if (italic)
				pt.setTextSkewX(-.4f);
			else
				pt.setTextSkewX(hSkew);
			pt.setFakeBoldText(bold);
		}
	}

	public void recreate() {
		// One paint: its width becomes size, and order is 1 for STROKE or 0 otherwise. Two
		// strokes: order 4, with size from the first and strokeSize from the second. A stroke then
		// a fill: order 3, with size from the stroke. A fill then a stroke: order 2, with size and
		// strokeSize both set to the stroke's width. Two fills, no paints or more than two paints
		// leave every field unchanged.
		if (paints.size() == 1) {
			Paint pnt = paints.get(0);
			size = pnt.getStrokeWidth();
			if (pnt.getStyle() == Paint.Style.STROKE)
				order = 1;
			else
				order = 0;
		} else if (paints.size() == 2) {
			Paint pnt_one = paints.get(0);
			Paint pnt_two = paints.get(1);
			if (pnt_one.getStyle() == Paint.Style.STROKE) {
				size = pnt_one.getStrokeWidth();
				if (pnt_two.getStyle() == Paint.Style.STROKE) {
					strokeSize = pnt_two.getStrokeWidth();
					order = 4;
				} else
					order = 3;
			} else {
				if (pnt_two.getStyle() == Paint.Style.STROKE) {
					size = pnt_two.getStrokeWidth();
					strokeSize = pnt_two.getStrokeWidth();
					order = 2;
				}
			}
		}
	}
}
