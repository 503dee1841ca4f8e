/*
 * Base for a guide shape kept as 3D points, turned with rotate and drawn as a thin stroked path at
 * offset x, y. Subclasses fill origs, rots and the path through constructPath. rots must be as
 * long as origs with every entry set before rotate is called, and init should run before the first
 * draw.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import custom.utils.Point3D;

public class Template {

    protected Point3D[] origs;
    //rotated copies of origs
    protected Point3D[] rots;

    protected int x;
    protected int y;
    protected int w;
    protected int h;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path path = new Path();

    public void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f);
        constructPath(path);
    }

    /**
     * Angles are in radians and applied about z, then x, then y, each to the previous result.
     * Rotation always starts from origs, so turns do not accumulate, and zero angles are skipped.
     * E.g. an rz of pi/2 maps (1,0,0) to about (0,1,0).
     */
    public void rotate(float rx, float ry, float rz) {
        int n = origs.length;
        for(int i=0;i < n;i++) {
            Point3D p = origs[i];
            float nx = p.x;
            float ny = p.y;
            float nz = p.z;
            if(rz != 0) {
                nx = (float) (p.x * Math.cos(rz) - p.y * Math.sin(rz));
                ny = (float) (p.x * Math.sin(rz) + p.y * Math.cos(rz));
            }
            if(rx != 0) {
                float ty = ny;
                ny = (float) (ty * Math.cos(rx) - p.z * Math.sin(rx));
                nz = (float) (ty * Math.sin(rx) + p.z * Math.cos(rx));
            }
            if(ry != 0) {
                float tx = nx;
                float tz = nz;
                nx = (float) (tx * Math.cos(ry) + tz * Math.sin(ry));
                nz = (float) (tz * Math.cos(ry) - tx * Math.sin(ry));
            }
            rots[i].x = nx;
            rots[i].y = ny;
            rots[i].z = nz;
        }
        constructPath(path);
    }

    public void constructPath(Path path) {}

    public void onDown(int x, int y) {}
    public void onMove(int x, int y) {}
    public void onUp(int x, int y) {}

    public void onMultiDown(int x1, int y1, int x2, int y2) {}
    public void onMultiMove(int x1, int y1, int x2, int y2) {}
    public void onMultiUp() {}

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(x, y);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
