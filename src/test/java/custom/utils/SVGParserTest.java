/*
 * Parses a small SVG document with SVGParser and checks the layers, stroke geometry, paints and
 * rendered bitmap it produces. It then writes those layers out with LayersManager.saveAsSVG and
 * parses the file again. The document is 100 by 80 with a 50-by-40 viewBox, so coordinates and
 * stroke widths come out doubled. The helpers reach through layer, path and stroke lists, reading
 * each shape from the first stroke of its path.
 */
package custom.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintTracer;
import com.drabelio.sketch.Stroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGParserTest {

	/**
	 * The document holds a loose red rectangle, a path inside defs that must produce nothing, and
	 * a group with 0.5 opacity shifted 25 to the right. The group contains a blue-ringed circle
	 * with no fill and a green closed path written with relative and horizontal/vertical commands.
	 */
	private static final String DOC = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"80\" viewBox=\"0 0 50 40\">"
			+ "<rect x=\"5\" y=\"5\" width=\"15\" height=\"10\" fill=\"#f00\"/>"
			+ "<defs><path d=\"M0 0L50 40\"/></defs>"
			+ "<g opacity=\"0.5\" transform=\"translate(25,0)\">"
			+ "<circle cx=\"5\" cy=\"20\" r=\"5\" stroke=\"blue\" stroke-width=\"2\" fill=\"none\"/>"
			+ "<path d=\"m0 30 h10 v5 H0 z\" style=\"fill: rgb(0,255,0); stroke: none\"/></g></svg>";

	private static SVG parse(String doc) {
		return SVGParser.getSVGFromInputStream(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
	}

	private static Stroke stroke(SVG svg, int layer, int index) {
		// Only the first stroke is read; each shape here is checked through that one stroke.
		return svg.layers.get(layer).getPaths().get(index).strokes.get(0);
	}

	private static RectF bounds(Stroke stroke) {
		RectF r = new RectF();
		stroke.attributes.path.computeBounds(r, true);
		return r;
	}

	/**
	 * Loose shapes share a layer, a group is a layer with its opacity, definitions are skipped,
	 * and the viewBox doubles every coordinate and width.
	 */
	@Test
	public void parsesShapesIntoLayersAndDrawsThem() {
		SVG svg = parse(DOC);
		// There are two layers, one for the loose rectangle and one for the group. The defs path
		// adds none.
		assertEquals(2, svg.layers.size());
		assertEquals(1, svg.layers.get(0).getPaths().size());
		assertEquals(0.5f, svg.layers.get(1).opacity, 1e-6);

		// The rectangle at (5,5), 15 by 10, doubled gives (10,10)-(40,30).
		assertEquals(new RectF(10, 10, 40, 30), bounds(stroke(svg, 0, 0)));
		Stroke circle = stroke(svg, 1, 0);
		RectF c = bounds(circle);
		// The circle centre (5,20) shifted by 25 becomes (30,20); doubled, the centre is (60,40)
		// with radius 10. That gives bounds 50 to 70 across and 30 to 50 down. The stroke width
		// does not enter the path bounds.
		assertEquals(50, c.left, 0.01);
		assertEquals(70, c.right, 0.01);
		assertEquals(30, c.top, 0.01);
		assertEquals(50, c.bottom, 0.01);
		PaintTracer ring = circle.attributes.style.paints.get(0);
		assertEquals(1, circle.attributes.style.paints.size());
		assertEquals(Paint.Style.STROKE, ring.getStyle());
		assertEquals(Color.BLUE, ring.getColor());
		// The stroke-width of 2 is doubled by the viewBox scale.
		assertEquals(4f, ring.getStrokeWidth(), 1e-4);
		// m0 30 h10 v5 H0 z spans (0,30)-(10,35). Shifted by 25 this becomes (25,30)-(35,35), and
		// doubled it is (50,60)-(70,70).
		assertEquals(new RectF(50, 60, 70, 70), bounds(stroke(svg, 1, 1)));

		// The bitmap has the document's size of 100 by 80, not the viewBox's 50 by 40.
		Bitmap bitmap = svg.createDrawable();
		assertEquals(100, bitmap.getWidth());
		assertEquals(80, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(25, 20));
		// (60,40) is the circle's centre, inside the ring, and the circle has no fill, so the
		// pixel stays fully transparent.
		assertEquals(0, bitmap.getPixel(60, 40));
		// The group's 0.5 opacity over the green fill gives an alpha near 0x80. The tolerance of 2
		// covers rounding.
		assertEquals(0x80, Color.alpha(bitmap.getPixel(60, 65)), 2);
		assertEquals(0xFF, Color.green(bitmap.getPixel(60, 65)));
		// (70,40) is the ring's rightmost point, on the blue stroke.
		assertEquals(0xFF, Color.blue(bitmap.getPixel(70, 40)));
	}

	/**
	 * What LayersManager.saveAsSVG writes into the SVG folder reads back the way ProjectManager
	 * imports it: the background rect first, then one layer per saved layer with its geometry
	 * and paints.
	 */
	@Test
	public void savedSVGReadsBack() throws Exception {
		// These are the static values the save reads: image size, background and the layers parsed
		// from DOC.
		FileManager.init(RuntimeEnvironment.getApplication());
		Camera.image_w = 100;
		Camera.image_h = 80;
		LayersManager.background = Color.WHITE;
		LayersManager.layers = parse(DOC).layers;
		// The name "round" is written as round.svg in the SVG folder, which is read back below.
		LayersManager.saveAsSVG(RuntimeEnvironment.getApplication(), "round", new Handler(Looper.getMainLooper()));

		SVG svg = SVGParser.getSVGFromInputStream(FileManager.getFileInputStream("SVG", "round.svg"));
		// The background becomes its own first layer, ahead of the two saved layers.
		assertEquals(3, svg.layers.size());
		// The background rectangle covers the whole 100-by-80 image.
		assertEquals(new RectF(0, 0, 100, 80), bounds(stroke(svg, 0, 0)));
		// The bounds stay (10,10)-(40,30) after the round trip, so the saved geometry is not
		// scaled a second time.
		assertEquals(new RectF(10, 10, 40, 30), bounds(stroke(svg, 1, 0)));
		assertEquals(Color.RED, stroke(svg, 1, 0).attributes.style.paints.get(0).getColor());
		Stroke circle = stroke(svg, 2, 0);
		RectF c = bounds(circle);
		assertEquals(50, c.left, 0.01);
		assertEquals(50, c.bottom, 0.01);
		PaintTracer ring = circle.attributes.style.paints.get(0);
		assertEquals(Paint.Style.STROKE, ring.getStyle());
		assertEquals(Color.BLUE, ring.getColor());
		assertEquals(4f, ring.getStrokeWidth(), 1e-4);

		Bitmap bitmap = svg.createDrawable();
		assertEquals(Color.RED, bitmap.getPixel(25, 20));
		// This pixel is now white rather than transparent, because the background rectangle lies
		// under the ring's empty middle.
		assertEquals(Color.WHITE, bitmap.getPixel(60, 40));
		assertEquals(Color.BLUE, bitmap.getPixel(70, 40));
	}
}
