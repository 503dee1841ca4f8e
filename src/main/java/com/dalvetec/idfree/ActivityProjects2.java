/*
 * Lists each project folder under the projects path as a card in a grid, with the folder name and
 * a decoded "preview" image. refresh rebuilds the shared list from disk in onCreate and onResume,
 * and the adapter reads that same list object. Tapping a card saves its name to preferences and
 * opens ActivityMain, while long presses offer duplicate, delete or rename. A layout listener
 * sizes columns and card height once the grid has a width.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.design.NewProjectManager;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.FloatingButtonDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityProjects2 extends Activity {

	private static final String IMAGE_CACHE_DIR = "project_thumbs";
	public static View.OnClickListener listener;
	public static View.OnLongClickListener longListener;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	/**
	 * Replaced in onCreate by an adapter over list, so this first instance never shows data.
	 */
	private GridAdapter gridAdapter = new GridAdapter(this, new ArrayList<Object>());
	private List<Object> list = new ArrayList<Object>();
	private Activity activity;
	private GridView grid;
	boolean error = false;
	private boolean editorStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Themes are set up before any ThemeManager colour is read below.
		ThemeManager.init(this);
		UIManager.ui = new SimpleUI();
		setContentView(R.layout.activity_projects);

		// Pixel sizes that the layout listener divides the grid width by to get a column count.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		activity = this;

		ImageView newProject = (ImageView) findViewById(R.id.new_project);
		UIManager.setPressAction(newProject);
		newProject.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// The listener passed here opens the editor with loadProject set, replacing this task
			// so Back does not return to the list.
			NewProjectManager.show(activity, v, new View.OnClickListener() { public void onClick(View v) {
				ActivityMain.loadProject = true;
				Intent intent = new Intent(ActivityProjects2.this, ActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}});
		}});
		newProject.setColorFilter(ThemeManager.getFABIconColor());
		newProject.setBackgroundDrawable(new FloatingButtonDrawable());

		View background = (View) findViewById(R.id.background);
		background.setBackgroundColor(ThemeManager.getBackgroundColor());

		View titleCover = (View) findViewById(R.id.title_bar);
		titleCover.setBackgroundColor(ThemeManager.getBackgroundColor());

		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setTextColor(ThemeManager.getTopBarIconColor());

		grid = (GridView) findViewById(R.id.grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// list is the adapter's own list, so the tapped position indexes the same Project
			// shown on screen.
			Project project = (Project) list.get(position);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityProjects2.this);
			// commit writes synchronously, so the chosen folder name is stored before the editor
			// starts.
			prefs.edit().putString("PREF_PROJECT_NAME", project.location).commit();
			ActivityMain.projectName = project.location;
			ActivityMain.loadProject = true;
			Intent intent = new Intent(ActivityProjects2.this, ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}});

		// Returning true consumes the long press, so the item click does not also open the
		// project.
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { public boolean onItemLongClick(AdapterView<?> paren, View view, int position, long id) {
			final Project project = (Project) list.get(position);
			final CustomDialog d = new CustomDialog(activity);
			List<MenuOption> options = new ArrayList<MenuOption>();
			options.add(new MenuOption(Strings.get(R.string.duplicate), 0, R.drawable.duplicate) { public void onClicked() {
				project.duplicate();
				d.dismiss();
			}});
			options.add(new MenuOption(Strings.get(R.string.delete), 0, R.drawable.delete) { public void onClicked() {
				d.dismiss();
				project.delete();
			}});
			d.show();
			d.setOptions(options);
			return true;
		}});

		FileManager.clearCache();
		// Sharing list with the adapter lets refresh change the grid by editing list in place and
		// calling notifyDataSetChanged.
		gridAdapter = new GridAdapter(this, list);
		grid.setAdapter(gridAdapter);

		grid.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener fires on every layout; a non-zero column count marks sizing as
				// done. While the width gives zero columns, it retries on the next layout.
				if (gridAdapter.getNumColumns() == 0) {
					// With a 1080 px grid, 100 px thumbs and 10 px spacing, 1080 / 110 is 9 in
					// integer division, and the column width becomes 1080 / 9 - 10 = 110.
					final int numColumns = (int) Math.floor(grid.getWidth() / (mImageThumbSize + mImageThumbSpacing) / 1.0f);
					if (numColumns > 0) {
						final int columnWidth = (grid.getWidth() / numColumns) - mImageThumbSpacing;
						gridAdapter.setNumColumns(numColumns);
						gridAdapter.setItemHeight(columnWidth);
					}
				}
			}
		});

		refresh();

	}

	/**
	 * Re-reads the folders so projects added or removed in the editor appear. On first start the
	 * list is read twice, once here and once in onCreate.
	 */
	public void onResume() {
		super.onResume();
		refresh();
	}

	

	/**
	 * Clears and refills list rather than replacing it, keeping the adapter's reference valid;
	 * getProjects may delete empty folders along the way.
	 */
	private void refresh() {
		list.clear();
		List<Project> Projects = getProjects();
		for (Project project : Projects) {
			list.add(project);
		}
		gridAdapter.notifyDataSetChanged();

		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		// The empty-state text shows only when no project folder was found.
		emptyText.setVisibility(gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		// With no projects left, go straight to the editor, once: refresh runs in both onCreate
		// and onResume, and back from the editor shows the empty grid.
		if (gridAdapter.isEmpty() && !editorStarted) {
			editorStarted = true;
			Intent intent = new Intent(this, ActivityMain.class);
			startActivity(intent);
		}

	}

	/**
	 * The new adapter starts with zero columns and height, so the layout listener, which reads the
	 * gridAdapter field, sizes it again on the next layout.
	 */
	public void setListViewAdapter(ArrayList<Object> images) {
		gridAdapter = new GridAdapter(activity, images);
		grid.setAdapter(gridAdapter);
	}

	/**
	 * Reading the list also deletes every folder with no files, and skips the folder named exactly
	 * "temp" (compareTo is case-sensitive).
	 */
	private ArrayList<Project> getProjects() {
		List<String> files = FileManager.getDirectories(FileManager.getProjectsPath());
		ArrayList<Project> projects = new ArrayList<Project>();
		for (String s : files){
			if (s.compareTo("temp") == 0) continue;
			if (FileManager.getFiles(FileManager.getProjectsPath() + File.separator + s, false).length > 0) {
				Project project = new Project(s);
				projects.add(project);
			} else {
				FileManager.delete(FileManager.getProjectsPath(), s);
			}
		}
		return  projects;
	}

	/**
	 * location holds a folder name relative to the projects path, not a full path.
	 */
	public class Project {
		String location;
		View view;
		public Project(String location) {
			this.location = location;
		}
		/**
		 * The copy becomes the current project, both in preferences and in Main.projectName,
		 * once its files are copied. A failed copy is deleted and nothing else changes.
		 */
		public void duplicate() {
			String newProject = ActivityMain.getNewProjectName(location, true);
			FileManager.createDirectory(FileManager.getProjectsPath(), newProject);
			File src = new File(FileManager.getFilePath(FileManager.getProjectsPath(), location));
			File dst = new File(FileManager.getFilePath(FileManager.getProjectsPath(), newProject));
			try {
				FileManager.copyDirectory(src, dst);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy removes the partly filled new folder before returning, so it is
				// not listed later.
				FileManager.delete(FileManager.getProjectsPath(), newProject);
				return;
			}
			Main.prefs.edit().putString("PREF_PROJECT_NAME", newProject).commit();
			Main.projectName = newProject;
			refresh();
		}
		public void delete() {
			final CustomDialog d = new CustomDialog(ActivityProjects2.this);
			d.show();
			d.setMessage(Strings.get(R.string.prompt_delete_item));
			// The folder is removed and the grid re-read only when the user confirms.
			d.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener(){ public void onClick(View what) {
				FileManager.delete(FileManager.getProjectsPath(), location);
				refresh();
			}});
			d.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener(){ public void onClick(View what) {
			}});
		}
		/**
		 * Only the folder on disk and this object's name change. The project list is not re-read.
		 * A name that NewProjectManager.isValid rejects, such as a taken or empty one, changes
		 * nothing, and the card shows the old name again.
		 */
		public void rename(String newName) {
			// A null result from isValid means the name is accepted.
			if(NewProjectManager.isValid(newName) == null) {
				FileManager.rename(FileManager.getProjectsPath(), location, newName);
				location = newName;
			}
			// Redraws even after a rejected name, so getView resets the card text from location.
			gridAdapter.notifyDataSetChanged();
		}
		public String getFileName() {
			return location;
		}
		/**
		 * Despite its name, returns the path of the "preview" file inside the project folder,
		 * which getView decodes.
		 */
		public String getLocation() {
			return FileManager.getFilePath(FileManager.getProjectsPath(), location + File.separator + "preview");
		}
	}

	/**
	 * Card height comes from setItemHeight; getView applies the current layout params to new and
	 * recycled cards.
	 */
	private class GridAdapter extends BaseAdapter {

		private Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private List<Object> list;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public GridAdapter(Context context, List<Object> files) {
			super();
			mContext = context;
			list = files;
			// Before setItemHeight runs, cards fill the parent; their height of MATCH_PARENT
			// differs from mItemHeight 0, so getView reassigns these params each time.
			mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an id follows the slot, not the project.
			return position;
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
		public View getView(final int i, View view, ViewGroup viewgroup) {

			if (view == null) {
				// Inflated without a parent, so layout params are set by hand.
				view = getLayoutInflater().inflate(R.layout.project_card, null);
				view.setLayoutParams(mImageViewLayoutParams);
			}
			if (view.getLayoutParams().height != mItemHeight) {
				view.setLayoutParams(mImageViewLayoutParams);
			}
			final Project project = (Project) list.get(i);

			final ImageView imageView = (ImageView) view.findViewById(R.id.preview);
			final TextView text = (TextView) view.findViewById(R.id.small_name);
			text.setText(project.location);
			// White shows behind the preview when the bitmap is missing or transparent.
			imageView.setBackgroundColor(Color.WHITE);

			View nameBar = (View) view.findViewById(R.id.small_name_bar);
			// Set again on every getView, so a recycled card renames the project it now shows, not
			// the one it showed before.
			nameBar.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
				final CustomDialog cd = new CustomDialog(activity);
				cd.show();

				View vw = getLayoutInflater().inflate(R.layout.rename, null);

				final EditText edit = (EditText) vw.findViewById(R.id.edit_name);
				edit.setText(project.location);
				edit.selectAll();
				cd.setView(vw);

				cd.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() { public void onClick(View v) {
					String newName = edit.getText().toString();
					// Shows the typed name at once; if rename rejects it, its redraw puts the old
					// name back.
					text.setText(newName);
					project.rename(newName);
					cd.dismiss();
				}});
				cd.setNegativeButton(Strings.get(R.string.cancel), new View.OnClickListener() { public void onClick(View v) {
					cd.dismiss();
				}});
				return true;
			}});

			// Decoded from disk on each getView with no cache; decodeFile returns null for a
			// missing file, which leaves the preview blank.
			Bitmap bitmap = BitmapFactory.decodeFile(project.getLocation());
			imageView.setImageBitmap(bitmap);

			return view;
		}

		public void setItemHeight(int height) {
			// Skips rebuilding params and redrawing when the height is unchanged.
			if (height == mItemHeight) { return; }
			mItemHeight = height;
			// Fixed height with full column width; with the 110 px example, cards are 110 px
			// square.
			mImageViewLayoutParams = new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			// Only stored here; onCreate's layout listener reads it to tell whether sizing has
			// already happened.
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}
}
