package custom.utils;

import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A 2D point. pressure is only used by the design tools (SmoothTool writes a 0..1 fraction into it).
 */
public class Point {
    public float x;
    public float y;
    public float pressure;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point copy() {
        return new Point(x, y);
    }

    /** Maps the point in place through the matrix. */
    public void transform(Matrix matrix) {
        float[] pts = {x, y};
        matrix.mapPoints(pts);
        x = pts[0];
        y = pts[1];
    }

    /** Writes 8 bytes: x and y as big-endian floats. */
    public void save(FileOutputStream fo) throws IOException {
        fo.write(ByteBuffer.allocate(8).putFloat(x).putFloat(y).array());
    }

    /** Reads exactly the 8 bytes save wrote. */
    public void load(BufferedInputStream buf) throws IOException {
        byte[] b = new byte[8];
        new DataInputStream(buf).readFully(b);
        ByteBuffer buffer = ByteBuffer.wrap(b);
        x = buffer.getFloat();
        y = buffer.getFloat();
    }
}
