/*
 * Shows a dialog listing saved shapes from the "Paths" storage folder as 128-pixel thumbnails in a
 * grid, letting the user open one for editing, long-press one to delete it, or ask to create a new
 * one. show resets the class's static state, builds the dialog, wires the grid listeners and then
 * calls getShapes, which loads each file into a ShapeBean and hands the list to a
 * ListShapeAdapter. The static fields list and shapeList hold the same beans in the same order,
 * and the click handlers index them by grid position, so the two must stay aligned.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.PathTracer;

import custom.utils.Debugger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomShapeDialog {
	
	/**
	 * Reassigned on each show and read by getShapes, so it must be set before getShapes runs.
	 */
	static GridView listViewImages;
	static ArrayList<Object> list = new ArrayList<Object>();
	static List<Object> shapeList = new LinkedList<Object>();
	static ListShapeAdapter adapter;
	
	private static Activity activity;
	
	/**
	 * Order matters: the static activity and listViewImages are set before getShapes runs, since
	 * getShapes reads both. The dismiss listener is attached just before show, so it fires however
	 * the dialog closes: Cancel, back, a tapped shape or the create button.
	 */
	public static void show(final Activity activity,final DialogInterface.OnDismissListener listener){
		final Context context = activity.getBaseContext();
		
		// Clearing first keeps entries from a previous showing from piling up, since getShapes
		// appends to list rather than replacing it.
		list.clear();
		shapeList.clear();
		adapter = null;
		CustomShapeDialog.activity = activity;
		
		AlertDialog.Builder alert9 = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
		final LinearLayout items = (LinearLayout) inflater.inflate(R.layout.custom_shape, null);
		alert9.setView(items);
		alert9.setCancelable(true);
		alert9.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert9.setPositiveButton("+ Create Shape", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Posts message 5 to the shared handler in Container and then closes this dialog;
				// what that message does is decided by the handler.
				Container.handler.sendEmptyMessage(5);
				dialog.dismiss();
			}
		});
		final AlertDialog alert = alert9.create();

		//Create the grid view for browsing images
		listViewImages = (GridView) items.findViewById(R.id.grid);
		listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick (AdapterView<?> parent, View view, final int position, long id){
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage("Would you like to delete this Shape?");
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletes the file first, then drops the entry at the same position from
						// both lists; position matches list only because getShapes adds each bean
						// to both lists in the same order. A fresh adapter is built so the grid
						// redraws without the removed entry.
						FileManager.delete("Paths",((ShapeBean)list.get(position)).loc);
						shapeList.remove(position);
						list.remove(position);
						adapter = new ListShapeAdapter(context, shapeList);
						listViewImages.setAdapter(adapter);
					}
				});
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				alert.show();
				// Returning true consumes the long press, so the item click handler does not also
				// open the shape.
				return true;
			}
		});
		listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				ShapeBean imageBean = ((ShapeBean)list.get(position));
				// Publishes the chosen shape's file name and path object to the static
				// BrushManager and PathManager fields; the editor then receives that same path
				// instance.
				BrushManager.shapePath = imageBean.loc;
				PathManager.path = imageBean.path;
				ShapeEditDialog.show(activity,PathManager.path);
				alert.dismiss();
			}
		});
		
		getShapes(items);
		
		alert.setOnDismissListener(listener);
		alert.show();
	}
	
	//Get the shape files
	private static void getShapes(View view){
		// A null result returns early, leaving the grid without an adapter and the none_text
		// message visible. Files with neither extension are ignored, and .path files come before
		// .shape files in the grid.
		String allFiles[] = FileManager.getFiles("Paths", false);
		if(allFiles == null){
			return;
		}
		
		List<String> paths = new LinkedList<String>();
		List<String> shapes = new LinkedList<String>();
		
		//Split them by extension
		for(String file:allFiles){
			if(file.endsWith(".path")){
				paths.add(file);
			} else if(file.endsWith(".shape")){
				shapes.add(file);
			}
		}
		
		// This local list shadows the static one until it is stored at the end, so the grid only
		// ever sees the finished list.
		List<Object> shapeList = new LinkedList<Object>();
		
		loadDefaultShapes(shapeList);
		
		//Load the .path files
		for(String file:paths){
			Debugger.print("file = "+file);
			ShapeBean shapeBean = new ShapeBean();
			shapeBean.loc = file;
			try {
				// On IOException the bean is still added with whatever the tracer holds, possibly
				// an empty path, which the thumbnail code then draws at scale 1.
				PathTracer.load(activity, shapeBean.path, shapeBean.loc);
			} catch (IOException e) {
				e.printStackTrace();
			}
			shapeList.add(shapeBean);
			list.add(shapeBean);
		}
		
		//Load the .shape files
		for(String file:shapes){
			Debugger.print("file = "+file);
			ShapeBean shapeBean = new ShapeBean();
			shapeBean.loc = file;
			try {
				PathTracer.load2(activity, shapeBean.path, shapeBean.loc);
			} catch (IOException e) {
				e.printStackTrace();
			}
			shapeList.add(shapeBean);
			list.add(shapeBean);
		}
		
		//If there are files, remove the no files text
		if(shapeList.isEmpty() == false){
			TextView textView = (TextView) view.findViewById(R.id.none_text);
			textView.setVisibility(View.GONE);
		}
		
		CustomShapeDialog.shapeList = shapeList;
		adapter = new ListShapeAdapter(activity, shapeList);
		listViewImages.setAdapter(adapter);
	}
	
	//Adds no built-in shapes
	private static void loadDefaultShapes(List<Object> shapeList){
		
	}
	
    /**
     * Pairs a file name under Paths with the path loaded from it; getPath returns the PathTracer
     * as a plain Path, so PathTracer is a Path subclass.
     */
    static class ShapeBean {
        String loc;
        private PathTracer path = new PathTracer();
        
        public Path getPath(){
        	return path;
        }
    }
    
    /**
     * Renders each thumbnail anew on every getView call, so scrolling redraws each visible shape;
     * only the row views are reused, through ViewHolder.
     */
    static class ListShapeAdapter extends BaseAdapter {
        private Context context;
        public List<Object> listImages;
        private LayoutInflater inflater = null;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        public ListShapeAdapter(Context context, List<Object> files){
            this.context = context;
            this.listImages = files;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount() {
            return listImages.size();
        }
        public Object getItem(int position) {
            return listImages.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            View vi = convertView;
            
            if (convertView == null) {
            	vi = inflater.inflate(R.layout.listview_row, null);
                holder = new ViewHolder();
                holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            
            ShapeBean imageBean = ((ShapeBean)listImages.get(position));
            
            holder.imgViewImage.setTag(imageBean.getPath());
            
            Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(0xFFFFFFFF);
            
            //Scale the shape to fit the thumbnail and center it
            PathTracer temp = new PathTracer();
            temp.set(imageBean.path);
            RectF rect = new RectF();
            temp.computeBounds(rect, true);
            float size = Math.max(rect.width(), rect.height());
            // Using the larger side keeps the aspect ratio and makes that side fill 128 pixels; an
            // empty path has size 0 and falls back to scale 1 instead of dividing by zero.
            float scale = size > 0 ? 128.0f/size : 1;
            Matrix transform = new Matrix();
            transform.setScale(scale, scale);
            temp.transform(transform);
            temp.computeBounds(rect, true);
            // Example: bounds from (0,0) to (256,64) give size 256 and scale 0.5, so the scaled
            // bounds are 128 by 32 with centre (64,16); dx is 0 and dy is 48, the offsets that
            // carry that centre to the bitmap centre (64,64). The int cast drops fractions, so
            // centring can be off by under a pixel.
            int dx = (int) (64.0f - rect.centerX());
            int dy = (int) (64.0f - rect.centerY());
            temp.translate(dx, dy);
            canvas.drawPath(temp, paint);
            
            holder.imgViewImage.setImageBitmap(bmp);
            
            return vi;
        }
        
        public class ViewHolder{
        	public ImageView imgViewImage;
            public TextView txtViewTitle;
        }
    }
}
