/*
 * Builds a sphere outline template from three great circles, each drawn as four quadratic curves
 * through 3D points. The constructor fills origs with the points and sets rots to the same
 * references, then calls init. constructPath reads only the x and y of rots to draw each ring as a
 * closed contour, so any depth in z is dropped when drawing.
 */
package custom.utils;

import android.graphics.Path;

import com.drabelio.sketch.Template;

public class SphereTemplate extends Template {

    /**
     * Constructs a new sphere template and initializes everything
     * @param x The x position to center the template upon.
     * @param y The y position to center the template upon.
     * @param size The diameter of the sphere.
     */
    public SphereTemplate(int x, int y, int size) {
        // x, y, w and h are inherited from Template; width and height both equal the diameter.
        this.x = x;
        this.y = y;
        w = size;
        h = size;
        // Three groups of eight points lie in the planes x=0, y=0 and z=0. Even offsets are
        // on-curve points at radius size/2 on the axes, and odd offsets are the square's corners
        // used as quadratic controls. size/2 uses integer division, so an odd size loses half a
        // unit.
        origs = new Point3D[] {
                new Point3D(0, -size/2, 0)                           ,
                new Point3D(0, -size/2, size/2)                      ,
                new Point3D(0, 0, size/2)                         ,
                new Point3D(0, size/2, size/2)                       ,
                new Point3D(0, size/2, 0)                            ,
                new Point3D(0, size/2, -size/2)                      ,
                new Point3D(0, 0, -size/2)                        ,
                new Point3D(0, -size/2, -size/2)                     ,

                new Point3D(-size/2, 0, 0)                           ,
                new Point3D(-size/2, 0, size/2)                      ,
                new Point3D(0, 0, size/2)                         ,
                new Point3D(size/2, 0, size/2)                       ,
                new Point3D(size/2, 0, 0)                            ,
                new Point3D(size/2, 0, -size/2)                      ,
                new Point3D(0, 0, -size/2)                           ,
                new Point3D(-size/2, 0, -size/2)                     ,

                new Point3D(-size/2, 0, 0)                           ,
                new Point3D(-size/2, size/2, 0)                      ,
                new Point3D(0, size/2, 0)                         ,
                new Point3D(size/2, size/2, 0)                       ,
                new Point3D(size/2, 0, 0)                            ,
                new Point3D(size/2, -size/2, 0)                      ,
                new Point3D(0, -size/2, 0)                        ,
                new Point3D(-size/2, -size/2, 0)
        };

        // Only references are copied, so rots and origs start out pointing at the same Point3D
        // objects.
        rots = new Point3D[origs.length];
        for (int i=0; i<origs.length; i++) {
            rots[i] = origs[i];
        }

        // Runs after origs and rots are filled.
        init();
    }

    @Override
    public void constructPath(Path path) {
        // Clears earlier contours so that repeated calls do not add rings to the same path.
        path.rewind();

        // Do the vertical slice in the y-z plane
        path.moveTo(rots[0].x, rots[0].y);
        // Each quadTo takes an odd-indexed point as its control and the next even-indexed point as
        // its end; the fourth curve ends at the ring's starting point.
        path.quadTo(rots[1].x, rots[1].y, rots[2].x, rots[2].y);
        path.quadTo(rots[3].x, rots[3].y, rots[4].x, rots[4].y);
        path.quadTo(rots[5].x, rots[5].y, rots[6].x, rots[6].y);
        path.quadTo(rots[7].x, rots[7].y, rots[0].x, rots[0].y);
        path.close();

        // Do the horizontal slice in the x-z plane
        path.moveTo(rots[8].x, rots[8].y);
        path.quadTo(rots[9].x, rots[9].y, rots[10].x, rots[10].y);
        path.quadTo(rots[11].x, rots[11].y, rots[12].x, rots[12].y);
        path.quadTo(rots[13].x, rots[13].y, rots[14].x, rots[14].y);
        path.quadTo(rots[15].x, rots[15].y, rots[8].x, rots[8].y);
        path.close();

        // Do the front facing slice
        path.moveTo(rots[16].x, rots[16].y);
        path.quadTo(rots[17].x, rots[17].y, rots[18].x, rots[18].y);
        path.quadTo(rots[19].x, rots[19].y, rots[20].x, rots[20].y);
        path.quadTo(rots[21].x, rots[21].y, rots[22].x, rots[22].y);
        path.quadTo(rots[23].x, rots[23].y, rots[16].x, rots[16].y);
        path.close();
    }
}
