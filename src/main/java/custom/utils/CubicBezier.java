package custom.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * A cubic Bezier curve from (x1, y1) to (x2, y2) with handles (cx1, cy1) and (cx2, cy2). The twin
 * of QuadraticBezier.
 */
public class CubicBezier {
    public float x1;
    public float y1;
    public float cx1;
    public float cy1;
    public float cx2;
    public float cy2;
    public float x2;
    public float y2;

    public CubicBezier(float x1, float y1, float cx1, float cy1, float cx2, float cy2, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.cx1 = cx1;
        this.cy1 = cy1;
        this.cx2 = cx2;
        this.cy2 = cy2;
        this.x2 = x2;
        this.y2 = y2;
    }

    private Path getPath() {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.cubicTo(cx1, cy1, cx2, cy2, x2, y2);
        return path;
    }

    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(getPath(), paint);
    }

    /**
     * Samples the curve every step units of arc length, and the end point. Like
     * QuadraticBezier.getClosestPoint, a step of zero or less never ends the loop.
     */
    public Point getClosestPoint(Point point, float step) {
        PathMeasure measure = new PathMeasure(getPath(), false);
        float length = measure.getLength();
        float[] pos = new float[2];
        Point closest = null;
        float distance = 0;
        for (float cur = 0; ; cur += step) {
            boolean last = cur >= length;
            measure.getPosTan(last ? length : cur, pos, null);
            float d = (float) Math.hypot(pos[0] - point.x, pos[1] - point.y);
            if (closest == null || d < distance) {
                closest = new Point(pos[0], pos[1]);
                distance = d;
            }
            if (last) return closest;
        }
    }
}
