/*
 * Runs the start screen of a drawing app: it lists saved projects in a grid, starts new ones from
 * a blank canvas, gallery, camera, web search or SVG file, and hands control to Main through
 * static fields on LayersManager, ImageManager and Main plus the PREF_PROJECT_NAME preference. On
 * create and on each resume, reorderProjects moves loose files from the Projects folder into their
 * format folders on a background thread and then posts INIT_VIEW. The handler then runs initView,
 * which wires the buttons, builds the ProjectBean list and starts a thread that drains queued
 * preview jobs. Every worker thread reports back through mHandler, and only that handler touches
 * the grid.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Strings;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.LazyFinger;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.TangentGuide;
import com.drabelio.sketch.brushes.TouchFilter;
import com.drabelio.sketch.views.InspireDialog;
import com.drabelio.sketch.views.MainView;
import com.drabelio.sketch.views.NewFeaturesDialog;
import com.drabelio.sketch.views.RecoveriesDialog;
import com.drabelio.sketch.views.StrokeView;

import custom.utils.Debugger;
import custom.utils.HttpFileUploader;
import custom.utils.SVG;
import custom.utils.SVGParser;

import google.analytics.easytracker.TrackedActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ProjectManager extends TrackedActivity {



	public static String file;

	/**
	 * Intent extra that Main is always started with from this screen, set to true.
	 */
	public static final String FROM_PM = "from_pm";

	/**
	 * Backing list of ProjectBean objects filled by getProjects; projectList points to the same
	 * list, and the grid click listener indexes it by position.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();
	
	/**
	 * Preference flag, true by default, that makes onCreate show the new-features dialog once and
	 * then store false.
	 */
	public static final String PREF_FEATURES = "PREF_FEATURES_12";
	
	private Resources res;
	
	private SharedPreferences prefs;
	
	private ListProjectAdapter adapter;
	
	/**
	 * Thumbnail of the last edited image; hidden when no "last" private file exists or when the
	 * current project is deleted.
	 */
	private ImageView lastImage;
	
	/**
	 * what values for mHandler; each case in handleMessage below matches one of them.
	 */
	public static final int LAUNCH_SAVE_DIALOG = 100;
	public static final int UPDATE_SAVE_DIALOG = 101;
	public static final int DISMISS_SAVE_DIALOG = 102;
	public static final int UPDATE_PROJECTS = 1;
	public static final int INIT_VIEW = 2;
	public static final int CLOSE = 0;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	public static final int RETURNING_FROM_SETTINGS = 9;
	public static final int RETURNING_IMAGE_FROM_GALLERY = 10;
	public static final int RETURNING_IMAGE_FROM_CAMERA = 11;
	public static final int RETURNING_IMAGE_FROM_WEB_SEARCH = 12;
	
	public static final int RETURNING_FROM_MAIN = 99;
	
	public static final String PROGRESS_KEY = "progress";
	
	/**
	 * Prefix of private files holding grid previews, as in "preview_" + project folder name.
	 */
	public static final String PREVIEW_TAG = "preview_";
	
	private List<Object> projectList;
	
	protected boolean scrolling;
	
	/**
	 * Pending preview jobs, each keyed by project location; every access goes through a
	 * synchronized block on this list, and the loader threads empty it in one step before running
	 * the jobs.
	 */
	private List<LoadAction> loads = new LinkedList<LoadAction>();

	private Handler mHandler;
	
	private GridView projects;
	
	/**
	 * Set while reorderProjects is moving files, so a second call from onResume does nothing until
	 * the move thread clears it.
	 */
	private boolean reordering = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Screen size is stored in Camera before anything else because ProjectBean.getBitmap later
		// sizes its preview limit from Camera.screen_w and screen_h.
		Strings.init(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		Camera.screen_w = width;
		Camera.screen_h = height;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		FileManager.init(this);
		
	    setContentView(R.layout.project);
		
		res = getResources();
		
		// Single UI-thread entry point for worker threads and other classes; Container.handler is
		// set to it below so code outside this activity can post the same messages.
		mHandler = new Handler() {
			
			private ProgressDialog progressBar;

			public void handleMessage(Message msg) {
		    	switch( msg.what ) {
		    	
		    	case CLOSE:
		    		
		    		finish();
		    		
		    		break;
		    		
		    	case DISMISS_SAVE_DIALOG:
		    		// Posted when a save finishes; builds the prompt from
		    		// StitchingService.saveName, which must already hold the saved file's name.
		    		AlertDialog.Builder alert2 = new AlertDialog.Builder(ProjectManager.this);
		    		
		    		alert2.setMessage("Your painting has been saved to " + FileManager.getFilePath("Paintings", StitchingService.saveName) + ". Would you like to share it?");

		    		alert2.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
		    		  public void onClick(DialogInterface dialog, int whichButton) { 
		    			  // Shares the saved painting as a JPEG stream through the system chooser.
		    			  Intent share = new Intent(android.content.Intent.ACTION_SEND);
		    			  share.setType("image/jpeg");
		    			  Uri uri = Uri.fromFile(new File(FileManager.getFilePath("Paintings", StitchingService.saveName)));
		    			  share.putExtra(Intent.EXTRA_STREAM, uri);
		    			  startActivity(Intent.createChooser(share, "Share Image"));
		    			  dialog.dismiss();
		    		  } 
		    		}); 

		    		alert2.setNegativeButton("No", new DialogInterface.OnClickListener() { 
		    		  public void onClick(DialogInterface dialog, int whichButton) { 
		    		    // Canceled.
		    			  dialog.dismiss();
		    		  }
		    		});
		    		
		    		alert2.setCancelable(true);

		    		alert2.show();
		    		
		    		break;
		    		
		    	case 26:
		    		
		    		// Stores a fresh extra-file path under FILE_PATH before opening
		    		// GoogleImageSearch, because the web-search branch of onActivityResult reads
		    		// the image path back from that preference.
		    		Editor edit = prefs.edit();
		    		edit.putString("FILE_PATH", FileManager.getExtraPath());
		    		edit.commit();
		    		
		    		Intent intent = new Intent(ProjectManager.this, GoogleImageSearch.class);
		    		startActivityForResult(intent, RETURNING_IMAGE_FROM_WEB_SEARCH);
		    		
		    		break;

		    	case UPDATE_PROJECTS:
		    		
		    		// The adapter is detached first so the grid drops views bound to the old list
		    		// before the new adapter is set.
		    		projects.setAdapter(null);
		    		
		    		//Clone the ProjectBean objects
		    		List<Object> inner = new LinkedList<Object>();
					// Copying each bean means later adds and removes on projectList, such as
					// duplicate or delete, do not change the adapter's list until the next
					// UPDATE_PROJECTS rebuilds it.
					for(Object o : projectList) {
						ProjectBean po = (ProjectBean) o;
						ProjectBean pb = new ProjectBean(po.loc, po.file, po.type);
						inner.add(pb);
					}
		    		adapter = new ListProjectAdapter(ProjectManager.this, inner);
		    	    
		    	    projects.setAdapter(adapter);
		    	    
		    	    projects.postInvalidate();
		    	    
		    	    TextView tv = (TextView) findViewById(R.id.no_projects_text);
		    	    // The "no projects" text is shown only when the rebuilt list is empty.
		    	    if(inner.isEmpty()) {
		    	    	tv.setVisibility(View.VISIBLE);
		    	    }
		    	    else {
		    	    	tv.setVisibility(View.GONE);
		    	    }
		    	    
		    		break;
		    		
		    	case INIT_VIEW:
		    		
		    		initView();
		    		
		    		break;
		    	}
			}
			
		};
		
		// Migration must finish before the view is built; reorderProjects posts INIT_VIEW itself,
		// either at once when there is nothing to move or from its worker thread.
		reorderProjects();
		
		// The dialog content comes from NewFeaturesDialog inside a vertical, scrollable layout;
		// the flag is written false right after show, so the dialog appears only on the first
		// start after the flag is reset.
		if(prefs.getBoolean(PREF_FEATURES, true)) {
			
			AlertDialog.Builder alert2 = new AlertDialog.Builder(ProjectManager.this);
			
			StrokeView title = new StrokeView(this, R.drawable.features);
			alert2.setCustomTitle(title);
			
			ScrollView scroll = new ScrollView(this);
			LinearLayout linear = new LinearLayout(this);
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			linear.setLayoutParams(params);
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setGravity(Gravity.CENTER_HORIZONTAL);
			scroll.addView(linear);
			
			NewFeaturesDialog.create(this, linear);
			
			alert2.setView(scroll);
			
			alert2.setNegativeButton("Close", new DialogInterface.OnClickListener() { 
	    		  public void onClick(DialogInterface dialog, int whichButton) { 
	    		    // Canceled.
	    		  }
	    		});
			
			alert2.show();
			
			Editor edit = prefs.edit();
			edit.putBoolean(PREF_FEATURES, false);
			edit.commit();
			
		}
		
		res = getResources();

    	// Publishes the handler, resources and content resolver in static fields that Main and the
    	// brush classes read.
    	Container.handler = mHandler;
		Container.res = res;
		ImageManager.contentResolver = getContentResolver();
		
		// Applies tool and orientation preferences now; the settings branch of onActivityResult
		// applies them again after the user edits them.
		updateFromPreferences(this, prefs);
    }
	
	/**
	 * Sorts files in the Projects folder by extension: .design files each get a new numbered
	 * folder under DESIGN_PROJECTS, .proj files go to OLD_PROJECTS, and any other file stays put.
	 * The guard only stops two runs from overlapping; onCreate and onResume both call it, so on a
	 * fresh start it can run twice and post INIT_VIEW twice.
	 */
	private void reorderProjects() {
		
		/**
		 * If already reordering, don't do anything
		 */
		if(reordering) {
			return;
		}
		
		reordering = true;
		
		/**
		 * Get all the projects in the Projects folder
		 */
		String[] files = FileManager.getFiles2("Projects", false);
		List<String> paintFiles = new LinkedList<>();
		List<String> painterFiles = new LinkedList<>();
		for(String file : files) {
			
			/**
			 * If the project has already been converted to .design then move it to the Design Projects folder
			 * If the project is the old .proj format, move it to the Old Projects folder
			 * All other files will be ignored
			 */
			if(file.endsWith(".design")) {
				painterFiles.add(file);
			}
			else if(file.endsWith(".proj")) {
				paintFiles.add(file);
			}
		}
		
		/**
		 * if no files found then return
		 */
		if(painterFiles.isEmpty() && paintFiles.isEmpty()) {
			// With nothing to move, the view is built at once and the guard is released on the UI
			// thread.
			mHandler.sendEmptyMessage(INIT_VIEW);
			reordering = false;
			return;
		}
		
		// Reversing the listing order decides which file gets the lowest free folder number,
		// because getNewProjectName hands out 0, 1, 2 and so on in call order.
		Collections.reverse(painterFiles);
		
		// A non-cancelable spinner blocks the screen while files are moved, so the user cannot
		// open a project whose file is about to change place.
		final ProgressDialog progressBar = new ProgressDialog(this);
    	progressBar.setCancelable(false);
    	progressBar.setMessage("Setting up recovery system...");
    	progressBar.setIndeterminate(true);
    	progressBar.show();
		
		Runnable runner = new Runnable() {
			
			@Override
			public void run() {
				/**
				 * Process the new projects before the old ones
				 */
				synchronized (loads) {
					
					
					for(String p : painterFiles) {

						// The modification time is read before the move, so the renamed file name,
						// for example 1700000000000.design, keeps the original time even if the
						// move changes it.
						long modified = FileManager.getFileObject("Projects", p).lastModified();
						// getNewProjectName already creates the folder; it returns the first free
						// number, so existing folders 0, 1 and 3 give "2".
						String dir = getNewProjectName();
						FileManager.createDirectory(FileManager.DESIGN_PROJECTS, dir);
						try {
							FileManager.move("Projects", p, FileManager.DESIGN_PROJECTS+File.separator+dir);
							FileManager.rename(FileManager.DESIGN_PROJECTS+File.separator+dir, p, modified+".design");
							// The old preview, stored as "preview_" plus the file name, is renamed
							// to the bare folder name, which getNewProjectPreview reads as its
							// fallback source.
							FileManager.privateRename(PREVIEW_TAG + p, dir);
						} 
						catch (IOException e) {
							// A failed move is only printed; the loop continues with the next
							// file, and the file stays in Projects to be tried again on the next
							// call.
							e.printStackTrace();
						}
					}
					
					for(String p : paintFiles) {
						try {
							FileManager.move("Projects", p, FileManager.OLD_PROJECTS);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					progressBar.dismiss();
					// INIT_VIEW goes through the handler because initView touches views and must
					// run on the UI thread.
					mHandler.sendEmptyMessage(INIT_VIEW);
					reordering = false;
				
				}
			}
		};
		Thread thread = new Thread(runner);
		thread.start();
	}

	public void onStart() {
		super.onStart();
	}
	
	public void onResume() {
		super.onResume();
		
		// Resuming re-runs migration, so files dropped into Projects while the app was in the
		// background are picked up.
		reorderProjects();
		
		// StitchingService.progressContext points at this activity only between onResume and
		// onPause, so the service never holds a paused activity as its context.
		StitchingService.progressContext = this;
		
	}
	
	public void onPause() {
		super.onPause();
		
		StitchingService.progressContext = null;
		
	}
	
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops FileManager's cached data when the activity is destroyed.
		FileManager.clearCache();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == RETURNING_FROM_SETTINGS) {
			
			updateFromPreferences(this, prefs);
			
		}
		else if(requestCode == RETURNING_FROM_MAIN) {
			
			// A result code of 0 (RESULT_CANCELED) from Main closes this screen as well, so
			// backing out of the editor leaves the app; any other result returns to the project
			// list.
			if(resultCode == 0) {
				finish();
			}
			
		}
		
		else if(resultCode != 0) {

			if (requestCode == RETURNING_IMAGE_FROM_GALLERY) {

				// The gallery returns a content URI; getPath turns it into a file path, because
				// ImageManager.imageUri is set to a path string.
				Uri targetUri = data.getData();
				String f = getPath(this, targetUri);

				// The three image branches all set the IMAGE load type and image path, reserve a
				// new numbered project folder, and open Main, expecting a result under
				// RETURNING_FROM_MAIN.
				LayersManager.loadType = LayersManager.IMAGE;
				ImageManager.imageUri = f;
				ImageManager.contentResolver = getContentResolver();

				setProjectName(getNewProjectName());

				Intent i = new Intent(ProjectManager.this, Main.class);
				i.putExtra(FROM_PM, true);
				startActivityForResult(i, RETURNING_FROM_MAIN);

			}
			else if(requestCode == RETURNING_IMAGE_FROM_CAMERA) {
 
				// The camera result intent is not read; the output path was saved to FILE_PATH
				// before the camera opened, so it can be read back even if this activity was
				// recreated in between.
				String f = prefs.getString("FILE_PATH", null);
				if(f != null) {

					LayersManager.loadType = LayersManager.IMAGE;
					ImageManager.imageUri = f;
					ImageManager.contentResolver = getContentResolver();

					setProjectName(getNewProjectName());

					Intent i = new Intent(ProjectManager.this, Main.class);
					i.putExtra(FROM_PM, true);
					startActivityForResult(i, RETURNING_FROM_MAIN);
				}
			}
			else if(requestCode == RETURNING_IMAGE_FROM_WEB_SEARCH) {
				
				// Web search results use the same stored-path handshake; a null path, meaning
				// nothing was saved, leaves the screen as it is.
				String f = prefs.getString("FILE_PATH", null);
				if(f != null) {

					LayersManager.loadType = LayersManager.IMAGE;
					ImageManager.imageUri = f;
					ImageManager.contentResolver = getContentResolver();

					setProjectName(getNewProjectName());

					Intent i = new Intent(ProjectManager.this, Main.class);
					i.putExtra(FROM_PM, true);
					startActivityForResult(i, RETURNING_FROM_MAIN);
				}
			}
      
		}

    }
	
	/**
	 * Applies the tool settings. Main applies them too, since SVGViewer starts it without this screen.
	 */
	static void updateFromPreferences(Activity a, SharedPreferences prefs) {
		
		// Strings is set up again because Main can call this method without this screen having run
		// first.
		Strings.init(a);
		
		GuideLines.snap = prefs.getBoolean("PREF_SNAP_ON", true);
		GuideLines.SNAP_DISTANCE = prefs.getInt("PREF_SNAP_DISTANCE", 100);
		GuideLines.setGravity(prefs.getInt("PREF_SNAP_GRAVITY", 50));
		
		FatFinger.active = prefs.getBoolean("PREF_FAT_ACTIVE", false);
		FatFinger.fatMag = prefs.getInt("PREF_FAT_MAG", 50);
		FatFinger.angleOffset = prefs.getInt("PREF_FAT_ANGLE", 0);
		
		LazyFinger.active = prefs.getBoolean("PREF_LAZY_ACTIVE", false);
		LazyFinger.radius = prefs.getInt("PREF_LAZY_MAG", 10);
		
		TouchFilter.active = prefs.getBoolean("PREF_TOUCH_ACTIVE", false);
		TouchFilter.touchFilter = prefs.getInt("PREF_LAZY_FILTER", 5);
		
		TangentGuide.active = prefs.getBoolean("PREF_TANGENT_ACTIVE", false);

		MainView.doubleTapZoom = prefs.getBoolean("PREF_DOUBLE_TAP_ZOOM", false);
		
		Hand.allowRotate = prefs.getBoolean("PREF_HAND_ROTATE", false);
		
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int o = 1;
		if(width>height)
			o = 2;
		// The stored value decides orientation: 2 is landscape, 1 portrait, 0 unspecified, and any
		// other value leaves it unchanged. With no stored value the current shape is kept, for
		// example 1920 by 1080 gives 2 and 1080 by 1920 gives 1. The request is made only when it
		// differs, so no redundant orientation change is sent.
		switch(prefs.getInt("PREF_ORIENTATION", o)) {
		
		case 2:
			if(a.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
			
		case 1:
			if(a.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
			
		case 0:
			if(a.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
		
		Shape.align = prefs.getBoolean("PREF_ALIGN_ON", true);
		Shape.snapDist = prefs.getInt("PREF_ALIGN_DISTANCE", 10);
		Shape.skewable = prefs.getBoolean("PREF_SKEWABLE", true);
		Shape.snapRotate = prefs.getBoolean("PREF_SNAPE_ROTATE", true);
	}
	
	/**
	 * Resolves a media URI to a file path through the MediaStore DATA column of the first row;
	 * when the query gives no cursor, as for a plain file URI, the URI's own path is returned.
	 */
	public static String getPath(Activity a, Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = a.managedQuery(uri, projection, null, null, null);

	    if(cursor != null) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    else
	    	return uri.getPath();

	}
	
	/**
	 * Renders all layers into LayersManager.image, compresses it as a JPEG at quality 100, and
	 * uploads it with the given name as title, or "-" when the name is empty. The whole upload
	 * runs on its own thread and is bracketed by two empty messages to Container.handler. Any
	 * exception is absorbed, so the closing message is sent whether or not the upload worked.
	 */
	public void uploadImageToServer(final String name) {
		
		String title;
		if(name.length()==0)
			title = "-";
		else
			title = name;

		Container.handler.sendEmptyMessage(8);

		Runnable runner = new Runnable() {

			public synchronized void run() {

				try {

					LayersManager.draw(true);
					Bitmap myImage = LayersManager.image;
					
					Bitmap.CompressFormat compressor = Bitmap.CompressFormat.JPEG;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					myImage.compress(compressor, 100, bytes);

					// The server base comes from the system property idfree.server, with a
					// built-in default when it is unset.
					String myserver = System.getProperty("idfree.server", "http://www.painter-site.example") + "/uploader.php";

					HttpFileUploader uploader = new HttpFileUploader(myserver, "", "");
					ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes.toByteArray());
					uploader.doStart(inputStream, title);
					
				} catch (Exception e) {
					
				}
				
				Container.handler.sendEmptyMessage(9);
			}
		};
		Thread thread = new Thread(runner);
		thread.start();
		
	}
	
	/**
	 * Builds the screen once migration is done: wires the buttons, fills the project grid, starts
	 * a thread that runs the queued preview jobs, and fades in the button hints.
	 */
	private void initView() {
		
		
		Button settingsButton = (Button) findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProjectManager.this, Preferences.class);
				startActivityForResult(i, RETURNING_FROM_SETTINGS);
			}
		});
		
		Button helpButton = (Button) findViewById(R.id.help_button);
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProjectManager.this, HelpCenter.class);
				startActivity(i);
			}
		});
		
		Button inspireButton = (Button) findViewById(R.id.inspire_button);
		inspireButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both options look for an external viewer activity under two component names,
				// trying the second when the first is not installed; if neither is found,
				// InspireDialog is shown instead, and Container.handler is set to this handler
				// first so the dialog can post back here.
				final CharSequence[] items = {"GET INSPIRED", "VIEW ONLINE GALLERY"};

				AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
				builder.setTitle("Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        
				        switch(item) {
				        
				        case 0:
				        	
				        	PackageManager pm = getPackageManager();
				        	ActivityInfo activity = null;
				        	
				        	ComponentName cn = new ComponentName("com.example.inspirestream", "com.example.inspirestream.Main");
				        	
				        	try {
				        		
				        		activity = pm.getActivityInfo(cn, 0);
				        	}
				        	catch(NameNotFoundException nnfe) {
				        		cn = new ComponentName("com.example.inspirestreamfree", "com.example.inspirestreamfree.Main");
				        		try {
					        		activity = pm.getActivityInfo(cn, 0);
					        	}
					        	catch(NameNotFoundException nnfe2) {
					        		Container.handler = mHandler;
					        		InspireDialog.show(ProjectManager.this, InspireDialog.INSPIRE);
					        	}
				        	}	
				        	
				        	// The launch intent is used only when a component was found; when none
				        	// was found the dialog above has already been shown.
				        	Intent intent = new Intent(Intent.ACTION_MAIN,null);
				        	if(activity!=null) {
					        	intent.setComponent(cn);
					        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					        	startActivity(intent);
				        	}
				        	
				        	break;
				        	
				        case 1:
				        	
				        	PackageManager pm2 = getPackageManager();
				        	ActivityInfo activity2 = null;
				        	
				        	ComponentName cn2 = new ComponentName("com.example.inspirestream", "com.example.inspirestream.Main");
				        	
				        	try {
				        		activity2 = pm2.getActivityInfo(cn2, 0);
				        	}
				        	catch(NameNotFoundException nnfe) {
				        		cn2 = new ComponentName("com.example.inspirestreamfree", "com.example.inspirestreamfree.Main");
				        		try {
					        		activity2 = pm2.getActivityInfo(cn2, 0);
					        	}
					        	catch(NameNotFoundException nnfe2) {
					        		Container.handler = mHandler;
					        		InspireDialog.show(ProjectManager.this, InspireDialog.GALLERY);
					        	}
				        	}

				        	Intent intent2 = new Intent(Intent.ACTION_MAIN,null);
				        	if(activity2!=null) {
				        		
				        		final ComponentName target = cn2;
				        		// The image list is fetched from the server off the UI thread; the
				        		// whole response is joined into one string and passed to the
				        		// viewer as the "images" extra.
				        		new Thread(new Runnable() {
				        			public void run() {
				        		try {

				        			URL url = new URL(System.getProperty("idfree.server", "http://www.painter-site.example") + "/listImages.php");
				        			URLConnection conn = url.openConnection();
				        			StringBuilder builder = new StringBuilder();           
				        			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				        			try {
				        				String str;
				        				while( ( str = in.readLine() ) != null) {
				        					builder.append(str);
				        				}
				        			} finally {
				        				in.close();
				        			}
				        			System.out.println("Builder string => "+builder.toString());

				        			String json = builder.toString();

				        			intent2.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());

				        			intent2.putExtra("images", json);
				        			intent2.putExtra("title", "Infinite Painter Uploads");

				        			intent2.putExtra(Intent.EXTRA_TEXT, "view");
				        			
				        			intent2.setComponent(target);
				        			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				        			startActivity(intent2);
				        			

				        		} catch (MalformedURLException e) {
				        			e.printStackTrace();
				        		} catch (IOException e) {
				        			e.printStackTrace();
				        		}
				        			}
				        		}).start();
				        		
				        	}

				            break;
				        }
				        
				        
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// Tapping the thumbnail reopens the last session in Main with load type LAST.
		lastImage = (ImageView) findViewById(R.id.last_image);
		lastImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				LayersManager.loadType = LayersManager.LAST;
				
				Intent i = new Intent(ProjectManager.this, Main.class);
				i.putExtra(FROM_PM, true);
				startActivityForResult(i, RETURNING_FROM_MAIN);
			}
		});
		lastImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		boolean showLast = true;
		
		// getLastImage returns null when no "last" file exists or it cannot be decoded; the
		// thumbnail and its hint are then left out.
		Bitmap last = getLastImage();
		if(last == null) {
			showLast = false;
			lastImage.setVisibility(View.GONE);
		}
		else {
			lastImage.setVisibility(View.VISIBLE);
		    lastImage.setImageBitmap(last);
		}
		
		Button newImage = (Button) findViewById(R.id.new_image);
		newImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Main.amazon selects a menu without a camera entry, so item indices differ
				// between the two branches: web search is item 2 here and item 3 in the other
				// menu.
				if(Main.amazon) {
					
					//(Amazon)
					final CharSequence[] items = {"BLANK", "GALLERY", "WEB SEARCH", "SVG"};

					AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
					builder.setTitle("Project Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    
					    	private int RETURNING_IMAGE_FROM_WEB = 0;

							public void onClick(DialogInterface dialog, int item) {
					    		
					    		switch(item) {
					    		
						        case 0:
						        	
						        	LayersManager.loadType = LayersManager.BLANK;

									setProjectName(getNewProjectName());

						        	Intent i = new Intent(ProjectManager.this, Main.class);
						        	i.putExtra(FROM_PM, true);
						        	startActivityForResult(i, RETURNING_FROM_MAIN);
						            break;
						        case 1:
						        	
						        	Intent intent = new Intent(Intent.ACTION_PICK,	android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, RETURNING_IMAGE_FROM_GALLERY);
						            break;
						        case 2:
						            	
					            	// FILE_PATH is set to a fresh extra path first; when the
					            	// external search app exists it is overwritten with the
					            	// directory plus the date-time file name passed to that app,
					            	// which is where the app is asked to save the chosen image.
					            	Editor edit = prefs.edit();
									edit.putString("FILE_PATH", FileManager.getExtraPath());
									edit.commit();
									
									PackageManager pm = getPackageManager();
						        	ActivityInfo activity = null;
						        	
						        	ComponentName cn = new ComponentName("com.example.inspirestream", "com.example.inspirestream.Main");
						        	
						        	try {
						        		
						        		activity = pm.getActivityInfo(cn, 0);
						        	}
						        	catch(NameNotFoundException nnfe) {
						        		cn = new ComponentName("com.example.inspirestreamfree", "com.example.inspirestreamfree.Main");
						        		try {
							        		activity = pm.getActivityInfo(cn, 0);
							        	}
							        	catch(NameNotFoundException nnfe2) {
							        		Container.handler = mHandler;
							        		InspireDialog.show(ProjectManager.this, InspireDialog.SEARCH);
							        	}
						        	}
						        	
						        	Intent intent2 = new Intent(Intent.ACTION_MAIN,null);
						        	if(activity!=null) {
						        		
						        		intent2.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
						        		
						        		String dir = FileManager.getExtraDirectory();
						        		intent2.putExtra("file_dir", dir);
						        		
						        		String f = FileManager.getDateTimeString();
	        		        			intent2.putExtra("search_request", "");
	        		        			intent2.putExtra("file_name", f);
	        		        			intent2.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
										
										Editor edit2 = prefs.edit();
										edit2.putString("FILE_PATH", dir+File.separator+f);
										edit2.commit();
										
										intent2.putExtra(Intent.EXTRA_TEXT, "search");
										
										intent2.setComponent(cn);
										intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivityForResult(intent2, RETURNING_IMAGE_FROM_WEB_SEARCH);
						        	}
						        	
									
						        	break;
						        	
						        }
					    		
					        }
					    });
					AlertDialog alert = builder.create();
					alert.show();
					
				}
				else {
					
					//(Not Amazon)
					final CharSequence[] items = {"BLANK", "GALLERY", "CAMERA", "WEB SEARCH", "IMPORT SVG"};

					AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
					builder.setTitle("Project Options");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    
							public void onClick(DialogInterface dialog, int item) {
					    		
					    		switch(item) {
					    		
						        case 0:
						        	
						        	LayersManager.loadType = LayersManager.BLANK;

									setProjectName(getNewProjectName());

						        	Intent i = new Intent(ProjectManager.this, Main.class);
						        	i.putExtra(FROM_PM, true);
						        	startActivityForResult(i, RETURNING_FROM_MAIN);
						            break;
						        case 1:
						        	
						        	Intent intent = new Intent(Intent.ACTION_PICK,	android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, RETURNING_IMAGE_FROM_GALLERY);
						            break;
						        case 2:
						            	
						        	// The camera writes its photo to this path through
						        	// EXTRA_OUTPUT, and the same path is stored in FILE_PATH for
						        	// onActivityResult to read back.
						        	String f = FileManager.getExtraPath();
						        	
						        	Editor edit = prefs.edit();
									edit.putString("FILE_PATH", f);
									edit.commit();
									
						        	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
						        	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(f))); 
						        	startActivityForResult(cameraIntent, RETURNING_IMAGE_FROM_CAMERA); 
						        	
						        	break;
						            
								case 3:
									
									Editor edit2 = prefs.edit();
									edit2.putString("FILE_PATH", FileManager.getExtraPath());
									edit2.commit();
									
									PackageManager pm = getPackageManager();
						        	ActivityInfo activity = null;
						        	
						        	ComponentName cn = new ComponentName("com.example.inspirestream", "com.example.inspirestream.Main");
						        	
						        	try {
						        		
						        		activity = pm.getActivityInfo(cn, 0);
						        	}
						        	catch(NameNotFoundException nnfe) {
						        		cn = new ComponentName("com.example.inspirestreamfree", "com.example.inspirestreamfree.Main");
						        		try {
							        		activity = pm.getActivityInfo(cn, 0);
							        	}
							        	catch(NameNotFoundException nnfe2) {
							        		Container.handler = mHandler;
							        		InspireDialog.show(ProjectManager.this, InspireDialog.SEARCH);
							        	}
						        	}
						        	
						        	Intent intent2 = new Intent(Intent.ACTION_MAIN,null);
						        	if(activity!=null) {
						        		
						        		intent2.putExtra("icon", ((BitmapDrawable) res.getDrawable(R.drawable.icon)).getBitmap());
						        		
						        		String dir = FileManager.getExtraDirectory();
						        		intent2.putExtra("file_dir", dir);
						        		
						        		String d = FileManager.getDateTimeString();
						        		intent2.putExtra("search_request", "");
						        		intent2.putExtra("file_name", d);
						        		intent2.putExtra("file_type", Bitmap.CompressFormat.JPEG.name());
										
										Editor edit3 = prefs.edit();
										edit3.putString("FILE_PATH", dir+File.separator+d);
										edit3.commit();
										
										intent2.putExtra(Intent.EXTRA_TEXT, "search");
										
										intent2.setComponent(cn);
										intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivityForResult(intent2, RETURNING_IMAGE_FROM_WEB_SEARCH);
						        	}
									
									break;
									
								case 4:
									
									
									// Only files ending in .svg in the SVG folder are offered;
									// with none, a message explains where to place them.
									String[] allFiles = FileManager.getFiles2("SVG", false);
									List<String> files = new LinkedList<String>();
									for(String file : allFiles) {
										if(file.endsWith(".svg")) {
											files.add(file);
										}
									}
									
									// setItems needs an array. svgFiles is read again in the click
									// listener by the chosen index.
									String[] svgFiles = new String[files.size()];
									for(int j=0; j<svgFiles.length; j++) {
										svgFiles[j] = files.get(j);
									}
									
									if(svgFiles.length==0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
									    builder.setMessage("You do not have any SVG documents. If you would like to import SVG documents, please place them in the SVG folder of the Infinite Design folder.");
									    builder.create().show();
									}
									else {
										
										
										AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
										builder.setTitle("SVG Files (../Infinite Design/SVG/)");
										builder.setItems(svgFiles, new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int item) {
										    	
										    	// The chosen file is parsed into LayersManager.svg
										    	// before Main starts, because Main reads it when the
										    	// load type is SVG; the stream is closed right after
										    	// parsing.
										    	FileInputStream in = FileManager.getFileInputStream("SVG", svgFiles[item]);
										    	SVG svg = SVGParser.getSVGFromInputStream(in);
										    	try {
										    		if(in != null) in.close();
										    	} catch (IOException e) {
										    		e.printStackTrace();
										    	}
										    	LayersManager.svg = svg;
										    	
												LayersManager.loadType = LayersManager.SVG;
												
												setProjectName(getNewProjectName());

												Intent i = new Intent(ProjectManager.this, Main.class);
												i.putExtra(FROM_PM, true);
												startActivityForResult(i, RETURNING_FROM_MAIN);
										    	
										    }
										});
										builder.create().show();
										
									}
									
									break;
						            

						        }
					    		
					        }
					    });
					AlertDialog alert = builder.create();
					alert.show();
					
				}
				
			}
		});
		
		projects = (GridView) findViewById(R.id.grid);
	    // A cache color hint of 0 makes the grid draw its background as transparent while
	    // scrolling.
	    projects.setCacheColorHint(0);
		
		projects.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The position indexes list, which projectList aliases; after each UPDATE_PROJECTS
				// the adapter holds copies of the same beans in the same order, so positions
				// match.
				ProjectBean bean = (ProjectBean) list.get(arg2);
				bean.launchOptions();
			    
			}
		});
		
		// getProjects queues a preview job through cache for every project without a preview and
		// posts UPDATE_PROJECTS, so the grid first appears with placeholders.
		getProjects();
		
		cleanPreviews();

		// The pending jobs are copied and cleared under the lock and then run outside it, so a
		// slow preview render never blocks cache calls on other threads; each job posts
		// UPDATE_PROJECTS when it is done.
		Runnable runner = new Runnable() {
			@Override
			public void run() {

				List<LoadAction> pending;
				synchronized (loads) {
					pending = new ArrayList<LoadAction>(loads);
					loads.clear();
				}

				for(LoadAction l : pending) {
					l.load();
				}

			}
		};
		Thread thread = new Thread(runner);
		thread.start();
		
		//Fade the hints in and out
		fadeViewInAndOut(findViewById(R.id.settings_hint));
		fadeViewInAndOut(findViewById(R.id.help_hint));
		fadeViewInAndOut(findViewById(R.id.new_hint));
		// The last-image hint fades only when its thumbnail is shown.
		if(showLast)
			fadeViewInAndOut(findViewById(R.id.last_hint));
		fadeViewInAndOut(findViewById(R.id.inspire_hint));
		
	}
	
	private void cleanPreviews() {
		 
		FileManager.getPrivateFiles();
		 
	}
	
	/**
	 * Fades a view in over 1 second, keeps it visible for 5 seconds, fades it out over 2 seconds,
	 * and then sets it GONE, so each hint is visible about 8 seconds in all.
	 */
	private void fadeViewInAndOut(final View v) {
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1000);
		
		final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(2000);
		
		fadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.startAnimation(fadeOut);
					}
				}, 5000);
			}
		});
		
		fadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		
		v.startAnimation(fadeIn);
	}
	
	/**
	 * Rebuilds list from disk: one DESIGN bean per folder under DESIGN_PROJECTS, using the first
	 * file listed in that folder, followed by one PROJ bean per file in OLD_PROJECTS. Folders
	 * without files are skipped. Old projects keep their folder prefix in loc, while design beans
	 * use only the folder name.
	 */
	private void getProjects() {

		list.clear();
		
		List<String> paintFiles = new LinkedList<String>();
		String[] files = FileManager.getFiles2(FileManager.OLD_PROJECTS, false);
		for(String file : files) {
			paintFiles.add(FileManager.OLD_PROJECTS + File.separator + file);
		}

		List<String> painterFiles = new LinkedList<String>();
		List<String> dirs = FileManager.getDirectories(FileManager.DESIGN_PROJECTS);
		for(String dir : dirs) {
			painterFiles.add(dir);
		}
		
		for(String p : painterFiles) {

			String f = null;
			String[] files2 = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + p, false);
			if(files2.length>0)
				f = files2[0];
			
	    	if(f!=null) {

				ProjectBean bean = new ProjectBean(p, f, ProjectBean.DESIGN);
				// cache queues a background preview job only when neither an embedded preview nor
				// a private preview file exists yet.
				bean.cache();
				list.add(bean);
	
	    	}
		}
		
		for(String p : paintFiles) {

			ProjectBean bean = new ProjectBean(p, null, ProjectBean.PROJ);
			bean.cache();
			list.add(bean);
			Debugger.print("Paint2: " + p);
				
		}

		// projectList becomes the same list object, so later projectList.add and remove calls also
		// change list.
		projectList = list;
		mHandler.sendEmptyMessage(UPDATE_PROJECTS);

	}
	
	/**
	 * Draws the saved "last" bitmap over a dark blurred frame. For a 400 by 300 image, the bounds
	 * are centred at (-200,-150)-(200,150), the frame rect is inset by 20 to (-180,-130)-(180,130)
	 * and blurred with radius 20, the canvas is moved to the centre, and the image is scaled by
	 * (400-10)/400 = 0.975 so a thin frame edge shows around it. Returns null when the file is
	 * missing or cannot be decoded.
	 */
	private Bitmap getLastImage() {
		
		Bitmap b = null;
		
		FileInputStream fin = FileManager.getPrivateFile("last");
		if(fin!=null) {
			Bitmap bit = BitmapFactory.decodeStream(fin);
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(bit!=null) {

				BitmapDrawable d = new BitmapDrawable(res, bit);

				int w = d.getIntrinsicWidth();
			    int h = d.getIntrinsicHeight();
			    d.setBounds(-w/2, -h/2, w/2, h/2);

				b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			    Canvas c = new Canvas(b);
			    Rect rect = d.getBounds();
			    rect.inset(w/20, w/20);

			    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			    paint.setMaskFilter(new BlurMaskFilter(w/20, BlurMaskFilter.Blur.SOLID)); 
				paint.setColor(Color.BLACK);
			    
				c.save();
				c.translate(w/2, h/2);
			    c.drawRect(rect, paint);
			    
			    float s = (float)(w-w/40)/(float)w;
			    c.scale(s, s);
				d.draw(c);
				
			}
		}
		
		return b;
	}
	
	/** Decodes a private file and closes it; null when it is missing or can't be decoded. */
	private static Bitmap decodePrivate(String name, BitmapFactory.Options ops) throws IOException {
		FileInputStream in = FileManager.getPrivateFile(name);
		try {
			return BitmapFactory.decodeStream(in, null, ops);
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * Prefers the preview stored with the project through LayersManager; otherwise uses the
	 * private file named after the folder, which migration leaves behind. Returns null when
	 * neither exists.
	 */
	public static Bitmap getNewProjectPreview(String dir, String file) throws IOException {
		
		Bitmap bitmap = null;
		
		if(LayersManager.hasPreview(dir, file)) {
			bitmap = LayersManager.loadThumb(dir, file);
		}
		else if(FileManager.privateExists(dir)) {
			bitmap = decodePrivate(dir, null);
		}
		
		return bitmap;
		
	}
	
	public Bitmap getOldProjectPreview(String file) {
		
		Bitmap b = null;
		
		return b;
	}
	
	public static Bitmap getNewProjectPreviewFromTag(String file) throws IOException {
		
		Bitmap bitmap = null;
		
		return bitmap;
		
	}
	
	/**
	 * Returns the smallest non-negative number, as text, that is not yet a name under
	 * DESIGN_PROJECTS, and creates that folder at once, so each call reserves a new folder even if
	 * no project is ever saved in it.
	 */
	public static String getNewProjectName() {
		
		boolean done = false;
		String filename = "";
		int i = 0;
		
		while(!done) {
			
			filename = i+"";
			
			if(!FileManager.fileExists(FileManager.DESIGN_PROJECTS, filename)) {
				
				FileManager.createDirectory(FileManager.DESIGN_PROJECTS, filename);
				
				return filename;
			}
			
			i++;
			
		}
		
		return "";
	}
	
	/**
	 * Main reads PREF_PROJECT_NAME to learn which project folder it is working on; commit writes
	 * it synchronously, before Main starts.
	 */
	private void setProjectName(String name) {
		prefs.edit().putString("PREF_PROJECT_NAME", name).commit();
	}
	
	/**
	 * Grid adapter over the copied beans made in UPDATE_PROJECTS; item ids are simply positions.
	 */
	private class ListProjectAdapter extends BaseAdapter {

		public class ViewHolder {
			public TextView txtViewTitle;
			public ImageView imgViewImage;
		}

		private Context context;
		public List<Object> listImages;;
		private LayoutInflater inflater = null;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ListProjectAdapter(Context context, List<Object> files) {

			this.context = context;
			listImages = files;
			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return listImages.size();
		}

		public Object getItem(int pos) {
			return listImages.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag. The preview is decoded by getBitmap on
		 * the UI thread each time a cell is bound, drawn into a new ARGB_8888 bitmap, and set on
		 * the image view; without a preview, a placeholder drawable is shown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.listview_row, null);
				holder = new ViewHolder();
				holder.imgViewImage = (ImageView) vi
						.findViewById(R.id.project_preview);

				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			ProjectBean imageBean = (ProjectBean) listImages.get(position);
			// The image view is tagged with the project location, which identifies the cell it was
			// bound for.
			holder.imgViewImage.setTag(imageBean.loc);
			
			Bitmap bit = imageBean.getBitmap();
			if(bit!=null) {
				Bitmap b = Bitmap.createBitmap(bit.getWidth(), bit.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(b);
				canvas.drawBitmap(bit, 0, 0, null);
				holder.imgViewImage.setImageBitmap(b);
			}
			else {
				holder.imgViewImage.setImageResource(R.drawable.needs_preview);
			}
			return vi;
		}

	}
	
	/**
	 * One grid entry: loc is the project folder name for DESIGN beans or the prefixed file path
	 * for PROJ beans, and file is the project file name inside the folder, null for PROJ. The
	 * private preview is keyed by "preview_" + loc.
	 */
	private class ProjectBean {
		
		public static final int DESIGN = 0;
		public static final int PROJ = 1;
		
		private String loc;
		private String file;
		private int type;
		
		public ProjectBean(String l, String f, int t) {
			type = t;
			loc = l;
			file = f;
		}
		
	    /**
	     * Reads a preview without creating one; any exception gives null, which the adapter shows
	     * as a placeholder.
	     */
	    public Bitmap getBitmap() {
			
			Bitmap bitmap = null;

			try {

				if(type == DESIGN) {
					if(LayersManager.hasPreview(loc, file)) {
						Debugger.print("HAS PREVIEW");
						bitmap = LayersManager.loadThumb(loc, file);
					}
					else if(FileManager.privateExists(getPreview())) {

						BitmapFactory.Options ops = new BitmapFactory.Options();
						// With inJustDecodeBounds set, this decode reads only the image size into
						// ops and returns no bitmap.
						ops.inJustDecodeBounds = true;
						decodePrivate(getPreview(), ops);

						int bw = ops.outWidth;
						int bh = ops.outHeight;
						// The limit is a quarter of the screen width times a quarter of its
						// height, in integer steps: 1080 by 1920 gives 270*1920/4 = 129600 pixels.
						// A larger preview is still shown now but its file is deleted, so the next
						// cache call queues a new preview job.
						int ideal = Camera.screen_w/4*Camera.screen_h/4;

						bitmap = decodePrivate(getPreview(), null);

						if(bw*bh-ideal > 0) {
							FileManager.privateDelete(getPreview());
						}
					}
				}
				else {
					if(FileManager.privateExists(getPreview())) {
						bitmap = decodePrivate(getPreview(), null);
					}
				}

			} catch(Exception e) {

			}
			
			return bitmap;
		}
		
		/**
		 * Queues at most one preview job per location: it returns early when a preview already
		 * exists or a pending job has the same id. The check and the add happen under one lock, so
		 * two threads cannot both queue the same location.
		 */
		public void cache() {
			
			boolean hasPreview = false;
			try {
				hasPreview = LayersManager.hasPreview(loc, file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(hasPreview || FileManager.privateExists(getPreview()))
				return;
			
			synchronized (loads) {

				for(LoadAction l : loads) {
					// The id check compares by reference first, which also matches two null ids,
					// and then by equals.
					if(l.id == loc || (l.id != null && l.id.equals(loc))) {
						return;
					}
				}

				loads.add(new LoadAction(loc) {
					public void load() {

						try {
							
							if(type == DESIGN) {
								
								try {

									Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
									ByteArrayOutputStream bytes = new ByteArrayOutputStream();

									// The preview is re-encoded as PNG and saved as the private
									// preview file. If getNewProjectPreview returns null, compress
									// throws, the outer catch absorbs it, and no file is written.
									getNewProjectPreview(loc, file).compress(compressor, 100, bytes);
									byte[] byteArray = bytes.toByteArray();

									FileManager.privateSave(getPreview(), byteArray);
									
								} catch (IOException e) {}
								
							}
							else {
								Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								Bitmap b = getOldProjectPreview(loc);
								if(b == null) {
									return;
								}
								b.compress(compressor, 100, bytes);
								byte[] byteArray = bytes.toByteArray();

								FileManager.privateSave(getPreview(), byteArray);
							}
							
						} catch(Exception e) {

						}
						// UPDATE_PROJECTS is posted after every job, whether it succeeded or not,
						// so the grid rebuilds and picks up any new preview.
						mHandler.sendEmptyMessage(UPDATE_PROJECTS);
					}
				});

			}
			
		}
		
		/**
		 * With newDir set, returns the project file path inside its design folder; otherwise
		 * returns loc unchanged.
		 */
		private String getNewLocation(boolean newDir) {
			if(newDir) {
				return FileManager.DESIGN_PROJECTS + File.separator + loc + File.separator + file;
			}
			return loc;
		}
		
		private String getPreview() {
			return PREVIEW_TAG + loc;
		}
		
		public void launchOptions() {
			
			// Design projects offer open, duplicate, recover and delete; old-format projects offer
			// only conversion and delete.
			if(type == DESIGN) {
				
				final CharSequence[] items = {"OPEN", "DUPLICATE", "RECOVER PREVIOUS SESSION", "DELETE"};

				AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
				builder.setTitle("Project Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    
						public void onClick(DialogInterface dialog, int item) {
				    		
				    		switch(item) {
				    		
					        case 0:

					        	// Main opens the project from PREF_PROJECT_NAME as the folder,
					        	// Main.fileName as the file, and the DESIGN load type, so all
					        	// three are set before the intent starts.
					        	setProjectName(loc);

								Main.fileName = file;
								LayersManager.loadType = LayersManager.DESIGN;
								
					            Intent i = new Intent(ProjectManager.this, Main.class);
					            i.putExtra(FROM_PM, true);
					            startActivityForResult(i, RETURNING_FROM_MAIN);
					            
					            break;
					            
					        case 1:
					        	
					        	try {
					        		
									// Reserves a new numbered folder, copies the project file into
									// it under the same name, appends a bean for the copy, and
									// refreshes the grid; a new thread then runs the preview jobs,
									// including the one cache just queued for the copy.
									String copy = getNewProjectName();
									
									FileManager.copy(FileManager.DESIGN_PROJECTS + File.separator + loc, file, FileManager.DESIGN_PROJECTS + File.separator + copy, file);
									ProjectBean pb = new ProjectBean(copy, file, DESIGN);
									pb.cache();
									projectList.add(pb);

									mHandler.sendEmptyMessage(UPDATE_PROJECTS);

									Runnable runner = new Runnable() {
										@Override
										public void run() {

											List<LoadAction> pending;
											synchronized (loads) {
												pending = new ArrayList<LoadAction>(loads);
												loads.clear();
											}

											for(LoadAction l : pending) {
												l.load();
											}

										}
									};
									Thread thread = new Thread(runner);
									thread.start();
									
								} catch (IOException e) {
									e.printStackTrace();
								}
					        	
					        	
					        	break;
					        	
					        case 2:
					        	
					        	// The project name is stored on every dismissal, but Main is
					        	// opened only when the dialog returns a recovery file, which is
					        	// then loaded as a DESIGN file.
					        	RecoveriesDialog.dir = loc;
								RecoveriesDialog.show(ProjectManager.this, loc, new OnDismissListener() {
									public void onDismiss(DialogInterface arg0) {
										setProjectName(loc);

										String recoveryFile = RecoveriesDialog.getRecoveryFile();
										if(recoveryFile != null) {
											Main.fileName = recoveryFile;
											LayersManager.loadType = LayersManager.DESIGN;

											Intent i = new Intent(ProjectManager.this, Main.class);
											i.putExtra(FROM_PM, true);
											startActivityForResult(i, RETURNING_FROM_MAIN);
										}
									}
								});
					            
					            break;
					            
					        case 3:
					        	
					        	AlertDialog.Builder alert2 = new AlertDialog.Builder(ProjectManager.this);

					    		alert2.setMessage("Are you sure you want to delete this project?");

					    		alert2.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
					    		  public void onClick(DialogInterface dialog, int whichButton) { 
					    			  // Deletes the whole project folder, removes this bean from
					    			  // projectList, and rebuilds the grid.
					    			  FileManager.delete(FileManager.DESIGN_PROJECTS, loc);
					    			  projectList.remove(ProjectBean.this);
					    			  
					    			  mHandler.sendEmptyMessage(UPDATE_PROJECTS);
					    			  
					    			  String projectName = prefs.getString("PREF_PROJECT_NAME", null);
					    			  // When the deleted project was the current one, the current
					    			  // name is cleared and the "last" thumbnail is deleted and
					    			  // hidden, so it cannot reopen a project that no longer
					    			  // exists.
					    			  if(projectName!=null && projectName.compareTo(loc)==0) {
					    				  setProjectName(null);
					    				  lastImage.setVisibility(View.GONE);
					    				  FileManager.privateDelete("last");

					    			  }
					    			  FileManager.privateDelete(getPreview());
					    		  } 
					    		}); 

					    		alert2.setNegativeButton("No", new DialogInterface.OnClickListener() { 
					    		  public void onClick(DialogInterface dialog, int whichButton) { 
					    		    // Canceled.
					    			  dialog.dismiss();
					    		  }
					    		});

					    		alert2.show();
					        	
					        	break;
					        
					        }
				    		
				        }
				    });
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				
				final CharSequence[] items = {"CONVERT TO NEW FORMAT", "DELETE"};
				

				AlertDialog.Builder builder = new AlertDialog.Builder(ProjectManager.this);
				builder.setTitle("Project Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    
						public void onClick(DialogInterface dialog, int item) {
				    		
				    		switch(item) {
				    		
					        case 0:
					        	
					        	try {
									
					        		// Conversion opens Main with the PROJ load type, with loc, the
					        		// old file's prefixed path, as the project name.
					        		setProjectName(loc);
									
									LayersManager.loadType = LayersManager.PROJ;
									
									Intent i = new Intent(ProjectManager.this, Main.class);
									i.putExtra(FROM_PM, true);
									startActivityForResult(i, RETURNING_FROM_MAIN);
									
								} 
					        	catch (Exception e) {
									e.printStackTrace();
								}
					        	
					        	
					            break;

					        case 1:
					        	
					        	AlertDialog.Builder alert2 = new AlertDialog.Builder(ProjectManager.this);

					    		alert2.setMessage("Are you sure you want to delete this project?");

					    		alert2.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
					    		  public void onClick(DialogInterface dialog, int whichButton) { 
					    			  // The old-format file is deleted relative to "Projects",
					    			  // with loc carrying its folder prefix, before the bean and
					    			  // its preview are removed.
					    			  FileManager.delete("Projects", loc);
					    			  
					    			  projectList.remove(ProjectBean.this);
					    			  
					    			  mHandler.sendEmptyMessage(UPDATE_PROJECTS);

					    			  FileManager.privateDelete(getPreview());
					    		  } 
					    		}); 

					    		alert2.setNegativeButton("No", new DialogInterface.OnClickListener() { 
					    		  public void onClick(DialogInterface dialog, int whichButton) { 
					    		    // Canceled.
					    			  dialog.dismiss();
					    		  }
					    		});
					    		
					    		alert2.show();
					        	
					        	break;
					            
					        }
				    		
				        }
				    });
				AlertDialog alert = builder.create();
				alert.show();
				
			}
			
		}
		
	}
	
	/**
	 * A deferred preview job; id holds the project location that cache uses to avoid queuing
	 * duplicates.
	 */
	private abstract class LoadAction {
		
		String id = "";
		
		public LoadAction(String id) {
			this.id = id;
		}
		
		public abstract void load();
		
	}

}
