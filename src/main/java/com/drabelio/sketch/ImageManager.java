/*
 * Imports a picture as a stroke. init decodes the file at reduced size into
 * LayersManager.tempSmall and builds a rectangle path sized to that bitmap. It then wraps the path
 * and its attributes in a Stroke held in a static field. set commits that stroke to the selected
 * layer and records an undoable Action, and clear drops it. contentResolver must be assigned
 * before init; draw renders normalStroke rather than the pending stroke, plus the image controls.
 */
package com.drabelio.sketch;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.Image;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.MainView;

import custom.utils.Line;
import custom.utils.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class ImageManager
{
    /**
     * The stroke built by init and waiting to be committed; set and clear reset it to null.
     */
    public static Stroke stroke;
    public static Stroke normalStroke;
    public static String imageUri = null;
    public static ContentResolver contentResolver;
    /**
     * The Image passed to init; set clears it so that draw stops showing its controls.
     */
    private static Image image;
    public ImageManager()
    {
    }

    /**
     * Maps a brush number to its icon resource. Numbers without an icon, including 3, 6 to 11 and
     * 13, return 0, which is not a valid resource id, so callers must treat 0 as no icon.
     */
    public static int getDrawableId(int brush)
    {
        int image=0;
        switch(brush)
        {
            case 1: // '\001'
                image = R.drawable.pen;
                break;

            case 5: // '\005'
                image = R.drawable.sprayer;
                break;

            case 4: // '\004'
                image = R.drawable.tapered;
                break;

            case 0: // '\0'
                image = R.drawable.simple;
                break;

            case 2: // '\002'
                image = R.drawable.freepoly;
                break;

            case 12: // '\f'
                image = R.drawable.roller;
                break;

            case 14: // '\016'
                image = R.drawable.constructor;
                break;

            case 15: // '\017'
                image = R.drawable.warp;
                break;

            case 16: // '\020'
                image = R.drawable.pen_line;
                break;

            case 17: // '\021'
                image = R.drawable.smart_pen;
                break;

            case 18: // '\022'
                image = R.drawable.shape_sprayer;
                break;

            case 3: // '\003'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 13: // '\r'
            default:
                break;
        }
        return image;
    }

    public static void init(String file, Image import_image)
    {
        image = import_image;
        Attributes att = new Attributes();
        Matrix m = new Matrix();
        PathTracer path = new PathTracer();
        att.image = file;
        // The attribute line runs right from the canvas center by min(200, image_w/4). With
        // image_w = 1000 it ends 200 to the right, and with image_w = 400 it ends 100 to the
        // right.
        Point p = new Point(Camera.image_w / 2, Camera.image_h / 2);
        Point p2 = new Point((Camera.image_w / 2 + Math.min(200, Camera.image_w / 4)), Camera.image_h / 2);
        Line l = new Line(p, p2);
        try {
            File imageFile = new File(file);
            Uri imageUri = Uri.fromFile(imageFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads outWidth and outHeight without allocating pixels; the
            // flag is cleared before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);
            options.inJustDecodeBounds = false;
            // The sample size doubles until the image's shorter side divided by it is no larger
            // than the screen's shorter side. Example: a 3000x4000 photo on a 720x1280 screen
            // gives 1500, then 750 (both still > 720), then 375, so the size is 8.
            int resolution = Math.min(options.outWidth, options.outHeight);
            int scale = 1;
            if( resolution > Math.min(Camera.screen_w, Camera.screen_h) ){
	            scale = 2;
	            while( resolution/scale > Math.min(Camera.screen_w, Camera.screen_h)){
	            	scale *= 2;
	            }
            }
            options.inSampleSize = scale;
            // The stream is opened from a file Uri through the content resolver and closed in
            // finally; an error on close is ignored.
            InputStream in = contentResolver.openInputStream(imageUri);
            try {
                LayersManager.tempSmall = BitmapFactory.decodeStream(in, null, options);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file returns before any stroke is built, leaving stroke and tempSmall as
            // they were.
            e.printStackTrace();
            return;
        }
        // decodeStream returns null when the data cannot be decoded, and the import stops here.
        if (LayersManager.tempSmall == null)
            return;
        float w = LayersManager.tempSmall.getWidth();
        float h = LayersManager.tempSmall.getHeight();
        att.perception = new float[] {
	            0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F
	        };
        m.reset();
        // A closed rectangle from the origin that covers the decoded bitmap in its own pixel size.
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.close();
        // The data holds the line's endpoints as x1, y1, x2, y2.
        att.data = (new float[] {
            l.x1, l.y1, l.x2, l.y2
        });
        RectF box = new RectF();
        path.computeBounds(box, false);
        att.path = path;
        // The stroke gets its own new Image for the file, while the passed import_image only
        // receives onUp.
        stroke = new Stroke(new Image(file), att);
        import_image.onUp();
        MainView.redraw();
    }

    /**
     * stroke must be non-null here, so this is valid only after a successful init and before set
     * or clear.
     */
    public static void transform(Matrix m)
    {
        stroke.transform(m);
    }

    public static void set()
    {
    	// Does nothing when there is no pending stroke.
    	if( stroke != null ){
	        List<Stroke> list = new LinkedList<Stroke>();
	        list.add(stroke);
	        final StrokeList strokeList = new StrokeList(list);

	        final Brush brush = Symmetry.brush;
	        
	        // The layer is captured by id rather than by reference, and redo and undo look it up
	        // again in LayersManager.layers.
	        final int layerId = LayersManager.getSelected().id;
	        ActionManager.add(new Action()
	        {
	            public synchronized void redo()
	            {
	            	// The layers list is locked while it is iterated, so other users that lock the
	            	// same list cannot change it during the lookup.
	            	synchronized( LayersManager.layers ){
		            	for( Layer layer: LayersManager.layers ){
		            		if( layer.id == layerId ){
		            			layer.addPath( strokeList );
		            			break;
		            		}
		            	}
		                LayersManager.redrawAndShowDialog();
	            	}
	            }

	            public void undo()
	            {
	            	synchronized( LayersManager.layers ){
		            	for( Layer layer: LayersManager.layers ){
		            		if( layer.id == layerId ){
		            			// Undo removes the layer's last path and skips the removal when
		            			// the layer is empty.
		            			if( layer.isEmpty() == false )
		            				layer.getPaths().remove( layer.getPaths().size()-1 );
		            		}
		            	}
		                LayersManager.redrawAndShowDialog();
	            	}
	            }
	        });
	        // The first application is made directly here rather than through redo.
	        LayersManager.getSelected().add(strokeList);
	        // clear does not reset image, so it is cleared separately.
	        clear();
        
	        image = null;
    	}
    }

    public static void clear()
    {
        stroke = null;
        normalStroke = null;
    }

    public static void draw(Canvas canvas)
    {
        // Drawing needs normalStroke together with its attributes and data; the image controls are
        // drawn only in that case, over the stroke.
        if (normalStroke != null && normalStroke.attributes != null && normalStroke.attributes.data != null) {
            normalStroke.brush.redraw(canvas, normalStroke.attributes);
            if (image != null)
                image.drawControls(canvas);
        }
    }

    public static void refresh() 
    {
    }
}
