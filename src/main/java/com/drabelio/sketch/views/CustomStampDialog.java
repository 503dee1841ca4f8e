/*
 * Shows a dialog with a grid of saved stamps from the "Stamps" storage folder, where a tap makes
 * one the current brush and a long press offers to delete it. show() resets the shared static
 * state, builds the dialog and attaches the grid listeners, then calls getStamps(), which loads
 * each ".stamp" and ".stamp2" file into a StampBean. Each bean is appended to both list and the
 * list that becomes stampList, in the same order. ListStampAdapter draws each bean's layer as a
 * 128-pixel thumbnail. Both click handlers look beans up in list by grid position, so list and
 * stampList must stay index-aligned.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.StampManager;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomStampDialog {

	static Context context;

	/**
	 * Static, so it outlives each dialog; the click handlers read beans from it by position, while
	 * stampList holds the same beans in the same order and backs the adapter.
	 */
	static ArrayList<Object> list = new ArrayList<Object>();
	static List<Object> stampList = new LinkedList<Object>();

	private static Activity activity;

	public static void show(Activity activity) {

		// Both lists are static and getStamps appends to list, so without these clears a second
		// opening would leave old beans in front and grid positions would point at the wrong
		// stamps.
		list.clear();
		stampList.clear();

		adapter = null;

		context = activity.getBaseContext();

		CustomStampDialog.activity = activity;

		AlertDialog.Builder alert9 = new AlertDialog.Builder(activity);

		LinearLayout items = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_stamps, null);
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
				alert.setMessage("Would you like to delete this Stamp?");
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The bean is read before anything is removed so its file name is still at
						// this position. The same index is then removed from both lists to keep
						// them aligned, and a new adapter is set so the grid shows the shorter
						// list.
						StampBean stampBean = (StampBean) list.get(position);
						FileManager.delete("Stamps", stampBean.loc);
						stampList.remove(position);
						list.remove(position);
						adapter = new ListStampAdapter(context, stampList);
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
				StampBean imageBean = (StampBean) list.get(position);
				// The chosen stamp's file name and layer are published first. The current brush
				// type's settings are saved before the type is switched to 6 and the brush is
				// recreated.
				BrushManager.stampPath = imageBean.loc;
				StampManager.layer = imageBean.layer;

				BrushManager.saveBrushSettings(BrushManager.type);
				BrushManager.type = 6;
				BrushManager.create();

				Symmetry.init();

				// Container.handler is sent message 4 before the dialog closes.
				Container.handler.sendEmptyMessage(4);
				alert.dismiss();
			}
		});

		// This must run after listViewImages is assigned, because getStamps sets the adapter on
		// it.
		getStamps(items);

		alert.show();
	}

	static ListStampAdapter adapter;
	static class StampBean {
		String loc;
		/**
		 * Starts as an empty Layer(0), so a bean whose read throws IOException still has a
		 * non-null layer for its thumbnail.
		 */
		private Layer layer = new Layer(0);

		private StampBean() {}

		public Layer getLayer() {
			return layer;
		}
	}

	private static void getStamps(View view) {
		// A null result returns before any adapter is set, leaving the grid empty. Files are split
		// by suffix, and ".stamp" beans are built before ".stamp2" beans, so every ".stamp" cell
		// comes first.
		String[] pathFiles = FileManager.getFiles("Stamps", false);
		if (pathFiles == null) {
			return;
		}
		List<String> files = new LinkedList<String>();
		List<String> files2 = new LinkedList<String>();
		for (String p : pathFiles) {
			if (p.endsWith(".stamp")) {
				files.add(p);
			} else if (p.endsWith(".stamp2")) {
				files2.add(p);
			}
		}
		List<Object> stamps = new LinkedList<Object>();
		Debugger.print("files = " + files.size());
		for (String p : files) {
			StampBean stampBean = new StampBean();
			stampBean.loc = p;
			Debugger.print("file = " + p);
			FileInputStream fileIn = FileManager.getFileInputStream("Stamps", stampBean.loc);
			BufferedInputStream buf = new BufferedInputStream(fileIn);
			try {
				// The buffer is sized from the file's length when opened, filled one byte at a
				// time, and decoded with the platform default charset into the text that
				// createLayerFromString parses.
				ByteBuffer buffer = ByteBuffer.wrap(new byte[(int) fileIn.getChannel().size()]); //assumes the file size

				int read = 0;
				while (read != -1) {
					read = buf.read();
					if (read != -1)
						buffer.put((byte) read);
				}
				Layer layer = Layer.createLayerFromString(new String(buffer.array()));
				stampBean.layer = layer;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the buffered stream also closes the FileInputStream it wraps.
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The bean is added even when reading failed, so every matching file gets a grid cell.
			stamps.add(stampBean);
			list.add(stampBean);
		}

		for (String p : files2) {
			StampBean stampBean = new StampBean();
			stampBean.loc = p;
			Debugger.print("file = " + p);
			try {
				Layer layer = new Layer(0);
				// ".stamp2" files are not parsed as text; Layer.load2 reads them using the
				// context.
				layer.load2(context, stampBean.loc);
				stampBean.layer = layer;
			} catch (IOException e) {
				e.printStackTrace();
			}
			stamps.add(stampBean);
			list.add(stampBean);
		}

		// The "none" text is hidden once at least one stamp file was found.
		if (!stamps.isEmpty()) {
			TextView zeroColor = (TextView) view.findViewById(R.id.none_text);
			zeroColor.setVisibility(View.GONE);
		}
		// The adapter and stampList share this one list, so the delete handler's removals act on
		// the adapter's data.
		stampList = stamps;
		adapter = new ListStampAdapter(context, stamps);
		listViewImages.setAdapter(adapter);
	}
	static GridView listViewImages;

	static class ListStampAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater = null;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ListStampAdapter(Context context, List<Object> files) {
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

			// A row view is inflated only when none is recycled; its holder is kept in the tag so
			// reused rows skip findViewById.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.listview_row, null);

				holder = new ViewHolder();
				holder.imgViewImage = (ImageView) vi.findViewById(R.id.project_preview);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			StampBean imageBean = (StampBean) listImages.get(position);

			holder.imgViewImage.setTag(imageBean.getLayer());

			Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.save();
			
			canvas.drawColor(Color.WHITE);
			
			Layer temp = new Layer(0);
			// The bean's layer is copied into temp so the scaling and moving below never change
			// the layer that a tap hands to StampManager.
			temp.set(imageBean.layer);

			RectF rect = new RectF();
			temp.computeBounds(rect, true);
			float size = Math.max(rect.width(), rect.height());
			// Scales the longest side to 128: bounds 256 wide and 64 tall give size 256 and scale
			// 0.5. Empty bounds keep scale 1, which avoids dividing by zero.
			float scale = size > 0 ? 128 / size : 1;
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			temp.transform(m, true, scale);

			// Bounds are measured again after scaling, and the centre is moved to (64,64). A
			// centre at (40,100) gives dx 24 and dy -36, with the int cast cutting off fractions.
			temp.computeBounds(rect, true);
			int dx = (int) (64 - rect.centerX());
			int dy = (int) (64 - rect.centerY());
			Matrix m2 = new Matrix();
			m2.setTranslate(dx, dy);
			temp.transform(m2, true, 1);

			temp.drawNormal(canvas);
			
			canvas.restore();

			holder.imgViewImage.setImageBitmap(bitmap);

			return vi;
		}
	}
}
