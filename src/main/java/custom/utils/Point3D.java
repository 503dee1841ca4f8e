/*
 * A mutable point in three dimensions with public float coordinates.
 */
package custom.utils;

public class Point3D {
    public float x;
    public float y;
    public float z;

    public Point3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
