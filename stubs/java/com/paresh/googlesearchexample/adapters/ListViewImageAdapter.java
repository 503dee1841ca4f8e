/*
 * Stand-in for the image-search example library's grid adapter, written from its caller
 * GoogleImageSearch: a square thumbnail for each GoogleImageBean, downloaded on a worker thread.
 */
package com.paresh.googlesearchexample.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListViewImageAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Object> beans;
	/**
	 * Thumbnails by URL. A URL maps to null while its download runs or after it failed.
	 */
	private Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	public ListViewImageAdapter(Activity activity, ArrayList<Object> beans) {
		this.activity = activity;
		this.beans = beans;
	}

	public int getCount() {
		return beans.size();
	}

	public Object getItem(int position) {
		return beans.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(activity);
			int size = (int) (100 * activity.getResources().getDisplayMetrics().density);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		final String url = ((GoogleImageBean) beans.get(position)).getThumbUrl();
		view.setImageBitmap(thumbs.get(url));
		if (!thumbs.containsKey(url)) {
			thumbs.put(url, null);
			new Thread(new Runnable() {
				public void run() {
					Bitmap bitmap = null;
					try {
						InputStream is = new URL(url).openStream();
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final Bitmap thumb = bitmap;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							thumbs.put(url, thumb);
							notifyDataSetChanged();
						}
					});
				}
			}).start();
		}
		return view;
	}
}
