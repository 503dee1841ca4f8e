package custom.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.drabelio.sketch.Layer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeList;

import java.util.LinkedList;
import java.util.List;

/**
 * An SVG document read by SVGParser into the app's own layers, one layer for each top-level group.
 */
public class SVG {

	public List<Layer> layers = new LinkedList<Layer>();
	/**
	 * The document size in pixels, 0 when the document gives none.
	 */
	float width, height;

	/**
	 * Renders the visible layers at the document size, each at its opacity, on a transparent
	 * bitmap. Without a size the bitmap reaches to the right and bottom edges of the drawing.
	 */
	public Bitmap createDrawable() {
		RectF all = new RectF(), r = new RectF();
		for (Layer layer : layers)
			for (StrokeList list : layer.getPaths())
				for (Stroke stroke : list.strokes) {
					stroke.attributes.path.computeBounds(r, true);
					all.union(r);
				}
		int w = (int) Math.ceil(width > 0 ? width : all.right);
		int h = (int) Math.ceil(height > 0 ? height : all.bottom);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (Layer layer : layers) {
			if (!layer.visible)
				continue;
			canvas.saveLayerAlpha(null, (int) (255 * layer.opacity));
			for (StrokeList list : layer.getPaths())
				for (Stroke stroke : list.strokes)
					stroke.brush.redraw(canvas, stroke.attributes);
			canvas.restore();
		}
		return bitmap;
	}
}
