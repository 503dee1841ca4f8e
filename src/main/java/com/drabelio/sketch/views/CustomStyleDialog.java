/*
 * Shows a dialog with a grid of saved styles from the "Styles" storage folder, where a tap applies
 * one and a long press offers to delete its file. getShapes() keeps only ".style" files whose
 * Style.load returns a style, wrapping each in a ShapeBean. Each bean is added to both list and
 * the list that becomes shapeList, so grid positions index both. The caller's dismiss listener is
 * attached before the dialog is shown, so it runs whichever way the dialog closes.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomStyleDialog {

	static Context context;

	static ArrayList<Object> list = new ArrayList<Object>();
	/**
	 * Backs the adapter, while list holds the same beans for lookup by position; both must change
	 * together.
	 */
	static List<Object> shapeList = new LinkedList<Object>();

	public static void show(Activity activity, DialogInterface.OnDismissListener onDismissListener) {

		// Clears the static state from any earlier opening, because getShapes appends to list.
		list.clear();
		shapeList.clear();

		adapter = null;

		context = activity.getBaseContext();

		AlertDialog.Builder alert9 = new AlertDialog.Builder(activity);

		LinearLayout items = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_styles, null);
		alert9.setView(items);
		alert9.setCancelable(true);

		alert9.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert9.setCancelable(true);

		final AlertDialog alert = alert9.create();
		listViewImages = (GridView) items.findViewById(R.id.grid);
		listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage("Would you like to delete this Style?");
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The bean is read before removal so its file name is known. The same
						// index is removed from both lists, and a new adapter refreshes the grid.
						ShapeBean shapeBean = (ShapeBean) list.get(position);
						FileManager.delete("Styles", shapeBean.loc);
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

				return true;
			}
		});

		listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Debugger.print("Style Clicked");
				ShapeBean shapeBean = (ShapeBean) list.get(position);
				// The style is copied into StyleManager.style rather than shared, then exploded,
				// and the paint is rebuilt. After that, the current brush type's settings are
				// saved and the brush is recreated without changing the type.
				StyleManager.style.set(shapeBean.style);
				StyleManager.explode();
				PaintManager.create();

				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.create();

				Symmetry.init();

				alert.dismiss();
			}
		});

		getShapes(items);
		// Set after the grid is filled and before show, so it runs on Close, on an outside tap or
		// when a style is chosen.
		alert.setOnDismissListener(onDismissListener);
		alert.show();
	}

	static ListShapeAdapter adapter;
	static class ShapeBean {
		String loc;
		public Style style;

		private ShapeBean() {}
	}

	private static void getShapes(View view) {
		String[] pathFiles = FileManager.getFiles("Styles", false);
		if (pathFiles == null) {
			return;
		}
		List<String> files = new LinkedList<String>();

		for (String p : pathFiles) {
			if (p.endsWith(".style")) {
				files.add(p);
			}
		}
		List<Object> shapes = new LinkedList<Object>();
		Debugger.print("files = " + files.size());
		for (String p : files) {
			Debugger.print("file = " + p);
			ShapeBean shapeBean = new ShapeBean();
			shapeBean.loc = p;
			// FileManager.getFile's stream is wrapped for buffering, and closing buf in finally
			// closes it too.
			BufferedInputStream buf = new BufferedInputStream(FileManager.getFile("Styles", shapeBean.loc));
			try {
				shapeBean.style = Style.load(buf);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Files whose load threw IOException or returned null are skipped, so positions count
			// only loaded styles and getView never meets a null style.
			if (shapeBean.style == null) {
				continue;
			}
			shapes.add(shapeBean);
			list.add(shapeBean);
		}

		// Only files whose style loaded yield a bean, so this checks that some style is listed.
		if (!shapes.isEmpty()) {
			TextView zeroColor = (TextView) view.findViewById(R.id.none_text);
			zeroColor.setVisibility(View.GONE);
		}
		// The adapter and shapeList share this list, so removals in the delete handler reach the
		// adapter's data.
		shapeList = shapes;
		adapter = new ListShapeAdapter(context, shapes);
		listViewImages.setAdapter(adapter);
	}
	static GridView listViewImages;

	static class ListShapeAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater = null;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ListShapeAdapter(Context context, List<Object> files) {
			this.context = context;
			this.listImages = files;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public class ViewHolder {
			public TextView txtViewTitle;
			public ImageView imgViewImage;
		}

		public List<Object> listImages;

		public int getCount() {
			return listImages.size();
		}

		public Object getItem(int position) {
			return listImages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;

			if (convertView == null) {
				vi = inflater.inflate(R.layout.listview_row, null);

				holder = new ViewHolder();
				// The white background is set only when the row is first inflated; recycled rows
				// already have it.
				vi.setBackgroundColor(Color.WHITE);
				holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			ShapeBean imageBean = (ShapeBean) listImages.get(position);

			// The tag holds the bean's file name.
			holder.imgViewImage.setTag(imageBean.loc);

			// A fresh 128x128 bitmap is made on every call and not filled here, so whatever
			// drawThumb leaves transparent shows the row's white background.
			Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			imageBean.style.drawThumb(canvas);
			
			holder.imgViewImage.setImageBitmap(bitmap);

			return vi;
		}
	}
}
