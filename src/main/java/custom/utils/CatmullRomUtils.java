package custom.utils;

/** Catmull-Rom spline helpers. */
public class CatmullRomUtils {

    /**
     * Returns a new array through all the given points, with segments points per span between two
     * neighbours (the ends repeat themselves as outer controls). n points (at least one) give
     * (n-1)*segments+1.
     */
    public static Point[] subdividePoints(Point[] pts, int segments) {
        int n = pts.length;
        Point[] out = new Point[(n - 1) * segments + 1];
        for (int i = 0; i < n - 1; i++) {
            Point p0 = pts[Math.max(i - 1, 0)], p1 = pts[i], p2 = pts[i + 1], p3 = pts[Math.min(i + 2, n - 1)];
            for (int j = 0; j < segments; j++) {
                float t = j / (float) segments, t2 = t * t, t3 = t2 * t;
                out[i * segments + j] = new Point(
                        0.5f * (2 * p1.x + (p2.x - p0.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 + (3 * p1.x - p0.x - 3 * p2.x + p3.x) * t3),
                        0.5f * (2 * p1.y + (p2.y - p0.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 + (3 * p1.y - p0.y - 3 * p2.y + p3.y) * t3));
            }
        }
        out[out.length - 1] = new Point(pts[n - 1].x, pts[n - 1].y);
        return out;
    }
}
