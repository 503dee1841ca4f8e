package custom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class GeometryTest {

	/** StrictLine and LineGuide null-check intersectsAt: parallel lines have no intersection. */
	@Test
	public void intersectsAtMeetsInfiniteLinesAndGivesNullWhenParallel() {
		Line a = new Line(0, 0, 10, 10);
		assertNull(a.intersectsAt(new Line(0, 5, 10, 15)));
		// The segments do not reach each other; their infinite lines meet at (20, 20).
		Point p = a.intersectsAt(new Line(30, 10, 40, 0));
		assertEquals(20f, p.x, 1e-4f);
		assertEquals(20f, p.y, 1e-4f);
	}

	/** StrictLine snaps the finger onto a line it is within 10 of: the point moves to its foot. */
	@Test
	public void snapMovesThePointOntoTheLine() {
		Line line = new Line(0, 0, 10, 10);
		Point p = new Point(0, 6);
		assertEquals(Math.sqrt(18), Line.distanceFromLine(line, p), 1e-4);
		Line.snap(line, p);
		assertEquals(3f, p.x, 1e-4f);
		assertEquals(3f, p.y, 1e-4f);
		assertEquals(0f, Line.distanceFromLine(line, p), 1e-4f);
	}

	/** Attributes writes points one after another and reads on from the same stream. */
	@Test
	public void pointRecordsReadBackInOrder() throws Exception {
		File f = File.createTempFile("points", ".bin");
		try (FileOutputStream out = new FileOutputStream(f)) {
			new Point(1.5f, -2f).save(out);
			new Point(300f, 0.25f).save(out);
			out.write(ByteBuffer.allocate(4).putInt(7).array());
		}
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
			Point a = new Point(0, 0), b = new Point(0, 0);
			a.load(in);
			b.load(in);
			assertEquals(1.5f, a.x, 0f);
			assertEquals(-2f, a.y, 0f);
			assertEquals(300f, b.x, 0f);
			assertEquals(0.25f, b.y, 0f);
			byte[] tail = new byte[4];
			assertEquals(4, in.read(tail));
			assertEquals(7, ByteBuffer.wrap(tail).getInt());
		}
		f.delete();
	}
}
