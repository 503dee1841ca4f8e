/*
 * Lists the files in the app's export folder as a grid of previews with names, where a tap shares
 * a file through the system chooser and a long press asks to delete it. refresh rebuilds the
 * shared list from the folder, skipping directories and ordering by modification time, and the
 * adapter binds each item to a possibly recycled view. Each non-SVG preview comes from a
 * GetThumbTask that looks the path up in MediaStore on a background thread. The task is kept in
 * the ImageView's tag so that a reused view can cancel it. Column count and cell height are fixed
 * on the first layout pass wide enough for one thumbnail.
 */
package com.dalvetec.idfree;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityExport extends FragmentActivity {

	private GridView grid;
	private GridAdapter gridAdapter = new GridAdapter(this, new ArrayList<Object>());
	/**
	 * Shared with the adapter built in onCreate; refresh clears and refills it in place.
	 */
	private List<Object> list = new ArrayList<Object>();
	boolean error = false;
	
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeManager.init(this);
		setContentView(R.layout.activity_export);
		
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		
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
				final ExportItem file = (ExportItem)list.get(position);
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The type is everything after the last '.', so "art.png" gives image/png and
				// "art.v2.png" gives image/png.
				shareIntent.setType("image/"+file.type);
				// The receiving app gets a file Uri pointing into the export folder, and the hash
				// tag string goes along as text.
				Uri uri = Uri.fromFile(new File(file.getLocation()));
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_TEXT, Strings.get(R.string.hash_tag));
				// The chooser lets the user pick a target app each time.
				startActivity(Intent.createChooser(shareIntent, Strings.get(R.string.share)));
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final ExportItem file = (ExportItem)list.get(position);
				CustomDialog dialog = new CustomDialog(ActivityExport.this);
				dialog.show();
				dialog.setMessage(Strings.get(R.string.prompt_delete_item));
				dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						// Deletes by bare file name inside the export folder, then rereads the
						// folder so the grid and empty text update.
						FileManager.delete(FileManager.getExportPath(), file.getFileName());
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
		
		grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Runs on each layout until a nonzero column count is stored. Example: width 720,
				// thumb 120 and spacing 10 give 720 / 130 = 5 columns and cells 720 / 5 - 10 = 134
				// pixels high.
				if(gridAdapter.getNumColumns() == 0) {
					final int numColumns = (int) Math.floor(
							grid.getWidth() / (mImageThumbSize + mImageThumbSpacing));
					if(numColumns > 0) {
						final int columnWidth = (grid.getWidth() / numColumns) - mImageThumbSpacing;
						gridAdapter.setNumColumns(numColumns);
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
	
	private void refresh(){
		// Done in place because the adapter holds this same list.
		list.clear();
		List<ExportItem> exportItems = getExportItems();
		for(ExportItem exportItem : exportItems) list.add(exportItem);
		gridAdapter.notifyDataSetChanged();
		TextView emptyText = (TextView)findViewById(R.id.empty_text);
		emptyText.setVisibility((gridAdapter.isEmpty()? View.VISIBLE : View.GONE));
	}
	
	/**
	 * Replaces the grid's adapter with one over the given list instead of the list field.
	 */
	public void setListViewAdapter(ArrayList<Object> images) {
		gridAdapter = new GridAdapter(this, images);
		grid.setAdapter(gridAdapter);
	}
	
	private ArrayList<ExportItem> getExportItems(){
		String[] files = FileManager.getFiles(FileManager.getExportPath(), false);
		ArrayList<ExportItem> exportItems = new ArrayList<ActivityExport.ExportItem>();
		for(String file : files){
			File temp = new File(FileManager.getFilePath(FileManager.getExportPath(), file));
			// Directories in the export folder are left out of the grid.
			if(!temp.isDirectory()){
				ExportItem f = new ExportItem(file);
				exportItems.add(f);
			}
		}
		// compareTo reads each file's modification time on every comparison.
		Collections.sort(exportItems);
		return exportItems;
	}
	
	/**
	 * One exported file: its name inside the export folder plus the extension that decides the
	 * share type and the preview.
	 */
	private class ExportItem implements Comparable<ExportItem>{
		
		String location = null;
		String type;
		
		public ExportItem(String location){
			this.location = location;
			// Every dot splits the name and the type is the last part. A name without a dot leaves
			// type null.
			String[] parts = location.split("\\.",-1);
			if(parts.length > 1){
				this.type = parts[parts.length - 1];
			}
		}
		
		public String getFileName(){
			return this.location;	
		}
		
		public String getLocation(){
			return FileManager.getFilePath(FileManager.getExportPath(), this.location);	
		}
		
		@SuppressWarnings("deprecation")
		public void bindBitmap(ImageView imageView){
			Object tag = imageView.getTag();
			if(tag != null){
				GetThumbTask task = (GetThumbTask)tag;
				task.cancel(true);
			}
			// Only the exact lowercase extension svg matches.
			if("svg".equals(type)){
				imageView.setImageResource(R.drawable.export_svg);
			}else{
				imageView.setTag(new GetThumbTask(imageView, getLocation(), getContentResolver()).execute());
			}
		}
		
		@Override
		public int compareTo(ExportItem another) {
			// A missing file reports 0 and so sorts last.
			File file1 = new File(this.getLocation());
			File file2 = new File(another.getLocation());
			// Newest first
			return Long.compare(file2.lastModified(), file1.lastModified());
		}
		
	}
	
	/**
	 * Binds each export item to a cell holding a preview image and the file name.
	 */
	private class GridAdapter extends BaseAdapter {

		private AbsListView.LayoutParams mImageViewLayoutParams;

		private List<Object> list;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		
		public GridAdapter(Context context, List<Object> list2) {
			super();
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
			View view;
			if (convertView == null) { // if it's not recycled, instantiate and initialize
				// Inflated without a parent, so the cell's layout params are set explicitly.
				view = getLayoutInflater().inflate(R.layout.export_item, null);
				view.setLayoutParams(mImageViewLayoutParams);
			} else { 
				view = convertView;
			}

			// Check the height matches our calculated column width
			// 检查高度匹配我们计算列宽
			if (view.getLayoutParams().height != mItemHeight) {
				// Views made before setItemHeight ran get the current height.
				view.setLayoutParams(mImageViewLayoutParams);
			}
			
			ExportItem exportItem = (ExportItem)list.get(position);
			ImageView imageView = (ImageView)view.findViewById(R.id.preview);
			// Starts or replaces the preview load for this view.
			exportItem.bindBitmap(imageView);
			TextView name = (TextView)view.findViewById(R.id.small_name);
			name.setText(exportItem.getFileName());
			return view;
		}
		
		/**
		 * Sets the item height. Useful for when we know the column width so the height can be set
		 * to match.
		 * 设置项高度。当我们知道列宽，所以高度等于列宽时很有用
		 *
		 * @param height 高度
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			// Redraws every cell so getView applies the new height.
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
	 * Finds the MediaStore image row whose DATA column equals the path and asks for its MINI_KIND
	 * thumbnail. A file that MediaStore does not list yields null.
	 */
	public static Bitmap getThumbnail(ContentResolver cr, String path) throws Exception {
	    Bitmap bitmap = null;
	    Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },MediaStore.MediaColumns.DATA + "=?", 
	    		new String[] {path}, null);
	    if (ca != null && ca.moveToFirst()) {
	        int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));
	        // The cursor is closed before the thumbnail call, which needs only the id.
	        ca.close();
	        bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
	    } else {
	        // 关闭游标
	        ca.close();
	    }
	    return bitmap;
	}
	
	/**
	 * Loads the thumbnail for one file off the main thread and puts it into one ImageView.
	 */
	private class GetThumbTask extends AsyncTask<Void, Void, Bitmap> {  
		  
        String filename;  
        ImageView imageView;  
        ContentResolver contentResolver;  
  
        public GetThumbTask(ImageView iv, String filename, ContentResolver cr) {  
            this.imageView = iv;  
            this.filename = filename;  
            this.contentResolver = cr;  
        }  
  
        @Override  
        protected Bitmap doInBackground(Void... params) {  
            Bitmap bitmap = null;  
            try {  
                // Any failure is printed and leaves the bitmap null.
                bitmap = getThumbnail(contentResolver, filename);  
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
            return bitmap;  
        }  
  
        @Override  
        protected void onPostExecute(Bitmap result) {  
            if (!isCancelled()) {  
                // A null result clears the view's image.
                imageView.setImageBitmap(result);  
            }  
        }  
    }
	
}
