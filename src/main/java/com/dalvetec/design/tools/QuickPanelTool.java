/*
 * Cuts a rectangular frame into panels by dragging gutter lines across it. init places the frame
 * 10% in from each screen edge. Each drag starts, and ends on release, snapped to the nearest
 * frame side or earlier line. On release, a band spacing wide on each side of the line is
 * subtracted from the frame. draw shows the frame with the pending band already cut, and getPath
 * returns the resulting shape.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.util.ArrayList;
import java.util.List;

public class QuickPanelTool extends Tool {

    /**
     * Frame outline, reduced by each committed gutter.
     */
    private APath frame = new APath();
    private Line line;
    /**
     * Committed lines, which also serve as snap targets for later drags.
     */
    private List<Line> lines = new ArrayList<>();
    /**
     * Half-width of each gutter band, and the outward offset of the snap sides.
     */
    private float spacing = 10;
    private float left, top, right, bottom;

    @Override
    public void init() {
        // Clears earlier cuts; the frame sides come from the screen size.
        lines.clear();
        left = Camera.screen_w * .1f;
        top = Camera.screen_h * .1f;
        right = Camera.screen_w * .9f;
        bottom = Camera.screen_h * .9f;
        frame.reset();
        frame.addRect(left, top, right, bottom, Path.Direction.CCW);
    }

    @Override
    public void onDown(float x, float y) {
        Point pivot = new Point(x, y);
        pivot.transform(Camera.getReverseMatrix());
        pivot.transform(Camera.getReverseGlobalMatrix());
        // The start snaps to the nearest side or line so the cut begins on an edge.
        Point closest = getClosestPoint(pivot.x, pivot.y);
        this.line = new Line(closest, closest.copy());
    }

    @Override
    public void onMove(float x, float y) {
        Point pivot = new Point(x, y);
        pivot.transform(Camera.getReverseMatrix());
        pivot.transform(Camera.getReverseGlobalMatrix());
        // The free end follows the finger without snapping; only onUp snaps it.
        line.init(line.x1, line.y1, pivot.x, pivot.y);
    }

    @Override
    public void onUp(float x, float y) {
        if(line == null) return;
        Point pivot = new Point(x, y);
        pivot.transform(Camera.getReverseMatrix());
        pivot.transform(Camera.getReverseGlobalMatrix());
        Point closest = getClosestPoint(pivot.x, pivot.y);
        line.init(line.x1, line.y1, closest.x, closest.y);
        APath path = getLinePath(line);
        // Cut the band first, then record the line so later drags can snap to it.
        frame.subtract(path);
        lines.add(line);
        line = null;
    }

    /**
     * Builds a quadrilateral with corners offset perpendicular to the line at both ends, spacing
     * on each side; for example, a horizontal line from (0,0) to (100,0) with spacing 10 gives a
     * 100-by-20 band.
     */
    private APath getLinePath(Line line){
        Point p1 = new Point(line.x1, line.y1);
        Point p2 = new Point(line.x2, line.y2);
        float angle = line.getAngle();
        Point pp1 = Line.project(p1, spacing, (float) (angle + Math.PI/2));
        Point pp2 = Line.project(p1, spacing, (float) (angle - Math.PI/2));
        Point pp3 = Line.project(p2, spacing, (float) (angle - Math.PI/2));
        Point pp4 = Line.project(p2, spacing, (float) (angle + Math.PI/2));
        APath path = new APath();
        path.moveTo(pp1.x, pp1.y);
        path.lineTo(pp2.x, pp2.y);
        path.lineTo(pp3.x, pp3.y);
        path.lineTo(pp4.x, pp4.y);
        path.close();
        return path;
    }

    /**
     * Snap targets are the committed lines plus the four frame sides pushed outward by spacing, so
     * a snapped end lies outside the frame and the band reaches past its edge.
     */
    private List<Line> getSidesAndLines(){
        float s = spacing;
        List<Line> lines = new ArrayList<>();
        for(Line line : this.lines) lines.add(line);
        lines.add(new Line(left-s, top-s, right+s, top-s));
        lines.add(new Line(right+s, top-s, right+s, bottom+s));
        lines.add(new Line(right+s, bottom+s, left-s, bottom+s));
        lines.add(new Line(left-s, bottom+s, left-s, top-s));
        return lines;
    }

    private Point getClosestPoint(float x, float y){
        List<Line> lines = getSidesAndLines();
        List<APath> paths = new ArrayList<>();
        for(Line line : lines){
            APath p = new APath();
            p.moveTo(line.x1, line.y1);
            p.lineTo(line.x2, line.y2);
            paths.add(p);
        }
        Point point = new Point(x, y);
        PathSnap.SnapResult result = PathSnap.findSnapPath(x, y, paths);
        // When PathSnap finds no result, the raw point is returned.
        if(result != null) point.set(result.x, result.y);
        return point;
    }

    @Override
    public boolean snapsToGrid() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // With no pending line, the frame is drawn as it is; otherwise a fresh path gets the band
        // cut, so the committed frame is not changed.
        APath overlap = frame;
        if(line != null) {
            APath line = getLinePath(this.line);
            overlap = new APath();
            overlap.set(frame);
            overlap.subtract(line);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        SafePathRenderer.drawPath(canvas, overlap, paint);
    }

    public APath getPath(){
        return frame;
    }
}
