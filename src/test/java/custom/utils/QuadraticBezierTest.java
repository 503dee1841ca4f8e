package custom.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuadraticBezierTest {

	/** The apex of (0,0)-(50,100)-(100,0) is (50,50); a target past the end gets the end point. */
	@Test
	public void getClosestPointSamplesTheCurveAndItsEnd() {
		QuadraticBezier curve = new QuadraticBezier(0, 0, 50, 100, 100, 0);
		Point apex = curve.getClosestPoint(new Point(50, 80), 1);
		assertEquals(50f, apex.x, 1f);
		assertEquals(50f, apex.y, 1f);
		// The sampling loop stops short of the length, so (100, 0) comes from the separate end check.
		Point end = curve.getClosestPoint(new Point(200, -10), 7);
		assertEquals(100f, end.x, 1e-3f);
		assertEquals(0f, end.y, 1e-3f);
	}
}
