package com.drabelio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drabelio.sketch.brushes.Simple;

import custom.utils.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathTracerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static PathTracer sample() {
		PathTracer p = new PathTracer();
		p.moveTo(-10.5f, 0);
		p.lineTo(100, 0);
		p.quadTo(150, 50, 100, 100);
		p.cubicTo(80, 120, 20, 120, 0, 100);
		p.close();
		return p;
	}

	private static String bounds(PathTracer p) {
		RectF r = new RectF();
		p.computeBounds(r, true);
		return r.toString();
	}

	/** A stroke saved as text and read back through Stroke.createFromString keeps its path. */
	@Test
	public void textRoundTripThroughStrokeFormat() throws Exception {
		PathTracer p = sample();
		Attributes attrs = new Attributes();
		attrs.path = p;
		StringWriter out = new StringWriter();
		BufferedWriter buf = new BufferedWriter(out);
		new Simple(new Style(), false).save(buf, attrs);
		buf.flush();
		String text = p.toString();
		assertTrue(out.toString().endsWith(text));
		assertFalse(text.matches(".*[abpsS\"].*"));

		PathTracer back = Stroke.createFromString(out.toString()).attributes.path;
		assertEquals(text, back.toString());
		assertEquals(7, back.getMoveablePoints().size());
		assertTrue(back.isClosed());
		assertEquals(bounds(p), bounds(back));
	}

	/** The binary record is read exactly, so the next field of the stream follows it. */
	@Test
	public void binaryRoundTripIsSelfDelimiting() throws Exception {
		File f = dir.newFile();
		FileOutputStream fo = new FileOutputStream(f);
		sample().save(fo);
		fo.write(ByteBuffer.allocate(4).putInt(42).array());
		fo.close();

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
		PathTracer p = new PathTracer();
		p.load(in);
		byte[] next = new byte[4];
		assertEquals(4, in.read(next));
		in.close();
		assertEquals(42, ByteBuffer.wrap(next).getInt());
		assertEquals(sample().toString(), p.toString());
		assertEquals(bounds(sample()), bounds(p));
	}

	/** set copies the points; transform moves the trace and the geometry, not the source. */
	@Test
	public void setDeepCopiesAndTransformMovesTrace() {
		PathTracer p = sample();
		PathTracer copy = new PathTracer();
		copy.set(p);
		Matrix m = new Matrix();
		m.setTranslate(10, 20);
		copy.transform(m);
		assertEquals(-10.5f, p.getStartPoint().x, 0);
		assertEquals(-0.5f, copy.getStartPoint().x, 0);
		assertEquals(20f, copy.getStartPoint().y, 0);

		PathTracer dst = new PathTracer();
		p.transform(m, dst);
		assertEquals(copy.toString(), dst.toString());
		// reconstruct draws what the trace holds
		dst.reconstruct();
		assertEquals(bounds(copy), bounds(dst));
	}

	/** The editing steps of StrictLine and PathEditor: cut, curve the new point, back to a corner, delete. */
	@Test
	public void cutConvertAndDeleteKeepIndices() {
		PathTracer path = new PathTracer();
		path.moveTo(0, 0);
		path.lineTo(100, 0);
		path.lineTo(100, 100);

		Point on = path.getClosestPoint(new Point(50, 8), 2);
		path.cut(on, true);
		assertEquals(4, path.getMoveablePoints().size());
		Point cut = path.getMoveablePoint(1);
		assertEquals(50, cut.x, 0.5f);
		assertEquals(0, cut.y, 0.01f);

		// temp holds a copy, so the point is found by its coordinates
		PathTracer temp = new PathTracer();
		temp.set(path);
		assertTrue(temp.isConvertable(cut));
		int i = temp.convertToCurve(cut);
		assertEquals(2, i);
		assertEquals(cut.x, temp.getMoveablePoint(i).x, 0);
		Point handle = temp.getMoveablePoint(i + 1);
		handle.y = 30;
		temp.reconstruct();
		// the straight segment now bends down towards the moved handle
		assertTrue(temp.getClosestPoint(new Point(62, 30), 1).y > 10);
		assertEquals(6, temp.getMoveablePoints().size());
		assertNull(temp.getMoveablePoint(6));
		assertNull(temp.getMoveablePoint(-1));

		temp.convertToAngle(cut);
		assertEquals(path.toString(), temp.toString());

		path.delete(cut);
		assertEquals("M0.0,0.0l100.0,0.0l100.0,100.0", path.toString());
	}

	/** The nearest point is on the path; an empty path has none. */
	@Test
	public void closestPointLiesOnThePath() {
		PathTracer p = new PathTracer();
		assertNull(p.getClosestPoint(new Point(1, 1), 5));
		p.addRect(new RectF(0, 0, 100, 50), android.graphics.Path.Direction.CW);
		Point c = p.getClosestPoint(new Point(-20, 30), 5);
		assertEquals(0, c.x, 0.01f);
		assertEquals(30, c.y, 2.5f);
	}

	/** A saved paint comes back with its inner blur (PaintManager's order, not Android's) and draws the same. */
	@Test
	public void paintSaveLoadKeepsEffect() throws Exception {
		PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(7);
		paint.setBlurMask(6, PaintManager.BLUR_INNER);
		File f = dir.newFile();
		FileOutputStream fo = new FileOutputStream(f);
		paint.save(fo);
		fo.close();

		PaintTracer back = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
		back.load(in);
		assertEquals(-1, in.read());
		in.close();
		assertEquals(PaintManager.SPECIAL_BLUR, back.special);
		assertTrue(back.hasSpecial());
		assertEquals(7f, back.getStrokeWidth(), 0);
		assertNotNull(back.getMaskFilter());

		Bitmap a = draw(paint), b = draw(back);
		assertTrue(a.sameAs(b));
		// inner blur: nothing outside the rectangle, full colour in its middle
		assertEquals(0, Color.alpha(b.getPixel(5, 20)));
		assertEquals(Color.RED, b.getPixel(20, 20));
	}

	private static Bitmap draw(PaintTracer paint) {
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawRect(10, 10, 30, 30, paint);
		return bmp;
	}
}
