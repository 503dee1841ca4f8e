package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.SmartPoint;

import java.util.List;

/**
 * Point controls of the pen tool.
 */
public class Pen {

	/**
	 * Draws path as a guide line and a 40 by 40 point control centred on each smart point.
	 */
	public static void drawControls(Canvas canvas, PathTracer path, List<SmartPoint> smartPoints) {
		canvas.drawPath(path, GuideLines.paint);
		Drawable control = Container.res.getDrawable(R.drawable.point_control);
		control.setBounds(-20, -20, 20, 20);
		for (SmartPoint p : smartPoints) {
			canvas.save();
			canvas.translate(p.x, p.y);
			control.draw(canvas);
			canvas.restore();
		}
	}
}
