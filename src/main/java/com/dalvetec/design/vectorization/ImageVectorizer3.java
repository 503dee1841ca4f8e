/*
 * Vectorizes a bitmap one palette color at a time. First every pixel is mapped to its nearest
 * palette color. Then, for each color, the input bitmap is overwritten with a white-on-black mask
 * of that color and traced. The white regions become one path, which may be expanded and
 * simplified, and is added as a shape in that color. With combineColors, each mask also takes in
 * the pixels of earlier colors, and the last color is a full-image rectangle. Progress goes to
 * Main.handler as message 208, and errors return null.
 */
package com.dalvetec.design.vectorization;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Message;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.Area;
import com.dalvetec.design.geom.Path2D;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.marlin.MarlinRenderingEngine;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignGroup;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageVectorizer3 extends Vectorizer {

	private boolean combineColors = false;

	/**
	 * Selects where combining happens: in the mask pixels or by path union with the previous blob;
	 * combineMethod is fixed to PIXELS here.
	 */
	private static final int PIXELS = 0, PATHS = 1;
	private int combineMethod = PIXELS;

    public ImageVectorizer3(boolean combineColors) {
    	super();
        this.combineColors = combineColors;
    }

    @Override
    protected DesignObject imageToVectors(Bitmap input, int[] palette) {
        try {

        	int numberofcolors = palette.length;
        	// Reversed order: palette A, B, C gives palette2 C, B, A.
        	int[] palette2 = new int[numberofcolors];
        	for(int i = 0; i < palette.length; i++) {
        		palette2[i] = palette[palette.length-i-1];
        	}

            Debugger.startTracking();
            HashMap<String, Float> options = new HashMap<String, Float>();
            options.put("ltres",ImageVectorizer.filter*0.2f);
            options.put("qtres",ImageVectorizer.filter*0.2f);
            options.put("pathomit",(float)ImageVectorizer.minPoints);
            options.put("colorsampling",(float)0);
            options.put("numberofcolors",(float)numberofcolors);
            options.put("mincolorratio",(float)0);
            options.put("colorquantcycles",(float)1);
            options.put("scale",(float)1);
            options.put("roundcoords",(float)-1);
            options.put("blurradius",(float)5);
            options.put("blurdelta",(float)20);

            int sizeX = input.getWidth();
            int sizeY = input.getHeight();
            int length = sizeX * sizeY;
            int[] image = new int[length];
            input.getPixels(image, 0, sizeX, 0, 0, sizeX, sizeY);

            //map each pixel to the index of its nearest palette color
            int[] colorSampleMap = new int[length];
            // The distance sums absolute channel differences with alpha weighted four times, e.g.
            // red off by 10 and alpha by 5 gives 10 + 20 = 30. The strict less-than keeps the
            // lower index on ties, and an empty palette leaves every pixel at 0.
            for(int pixel = 0; pixel < length; pixel++) {
            	int c = image[pixel];
            	// -1 marks that no palette color has been compared yet.
            	float diff_prev = -1;
            	float diff = diff_prev;
            	int cmap = 0;
            	for(int i = 0; i < numberofcolors; i++) {
            		int c_palet = palette2[i];
            		diff = Math.abs(Color.red(c_palet) - Color.red(c))
            				+ Math.abs(Color.green(c_palet) - Color.green(c))
            				+ Math.abs(Color.blue(c_palet) - Color.blue(c))
            				+ Math.abs(Color.alpha(c_palet) - Color.alpha(c)) * 4.0f;

            		if (diff_prev == -1 || diff < diff_prev) {
            			diff_prev = diff;
            			cmap = i;
            		}
            	}
            	colorSampleMap[pixel] = cmap;
            }

            APath blobPaths = new APath();
            DesignGroup group = new DesignGroup();

            int counter = 0;
            // Progress is sent at the start of each color, so arg1 runs from 0 to
            // numberofcolors-1.
            int totalSteps = numberofcolors * 1;

            // Two-entry tracer table: white for the current color's area, black for everything
            // else.
            byte[][] colors = new byte[2][4];
            colors[0][0] = ImageTracerAndroid.bytetrans((byte)Color.red(0xFFFFFFFF));
            colors[0][1] = ImageTracerAndroid.bytetrans((byte)Color.green(0xFFFFFFFF));
            colors[0][2] = ImageTracerAndroid.bytetrans((byte)Color.blue(0xFFFFFFFF));
            colors[0][3] = ImageTracerAndroid.bytetrans((byte)Color.alpha(0xFFFFFFFF));

            colors[1][0] = ImageTracerAndroid.bytetrans((byte)Color.red(0xFF000000));
            colors[1][1] = ImageTracerAndroid.bytetrans((byte)Color.green(0xFF000000));
            colors[1][2] = ImageTracerAndroid.bytetrans((byte)Color.blue(0xFF000000));
            colors[1][3] = ImageTracerAndroid.bytetrans((byte)Color.alpha(0xFF000000));

            for(int i = 0; i < numberofcolors; i++) {

        		Message msg = Main.handler.obtainMessage(208);
	            msg.arg1 = counter++;
	            msg.arg2 = totalSteps;
	            Main.handler.sendMessage(msg);

                for(int pixel = 0; pixel < length; pixel++) {
                	// With combineColors in PIXELS mode, the mask also includes every pixel mapped
                	// to a lower index, so the mask for index 2 covers indices 0, 1 and 2.
                	if(colorSampleMap[pixel] == i || (combineColors && combineMethod==PIXELS && colorSampleMap[pixel] < i)) {
                		image[pixel] = 0xFFFFFFFF;
                	} else {
                		image[pixel] = 0xFF000000;
                	}
                }
            	// The mask replaces the caller's pixels in input, so input must be a mutable
            	// bitmap and its original content is lost.
            	input.setPixels(image, 0, sizeX, 0, 0, sizeX, sizeY);
            	ImageTracerAndroid.ImageData imageData = ImageTracerAndroid.loadImageData(input);

		 		List<ColorPath> paths = new ArrayList<ColorPath>();

            	// Under combining, the last mask covers every pixel, so a full-image rectangle is
            	// used instead of tracing it.
            	if(combineColors && i == numberofcolors-1) {
            		APath path = new APath();
            		path.addRect(0, 0, sizeX, sizeY, Path.Direction.CCW);
            		paths.add(new ColorPath(path, 0xFFFFFFFF));
            	} else {
                	DesignGroup group2 = ImageTracerAndroid.imagedataToDesignGroup(imageData, options, colors);

            		//convert OBJs into ColorPaths
			 		while(!group2.objects.isEmpty()) {
			 			DesignObject obj = group2.objects.remove(0);
			 			APath path = new APath();
			 			path.addPath(obj.getPath());
			 			int color = obj.getPaintStyle().getColor();
			 			paths.add(new ColorPath(path, color));
			 		}

			 		// Each black path is subtracted from every earlier white path, cutting holes
			 		// where the background lies inside a region.
			 		for(int c = paths.size()-1; c > 0; c--) {
				 		ColorPath path1 = paths.get(c);
				 		if(path1.color != 0xFF000000) continue;
				 		for(int s = c-1; s >= 0; s--) {
				 			ColorPath path2 = paths.get(s);
				 			if(path1.color != path2.color) {
				 				path2.subtract(path1);
				 			}
				 		}
			 		}
            	}

		 		APath blob = new APath();

		 		// Only white paths form the blob; the black paths serve only as the subtractions
		 		// above.
		 		for(ColorPath path : paths) {
		 			if(path.color == 0xFFFFFFFF) {
		 				blob.addPath(path);
		 			}
		 		}
		 		if(ImageVectorizer.expand > 0) {
		 			Area mask = blob.convertToArea();
		            // Same expansion as elsewhere: the outline stroked at width expand*0.5 is
		            // joined with the filled area.
		            Path2D.Float shape = (Path2D.Float) ((MarlinRenderingEngine)MarlinRenderingEngine.getInstance()).createStrokedShape(blob.getPath2D(), ImageVectorizer.expand*.5f, 1, 1, 10, null, 0f);
			        APath newPath = new APath();
			        newPath.set(shape);
			        blob.union(mask, newPath.convertToArea(), newPath);
		 		}

            	if(ImageVectorizer.simplify > 0) {
		 			PathSimplifier simplifier = new PathSimplifier(0);
	    			APath newPath = new APath();
					simplifier.simplify(blob, newPath, ImageVectorizer.simplify);
					blob = newPath;
            	}

            	// In PATHS mode the previous blob is united into this one, and blobPaths is then
            	// replaced with the result.
            	if(combineColors && combineMethod==PATHS) {
            		blob.union(blobPaths);
            	}

            	// Inserting at index 0 reverses the reversed palette, so the group ends up in the
            	// original palette order: palette[0]'s shape comes first.
            	BlobStroke backStroke = new BlobStroke(blob, palette2[i]);
        		group.objects.add(0, backStroke);

        		if(combineColors && combineMethod==PATHS) {
        			blobPaths.set(blob);
        		}
            }

            return group;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
