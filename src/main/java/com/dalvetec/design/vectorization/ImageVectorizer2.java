/*
 * Turns a bitmap into a DesignGroup of filled BlobStroke shapes by tracing it against the given
 * palette, with tracer settings taken from the static ImageVectorizer fields. One of two
 * post-processing paths then runs. With merge set, differently colored overlaps are cut away,
 * same-colored paths are joined and simplified, and everything is stacked on a full-image base
 * rectangle. Otherwise each traced shape may be grown by its stroked outline and simplified, and
 * shapes may be grouped by color and nesting depth. Progress goes to Main.handler as message 208
 * (arg1 step, arg2 total); any exception is printed and null is returned.
 */
package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.PathSmoother;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ImageVectorizer2 extends Vectorizer {

	/**
	 * Chooses the overlap-subtraction and color-merging branch over the per-object expand/simplify
	 * branch.
	 */
	private boolean merge = false;
	/**
	 * In the non-merge branch, bundles paths of the same color and nesting level into one
	 * sub-group.
	 */
	private boolean mergeAdjacentColors = true;

	@Override
	protected DesignObject imageToVectors(Bitmap input, final int[] palette) {
		try {
	 		Debugger.startTracking();
	 		HashMap<String, Float> options = new HashMap<String, Float>();
	 		// Both tracing error thresholds scale with the shared filter value, e.g. a filter of 5
	 		// gives 1.0 for each.
	 		options.put("ltres",ImageVectorizer.filter*0.2f);
	 		options.put("qtres",ImageVectorizer.filter*0.2f);
	 		options.put("pathomit",(float)ImageVectorizer.minPoints);
	 		options.put("colorsampling",(float)0);
	 		options.put("numberofcolors",(float)palette.length);
	 		options.put("mincolorratio",(float)0);
	 		options.put("colorquantcycles",(float)1);
	 		options.put("scale",(float)1);
	 		options.put("roundcoords",(float)-1);
	 		options.put("blurradius",(float)5);
	 		options.put("blurdelta",(float)20);

 			ImageTracerAndroid.ImageData imageData = ImageTracerAndroid.loadImageData(input);
	 		// Each palette entry becomes an RGBA byte row passed through bytetrans; the tracer
	 		// gets these rows as its color table, so the traced objects carry palette colors.
	 		byte[][] colors = new byte[palette.length][4];
	 		for(int i = 0; i < palette.length; i++) {
	 			int color = palette[i];
	 			colors[i][0] = ImageTracerAndroid.bytetrans((byte)Color.red(color));
                colors[i][1] = ImageTracerAndroid.bytetrans((byte)Color.green(color));
                colors[i][2] = ImageTracerAndroid.bytetrans((byte)Color.blue(color));
                colors[i][3] = ImageTracerAndroid.bytetrans((byte)Color.alpha(color));
	 		}
	 		DesignGroup group = ImageTracerAndroid.imagedataToDesignGroup(imageData, options, colors);

	 		Debugger.stopTracking("ImageVectorizer2: trace bitmap to paths");

	 		if(merge) {
		 		//convert OBJs into ColorPaths
		 		List<ColorPath> paths = new ArrayList<ColorPath>();
		 		// Draining group.objects leaves it empty, and the stacking loop below relies on
		 		// that emptiness to add the topmost path exactly once.
		 		while(!group.objects.isEmpty()) {
		 			DesignObject obj = group.objects.remove(0);
		 			APath path = new APath();
		 			path.addPath(obj.getPath());
		 			int color = obj.getPaintStyle().getColor();
		 			paths.add(new ColorPath(path, color));
		 		}
		 		
		 		int counter = 0;
		 		// Used only as the progress denominator for message 208.
		 		int totalSteps = paths.size() + palette.length * 2;

		 		//subtract each path from the differently colored paths below it
		 		for(int c = paths.size()-1; c > 0; c--) {
		 			ColorPath path1 = paths.get(c);

			 		for(int s = c-1; s >= 0; s--) {
			 			ColorPath path2 = paths.get(s);
			 			if(path1.color != path2.color) {
			 				path2.subtract(path1);
			 			}
			 		}

			 		Message msg = Main.handler.obtainMessage(208);
		            msg.arg1 = counter++;
		            msg.arg2 = totalSteps;
		            Main.handler.sendMessage(msg);
		 		}

		 		//merge paths colored the same
		 		List<ColorPath> mergedPaths = new ArrayList<ColorPath>();
		 		// Each pass takes the first remaining path, appends every later path of the same
		 		// color into it and drops those, leaving one path per distinct color in order of
		 		// first appearance.
		 		while(!paths.isEmpty()) {
		 			ColorPath path = paths.remove(0);
		 			int color = path.color;
		 			List<ColorPath> other = new ArrayList<ColorPath>();
		 			for(ColorPath path2 : paths) {
		 				if(path2.color == color) {
		 					other.add(path2);
		 					path.addPath(path2);
		 				}
		 			}
		 			// Removal happens after the scan so the list is not modified while it is being
		 			// iterated.
		 			for(ColorPath path2 : other) {
		 				paths.remove(path2);
		 			}
		 			mergedPaths.add(new ColorPath(path, color));
		 		}
		 		paths = mergedPaths;

		 		//create a base rectangle in the first color
		 		int sizeX = input.getWidth();
		 		int sizeY = input.getHeight();
		 		// Only the color of the first merged path is kept, for a rectangle covering the
		 		// whole image; if there are no paths, remove(0) throws and the catch returns null.
		 		ColorPath basePath = paths.remove(0);
		 		APath part = new APath();
		 		part.moveTo(0, 0);
		 		part.lineTo(sizeX, 0);
		 		part.lineTo(sizeX, sizeY);
		 		part.lineTo(0, sizeY);
		 		part.close();
		 		ColorPath cp = new ColorPath(part, basePath.color);

		 		int stepCount = (int)paths.size();

		 		if(ImageVectorizer.simplify>0) {
			 		PathSimplifier simplifier = new PathSimplifier(0);
			 		for(int j = 0; j < stepCount; j++) {
			 			ColorPath path = paths.get(j);
		 	    		APath newPath = new APath();
	    				simplifier.simplify(path, newPath, ImageVectorizer.simplify);
						path.set(newPath);

				 		Message msg = Main.handler.obtainMessage(208);
			            msg.arg1 = counter++;
			            msg.arg2 = totalSteps;
			            Main.handler.sendMessage(msg);
			 		}
		 		}

		 		APath grouped = null;

		 		// Walks from the top down, keeping in grouped the union of every path above; each
		 		// lower path absorbs that union and is inserted at index 0. With paths A, B, C: B
		 		// becomes B∪C, then A becomes A∪B∪C, giving the order A, B, C.
		 		for(int p = stepCount-2; p >= 0; p--) {

		 			ColorPath cp2 = paths.get(p+1);

		 			if(grouped == null) {
		 				grouped = new APath();
		 				grouped.addPath(cp2);
		 			}
		 			
		 			ColorPath cp1 = paths.get(p);
		 			cp1.union(grouped);
		 			grouped.set(cp1);

		 			// Empty only on the first pass, so the topmost path is added once, after the
		 			// one below it.
		 			if(group.objects.isEmpty()) {
		 				group.objects.add(new BlobStroke(cp2, cp2.color));
		 			}

		 			group.objects.add(0,new BlobStroke(cp1, cp1.color));

			 		Message msg = Main.handler.obtainMessage(208);
		            msg.arg1 = counter++;
		            msg.arg2 = totalSteps;
		            Main.handler.sendMessage(msg);
		 		}
		 		// The base rectangle goes to index 0, below every other shape.
		 		group.objects.add(0,new BlobStroke(cp, cp.color));
	 		} else {
		 		if(ImageVectorizer.simplify>0.0f) {
		 			DesignGroup group2 = new DesignGroup();
			 		PathSimplifier simplifier = new PathSimplifier(0);
			 		simplifier.normalize = false;
			 		int stepCount = group.objects.size();
			 		new PathSmoother();
			 		for(int j = 0; j < stepCount; j++) {
			 			DesignObject obj = group.objects.get(j);
			 			APath path = obj.getPath();

				 		Area mask = path.convertToArea();
			            // Grows the shape by stroking its outline with width expand*0.5 and
			            // joining that stroke's area with the filled area.
			            Path2D.Float shape = (Path2D.Float) ((MarlinRenderingEngine)MarlinRenderingEngine.getInstance()).createStrokedShape(path.getPath2D(), ImageVectorizer.expand*.5f, 1, 1, 10.0f, null, 0f);
				        APath newPath = new APath();
				        newPath.set(shape);

				        path.union(mask, newPath.convertToArea(), newPath);

		    			APath newPath2 = new APath();
				        // The simplified copy, not the expanded path itself, becomes the new
				        // stroke's geometry.
				        simplifier.simplify(path, newPath2, ImageVectorizer.simplify);

				        int color = obj.getPaintStyle().getColor();
				        BlobStroke stroke = new BlobStroke(newPath2, color);

				        group2.objects.add(stroke);

				        Message msg = Main.handler.obtainMessage(208);
			            msg.arg1 = j;
			            msg.arg2 = stepCount;
			            Main.handler.sendMessage(msg);
				    }
			 		Debugger.stopTracking("ImageVectorizer2: simplify objects");
			 		group = group2;
		 		} else if(ImageVectorizer.expand > 0) {
		 			DesignGroup group2 = new DesignGroup();

			 		int stepCount = group.objects.size();
			 		for(int j = 0; j < stepCount; j++) {
			 			DesignObject obj = group.objects.get(j);
			 			APath path = obj.getPath();

				 		Area mask = path.convertToArea();
			            Path2D.Float shape = (Path2D.Float) ((MarlinRenderingEngine)MarlinRenderingEngine.getInstance()).createStrokedShape(path.getPath2D(), ImageVectorizer.expand*.5f, 1, 1, 10.0f, null, 0f);
				        APath newPath = new APath();
				        newPath.set(shape);
				        path.union(mask, newPath.convertToArea(), newPath);

				        int color = obj.getPaintStyle().getColor();
				        BlobStroke stroke = new BlobStroke(path, color);

				        group2.objects.add(stroke);

				        Message msg = Main.handler.obtainMessage(208);
			            msg.arg1 = j;
			            msg.arg2 = stepCount;
			            Main.handler.sendMessage(msg);
				    }

			 		group = group2;
		 		}

		 		if(mergeAdjacentColors) {
	
		 			Debugger.startTracking();

			 		List<ColorPath> paths = new ArrayList<ColorPath>();
			 		for(DesignObject obj : group.objects) {
			 			APath path = obj.getPath();
			 			int color = obj.getPaintStyle().getColor();
			 			paths.add(new ColorPath(path, color));
			 		}

			 		// Each path gets one level more than the nearest earlier path containing its
			 		// start point; path 0 and paths with no such container stay at 0. Example: if
			 		// path 1 has level 1 and contains path 2's start point, path 2 gets level 2.
			 		// Only the start point is tested.
			 		int size = paths.size();
			 		for(int i = 1; i < size; i++) {

			 			ColorPath path = paths.get(i);
			 			Point p = path.getStartPoint();
			 			int level = 0;

			 			for(int j = i-1; j >= 0; j--) {
			 				ColorPath colorPath = paths.get(j);
			 				if(colorPath.contains(p.x, p.y)) {
			 					level = colorPath.level + 1;
			 					break;
			 				}
			 			}

			 			path.level = level;
			 		}

			 		// Orders by ascending level, breaking ties with hashCode differences, so
			 		// same-level order is not tied to the original list order.
			 		Collections.sort(paths, new Comparator<ColorPath>() {

						@Override
						public int compare(ColorPath path0, ColorPath path1) {
							int level = path0.level - path1.level;
							if(level == 0) {
								level = path0.hashCode() - path1.hashCode();
							}
							return level;
						}
			 		});

					Debugger.stopTracking("Vectorize: marked all levels");

			 		DesignGroup group2 = new DesignGroup();
			 		// Takes the first remaining path and collects every other path with the same
			 		// color and level; a lone path is added directly, otherwise all of them go
			 		// into one sub-group.
			 		while(!paths.isEmpty()) {

						//create design stroke
			 			ColorPath path = paths.remove(0);

			 			List<ColorPath> less = new ArrayList<ColorPath>();

			 			for(ColorPath colorPath : paths) {
			 				if(colorPath.color == path.color && colorPath.level == path.level) {
			 					less.add(colorPath);
			 				}
			 			}

			 			if(less.isEmpty()) {
			 				group2.objects.add(new BlobStroke(path, path.color));
			 			} else {
			 				DesignGroup group3 = new DesignGroup();
			 				group3.objects.add(new BlobStroke(path, path.color));
			 				for(ColorPath colorPath : less) {
			 					// Removing each collected path here keeps it from being emitted a
			 					// second time.
			 					paths.remove(colorPath);
			 					BlobStroke stroke = new BlobStroke(colorPath, colorPath.color);
				 				group3.objects.add(stroke);
			 				}
			 				group2.objects.add(group3);
		 				}
			 		}
			 		group = group2;

					Debugger.stopTracking("Vectorize: combined adjacents");
		 		}
		 		
	 		}

			// Reached only when nothing threw; failures fall through to the null return.
			return group;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
