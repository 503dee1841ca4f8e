package custom.utils;

/**
 * A segment from (x1, y1) to (x2, y2). b is the y-intercept of the infinite line through it (not
 * finite for a vertical line). intersectsAt, getXfromY and getYfromX use the infinite line.
 */
public class Line {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float b;

    public Line(float x1, float y1, float x2, float y2) {
        init(x1, y1, x2, y2);
    }

    public Line(Point a, Point b) {
        init(a, b);
    }

    public void init(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        b = getYfromX(0);
    }

    public void init(Point a, Point b) {
        init(a.x, a.y, b.x, b.y);
    }

    /**
     * Radians from (x1, y1) toward (x2, y2), from 0 to 2 pi, as SymmetryView's rings and
     * ColorButton's wheels read it.
     */
    public float getAngle() {
        double a = Math.atan2(y2 - y1, x2 - x1);
        return (float) (a < 0 ? a + 2 * Math.PI : a);
    }

    public float getLength() {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public Point getCenter() {
        return getPointAtT(0.5f);
    }

    /** t = 0 gives (x1, y1) and t = 1 gives (x2, y2). */
    public Point getPointAtT(float t) {
        return new Point(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
    }

    public float getXfromY(float y) {
        return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
    }

    public float getYfromX(float x) {
        return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
    }

    /** Intersection of the two infinite lines, or null when they are parallel. */
    public Point intersectsAt(Line l) {
        float dx1 = x2 - x1, dy1 = y2 - y1, dx2 = l.x2 - l.x1, dy2 = l.y2 - l.y1;
        float d = dx1 * dy2 - dy1 * dx2;
        if (d == 0) return null;
        float t = ((l.x1 - x1) * dy2 - (l.y1 - y1) * dx2) / d;
        return getPointAtT(t);
    }

    /** Share along the segment of p's foot on the infinite line (0 for a zero-length line). */
    private float tOf(Point p) {
        float dx = x2 - x1, dy = y2 - y1, len2 = dx * dx + dy * dy;
        return len2 == 0 ? 0 : ((p.x - x1) * dx + (p.y - y1) * dy) / len2;
    }

    /** Closest point of the segment to p. */
    public Point getClosestPoint(Point p) {
        return getPointAtT(Math.max(0, Math.min(1, tOf(p))));
    }

    /** Perpendicular distance from p to the infinite line. */
    public static float distanceFromLine(Line line, Point p) {
        Point f = line.getPointAtT(line.tOf(p));
        return (float) Math.hypot(p.x - f.x, p.y - f.y);
    }

    /** Moves p in place onto the infinite line. */
    public static void snap(Line line, Point p) {
        Point f = line.getPointAtT(line.tOf(p));
        p.x = f.x;
        p.y = f.y;
    }

    /** The point at distance d from p in direction angle (radians). */
    public static Point project(Point p, float d, float angle) {
        return new Point(p.x + d * (float) Math.cos(angle), p.y + d * (float) Math.sin(angle));
    }
}
