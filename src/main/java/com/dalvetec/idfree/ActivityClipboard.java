/*
 * Shows the images saved in the app's clipboard folder as a thumbnail grid, where a tap hands one
 * back to the calling screen and a long press offers to delete it. A static save adds a bitmap as
 * a new clipping. onCreate themes the views, sets up an ImageFetcher with its own thumbnail cache,
 * wires the grid listeners and then calls refresh. refresh rereads the folder into the list field,
 * which the adapter renders. Column count and item height are set once, on the first layout pass
 * where the grid is wide enough. File names carry a number before a colon, and both the listing
 * order and the name of each new save depend on that number.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.image.ImageCache;
import com.dalvetec.infinitestudio.image.ImageFetcher;
import com.dalvetec.infinitestudio.image.RecyclingImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityClipboard extends FragmentActivity {

	private GridView grid;
	/**
	 * Placeholder only: onCreate replaces it with an adapter over list before any data is loaded.
	 */
	private GridAdapter gridAdapter = new GridAdapter(this, new ArrayList<Object>());
	/**
	 * Shared with the adapter built in onCreate; refresh clears and refills this same object, so
	 * the grid sees the change after notifyDataSetChanged.
	 */
	private List<Object> list = new ArrayList<Object>();
	boolean error = false;
	private Activity activity;
	private int page = 0;
	private static final String IMAGE_CACHE_DIR = "clipboard_thumbs";
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageFetcher mImageFetcher;
	public static View.OnClickListener listener;
	public static View.OnLongClickListener longListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeManager.init(this);
		setContentView(R.layout.activity_clipboard);
		
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		// Asks for a memory cache sized at 25 percent, as ImageCache reckons that share.
		cacheParams.setMemCacheSizePercent(0.25f); 
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		// The cache added here is closed again in onDestroy.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
			
		activity = this;
		
		ImageView back = (ImageView) this.findViewById(R.id.back);
		UIManager.setPressAction(back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		back.setColorFilter(ThemeManager.getTopBarIconColor());

		View background = (View)findViewById(R.id.background);
		background.setBackgroundColor(ThemeManager.getBackgroundColor());
		View titleCover = (View)findViewById(R.id.title_cover);
		titleCover.setBackgroundColor(ThemeManager.getTopBarColor());
		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setTextColor(ThemeManager.getTopBarIconColor());
		
		grid = (GridView)findViewById(R.id.grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				final Clipping clipping = (Clipping)list.get(position);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ActivityClipboard.this);
				// commit writes synchronously, so the full path of the chosen clipping is stored
				// under FILE_PATH before the activity finishes and the caller can read it.
				settings.edit().putString("FILE_PATH", FileManager.getFilePath(FileManager.getClipboardPath(), clipping.getFileName())).commit();
				// -1 equals Activity.RESULT_OK, telling the caller that a clipping was picked.
				ActivityClipboard.this.setResult(-1);
				ActivityClipboard.this.finish();
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final Clipping clipping = (Clipping)list.get(position);
				CustomDialog dialog = new CustomDialog(ActivityClipboard.this);
				dialog.show();
				dialog.setMessage(Strings.get(R.string.prompt_delete_item));
				dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						FileManager.delete(FileManager.getClipboardPath(), clipping.getFileName());
						// Rereads the folder so the deleted clipping leaves the grid and the empty
						// text is updated.
						refresh();
					}
				});
				dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener(){
					@Override
					public void onClick(View view) {
					}
				});
				return true;
			}
		});
		
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	            // Loading pauses only while the grid flings and resumes on any other state, so a
	            // fling does not start decodes for rows that only pass by.
	            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	                mImageFetcher.setPauseWork(true);
	            } else {
	                mImageFetcher.setPauseWork(false);
	            }
	        }

	        @Override
	        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	    });
		
		grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener reads the gridAdapter field when layout runs, after onCreate has
				// swapped in the real adapter. Once a nonzero column count is stored, this block
				// does nothing more. Example: width 1080, thumb 100 and spacing 8 give 1080 / 108
				// = 10 columns and items 1080 / 10 - 8 = 100 pixels high. A grid narrower than one
				// thumb plus spacing gives 0, and the next layout pass tries again.
				if(gridAdapter.getNumColumns() == 0) {
					final int numColumns = (int) Math.floor(
							grid.getWidth() / (mImageThumbSize + mImageThumbSpacing));
					if(numColumns > 0) {
						final int columnWidth = (grid.getWidth() / numColumns) - mImageThumbSpacing;
						gridAdapter.setNumColumns(numColumns);
						// Square cells: the item height equals the column width.
						gridAdapter.setItemHeight(columnWidth);
					}
				}
			}
		});
		
		FileManager.clearCache();
		
		gridAdapter = new GridAdapter(this, list);
		grid.setAdapter(gridAdapter);
		
		refresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
	
	private void refresh(){
		// list is the adapter's own list, so it is cleared and refilled in place rather than
		// replaced.
		list.clear();
		List<Clipping> clippings = getClippings();
		for(Clipping clipping : clippings) list.add(clipping);
		gridAdapter.notifyDataSetChanged();
		TextView emptyText = (TextView)findViewById(R.id.empty_text);
		// The empty message shows exactly when the folder yields no clippings.
		emptyText.setVisibility((gridAdapter.isEmpty()? View.VISIBLE : View.GONE));
	}
	
	/**
	 * Replaces the grid's adapter with one over the given list instead of the list field.
	 */
	public void setListViewAdapter(ArrayList<Object> images) {
		gridAdapter = new GridAdapter(activity, images);
		grid.setAdapter(gridAdapter);
	}
	
	/**
	 * Names the new file one above the highest id found, because getClippings returns ids in
	 * descending order, so its first entry holds the largest. With 0:.png and 3:.png present, the
	 * bitmap is written as 4:.png; with none present it becomes 0:.png. The PNG is compressed
	 * fully in memory before FileManager writes the bytes.
	 */
	public static void save(Bitmap bitmap){
		List<Clipping> clippings = getClippings();
		int id = 0;
		if(!clippings.isEmpty()){
			Clipping clipping = (Clipping)clippings.get(0);
			id = clipping.id + 1;
		}
		String name = id+":";
		String fileType = ".png";
		Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(compressor, 100, out);
		FileManager.save(FileManager.getClipboardPath(), name+fileType, out.toByteArray());
	}
	
	private static ArrayList<Clipping> getClippings(){
		// Every entry that the folder listing returns becomes a clipping, with no check for
		// directories.
		String[] files = FileManager.getFiles(FileManager.getClipboardPath(), false);
		ArrayList<Clipping> files2 = new ArrayList<Clipping>();
		for(String file : files){
			Clipping clipping = new Clipping(file);
			files2.add(clipping);
		}
		// Highest id first, as compareTo defines.
		Collections.sort(files2);
		return files2;
	}
	
	/**
	 * Shows one square image per clipping, reading the list it was given and loading through the
	 * activity's ImageFetcher.
	 */
	private class GridAdapter extends BaseAdapter {

		private AbsListView.LayoutParams mImageViewLayoutParams;

		private Context mContext;
		private List<Object> list;
		private int mItemHeight = 0;
		private int mActionBarHeight = 0;
		private int mNumColumns = 0;
		
		public GridAdapter(Context context, List<Object> list2) {
			super();
			mContext = context;
			list = list2;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// Now handle the main ImageView thumbnails
			// 现在加载主图片缩略图
			ImageView imageView;
			// New views start with a loading placeholder; recycled ones keep whatever they last
			// showed until the fetcher fills them.
			if (convertView == null) { // if it's not recycled, instantiate and initialize
				// 如果它不循环利用，实例化初始化
				imageView = new RecyclingImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(mImageViewLayoutParams);
				imageView.setImageResource(R.drawable.loading);
			} else { // Otherwise re-use the converted view
				// 其他，循环使用它
				imageView = (ImageView) convertView;
			}

			// Check the height matches our calculated column width
			// 检查高度匹配我们计算列宽
			if (imageView.getLayoutParams().height != mItemHeight) {
				// Views made before setItemHeight ran still hold the old params, so they are given
				// the current height here.
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			imageView.setBackgroundColor(Color.WHITE);
			
			// Finally load the clipping's image into the ImageView
			Clipping file = (Clipping)list.get(position);
			// The fetcher gets the clipping's full path and fills the view with its thumbnail.
			mImageFetcher.loadLocalImage(file.getLocation(), imageView);
			
			return imageView;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the height can be set
		 * to match.
		 * 设置项高度。当我们知道列宽，所以高度等于列宽时很有用
		 *
		 * @param height 高度
		 */
		public void setItemHeight(int height) {
			// The same height needs no new params and no redraw.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			// Thumbnails are decoded at the cell size.
			mImageFetcher.setImageSize(height);
			// Redraws every cell so getView applies the new params.
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
		
	}
	
	/**
	 * Wraps one file name; the number before its first colon is the id used for sorting and for
	 * naming the next save.
	 */
	public static class Clipping implements Comparable<Clipping>{
		
		String location = null;
		String[] tags;
		int type;
		int id = -1;
		View view;
		
		public Clipping(String location){
			this.location = location;
			// Example: 4:.png splits into 4 and .png, giving id 4. A name with no colon or with a
			// non-numeric start keeps id -1.
			String[] parts = location.split(":",2);
			if(parts.length > 0){
				try{
					id = Integer.parseInt(parts[0]);
				}catch (Exception e){}
			}
		}
		
		public String getFileName(){
			return this.location;	
		}
		
		public String getLocation(){
			return FileManager.getFilePath(FileManager.getClipboardPath(), this.location);	
		}

		@Override
		public int compareTo(Clipping another) {
			// Higher ids come first, so the grid runs from the latest save down.
			return (another.id-this.id);
		}
		
	}
	
}
