/*
 * Holds clip strokes, cut paths and temporary paths in static lists. Each list has its own lock,
 * in addition to the class lock that the synchronized methods take. drawXfer repaints the clips
 * with their brushes, and cutSpecial subtracts the cuts from a path.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;

import com.drabelio.sketch.brushes.Brush;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ClipManager {
	public static int clipNum = 1;
	private static List<Stroke> clips = new LinkedList<Stroke>();
	private static List<PathTracer> cuts = new LinkedList<PathTracer>();
	private static List<PathTracer> temps = new LinkedList<PathTracer>();
	/**
	 * Strokes with no brush are skipped.
	 */
	public synchronized static void drawXfer(Canvas canvas){
		synchronized (clips) {
			for(Stroke stroke: clips){
				Brush brush = stroke.brush;
				if (brush != null){
					brush.redraw(canvas, stroke.attributes);
				}
			}
		}
	}

	/**
	 * Regions are clipped to the image bounds padded by 100 px on each side, so any geometry
	 * outside that box is lost. With no cuts, the result is simply the outline of the path's area.
	 */
	public synchronized static Path cutSpecial(Path path){
		Region clip = new Region(-100, -100, Camera.image_w + 100, Camera.image_h + 100);
		Region r = new Region();
		r.setPath(path, clip);
		synchronized (cuts) {
			for (Path p : cuts) {
				Region r2 = new Region();
				r2.setPath(p, clip);
				r.op(r2, Region.Op.DIFFERENCE);
			}
		}
		return r.getBoundaryPath();
	}

	public static void restoreAll(Canvas canvas){
	}

	public synchronized static void cutAll(Canvas canvas){
	}

	/**
	 * Resets temps, clips and clipNum, but leaves cuts untouched.
	 */
	public synchronized static void clear(){
		synchronized (temps) {
			temps.clear();
		}
		synchronized (clips) {
			clips.clear();
		}
		clipNum = 1;
	}

	/**
	 * Removes the first clip in the Strokes' natural sort order. An empty list is left as it is.
	 */
	public synchronized static void popClip(){
		synchronized (clips) {
			Collections.sort(clips);
			if (!clips.isEmpty()) {
				clips.remove(0);
			}
		}
	}

	public synchronized static void popCut(){
	}

	public static void clearTemps(){
		synchronized (temps) {
			temps.clear();
		}
	}

	public static void addTemp(PathTracer path){
		synchronized (temps) {
			temps.add(path);
		}
	}

	public static void addCut(PathTracer path){
	}

	public static void addClips(Stroke stroke){
		synchronized (clips) {
			clips.add(stroke);
		}
	}
}
