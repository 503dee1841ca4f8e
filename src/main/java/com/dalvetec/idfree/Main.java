package com.dalvetec.idfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathCreator;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeList;
import com.drabelio.sketch.StrokeManager;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.CircleGuide;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.Image;
import com.drabelio.sketch.brushes.Knife;
import com.drabelio.sketch.brushes.LineGuide;
import com.drabelio.sketch.brushes.MultiSelector;
import com.drabelio.sketch.brushes.PathEditor;
import com.drabelio.sketch.brushes.PathMover;
import com.drabelio.sketch.brushes.PerceptionTransformer;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.Text;
import com.drabelio.sketch.views.AnchorButton;
import com.drabelio.sketch.views.ArcMenu;
import com.drabelio.sketch.views.BackgroundColorButton;
import com.drabelio.sketch.views.BlurDialog;
import com.drabelio.sketch.views.BrushDialog;
import com.drabelio.sketch.views.ColorsDialog;
import com.drabelio.sketch.views.CustomShapeDialog;
import com.drabelio.sketch.views.CustomStampDialog;
import com.drabelio.sketch.views.CustomStyleDialog;
import com.drabelio.sketch.views.EmbossDialog;
import com.drabelio.sketch.views.FullDialog;
import com.drabelio.sketch.views.InspireDialog;
import com.drabelio.sketch.views.MainView;
import com.drabelio.sketch.views.PolygonView;
import com.drabelio.sketch.views.ShadowDialog;
import com.drabelio.sketch.views.SkewableButton;
import com.drabelio.sketch.views.SymmetryView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The drawing screen. MainView draws and takes the touches; everything it and the other views
 * ask for arrives as a message code on one UI-thread Handler, which is also Container.handler
 * while this activity is alive.
 */
public class Main extends Activity {

	/**
	 * Store flavour and free/full switch. This is the free package, so the full-version features
	 * (PNG and HD export, share, upload, online gallery) show FullDialog and nothing unlocks them.
	 */
	public static final boolean amazon = false;
	public static final boolean lock = true;

	/**
	 * The project folder under DESIGN_PROJECTS (from PREF_PROJECT_NAME) and the .design file in it
	 * that LayersManager.load reads.
	 */
	public static String projectName;
	public static String fileName;

	/**
	 * Set by the "Change Image" edit option before message 60. The next imported image replaces
	 * this stroke's picture instead of being placed as a new one.
	 */
	public static Stroke changePictureStroke;

	/**
	 * Export kinds, see export().
	 */
	static final int JPEG = 0, PNG = 1, HD = 2, SVG = 3, PAINTER = 4, PAINTER_PROJECT = 5;

	private static final int STAMP = 0, SHAPE = 1, STYLE = 2;

	private SharedPreferences prefs;

	private MainView mainView;

	private Handler handler;

	/**
	 * Export progress. Its codes 0 (tiles) and 3 (SVG) would mean CLOSE and vibrate on
	 * Container.handler, so it is a Handler of its own.
	 */
	private Handler progress;

	private ProgressDialog busy, bar;

	private LinearLayout layerBar, layerList, shapeBar;

	private TextView zoom;

	private BackgroundColorButton background;

	/**
	 * load is cleared once LayersManager.load has run, and stays clear for a re-created activity,
	 * whose drawing is still in the static state. ready is set by message 6.
	 */
	private boolean load, ready, share, saved;

	/**
	 * The drawing brush type to return to when leaving the shapes, which use type 8.
	 */
	private int paintType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		FileManager.init(this);

		// Created on the UI thread: timers and worker threads send codes too.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				handle(msg.what);
			}
		};
		progress = new Handler() {
			public void handleMessage(Message msg) {
				if(bar == null) {
					bar = new ProgressDialog(Main.this);
					bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					bar.setMessage("Saving...");
					bar.setCancelable(false);
					bar.show();
				}
				bar.setProgress(msg.arg1);
			}
		};

		// Set before setContentView, because MainView's first frame sends 6 to it.
		Container.handler = handler;
		Container.res = getResources();
		ImageManager.contentResolver = getContentResolver();

		updateFromPreferences();

		projectName = prefs.getString("PREF_PROJECT_NAME", null);
		switch(LayersManager.loadType) {
		case LayersManager.DESIGN:
		case LayersManager.PROJ:
			break;
		case LayersManager.LAST:
			fileName = getLastFile();
			break;
		default:
			fileName = null;
		}
		// A new screen starts painting, as its ColorButton does. A re-created one keeps the mode.
		load = savedInstanceState == null;
		if(load) {
			MainView.mode = MainView.MODE_DRAW;
		}

		setContentView(R.layout.main);

		mainView = (MainView) findViewById(R.id.main_view);
		zoom = (TextView) findViewById(R.id.zoom_text);
		layerBar = (LinearLayout) findViewById(R.id.layer_bar);
		layerList = (LinearLayout) findViewById(R.id.layer_list);
		shapeBar = (LinearLayout) findViewById(R.id.shape_bar);
		background = (BackgroundColorButton) findViewById(R.id.background_button);

		shapeBar.addView(new AnchorButton(this), 0);
		shapeBar.addView(new SkewableButton(this), 1);
		findViewById(R.id.polygon_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				picker(R.layout.main_polygon);
			}
		});
		findViewById(R.id.rounded_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// stored as the arc menu's shape ring stores the others, so it and 74 bring it back
				prefs.edit().putString("PREF_LAST_SHAPE", PathManager.ROUND_RECT_NAME).commit();
				handle(74);
			}
		});
		background.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ColorsDialog.show(Main.this, ColorsDialog.BACKGROUND, new Colors(ColorsDialog.BACKGROUND));
			}
		});
		findViewById(R.id.size_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				size();
			}
		});
	}

	public void onResume() {
		super.onResume();

		Container.handler = handler;
		Container.res = getResources();
		// MainView posts 7 to this handler on every mode change.
		mainView.resume(handler);

		StitchingService.progressContext = this;
	}

	/**
	 * Leaving the screen saves the project (each save is a new recovery point) and the "last
	 * image" thumbnail the project manager shows. The render thread is stopped first.
	 */
	public void onPause() {
		super.onPause();

		mainView.pause();
		if(ready) {
			save();
		}

		StitchingService.progressContext = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mainView.destroyAll();
	}

	/**
	 * The Menu key toggles the arc menu. Back closes an open ring, otherwise goes back to the
	 * projects.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			ArcMenu.show = !ArcMenu.show;
			MainView.redraw();
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(ArcMenu.show || ArcMenu.showUndo) {
				ArcMenu.show = false;
				ArcMenu.showUndo = false;
				MainView.redraw();
			}
			else {
				back();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ProjectManager.RETURNING_FROM_SETTINGS) {
			updateFromPreferences();
			return;
		}
		// Gallery, camera and web search. The camera and the search write to FILE_PATH.
		if(resultCode == RESULT_OK) {
			String f = requestCode == ProjectManager.RETURNING_IMAGE_FROM_GALLERY ? ProjectManager.getPath(this, data.getData()) : prefs.getString("FILE_PATH", null);
			if(f != null) {
				image(f);
			}
		}
		changePictureStroke = null;
	}

	/**
	 * Runs a code sent to Container.handler, or MainView's 7.
	 */
	private void handle(int what) {
		switch(what) {

		// the bars hide while drawing, and the menu too while a colour wheel or the eyedropper is
		// dragged; 24 comes on every release
		case 2:
			bars(false);
			break;

		case 25:
			ArcMenu.visible = false;
			bars(false);
			break;

		case 24:
			ArcMenu.visible = true;
			bars(true);
			break;

		case 3:
			if(prefs.getBoolean(Preferences.PREF_VIBRATE_ON, false)) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
			}
			break;

		case 4:
			MainView.redraw();
			break;

		case 5:
			PathCreator.show(this, new PathCreator.OnPathCreatedListener() {
				public void pathCreated(PathTracer path) {
					// The creator keeps changing its own path object, so the brush gets a copy.
					PathManager.path = new PathTracer();
					PathManager.path.set(path);
					if(BrushManager.type == 8) {
						Shape.shapeType = Shape.CUSTOM;
						BrushManager.shapePath = "CUSTOM";
					}
					BrushManager.create();
					Symmetry.init();
				}
			});
			break;

		// the surface is ready: Desk and LayersManager exist now, so the project can be loaded
		case 6:
			ready = true;
			if(load) {
				load = false;
				LayersManager.load();
				// An old project is converted into a new design folder, saved from here on.
				if(LayersManager.loadType == LayersManager.PROJ) {
					projectName = ProjectManager.getNewProjectName();
					prefs.edit().putString("PREF_PROJECT_NAME", projectName).commit();
				}
			}
			break;

		case 7:
			bars(true);
			break;

		case 8:
			if(busy == null) {
				busy = ProgressDialog.show(this, null, "Please wait...", true, false);
				mainView.showProgress();
			}
			break;

		case 9:
			if(busy != null) {
				busy.dismiss();
				busy = null;
				mainView.dismissProgress();
			}
			break;

		case 20:
		case 21:
			// 21 can come while the redraw thread still draws; its 20 follows.
			if(MainView.mode == MainView.MODE_LAYERS && !LayersManager.redrawing) {
				layers();
			}
			break;

		case 23:
			style();
			break;

		case 26:
			prefs.edit().putString("FILE_PATH", FileManager.getExtraPath()).commit();
			startActivityForResult(new Intent(this, GoogleImageSearch.class), ProjectManager.RETURNING_IMAGE_FROM_WEB_SEARCH);
			break;

		case 29:
			if(bar != null) {
				bar.dismiss();
				bar = null;
			}
			break;

		case 51:
			ActionManager.undo();
			break;

		case 52:
		case 54:
			mainView.changeMode(MainView.MODE_ERASE);
			BrushManager.create();
			BrushManager.brush = what == 52 ? new Eraser(BrushManager.brush.copy(), true) : new Knife(BrushManager.brush.copy());
			Symmetry.init();
			break;

		case 53:
			clear();
			break;

		case 56:
			ActionManager.redo();
			break;

		case 57:
			new BrushDialog(this, BrushManager.brush).show();
			break;

		case 58:
			mainView.changeMode(MainView.MODE_LAYERS);
			layers();
			break;

		case 59:
			picker(R.layout.main_symmetry);
			break;

		case 60:
			final String[] sources = {"GALLERY", "CAMERA", "WEB SEARCH", "STAMPS"};
			new AlertDialog.Builder(this).setTitle("Images").setItems(sources, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					imageSource(item);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					changePictureStroke = null;
				}
			}).show();
			break;

		case 61:
			mainView.changeMode(MainView.MODE_HAND);
			break;

		case 62:
			mainView.changeMode(MainView.MODE_EDIT);
			if(BrushManager.type != 8 && BrushManager.type != 40) {
				paintType = BrushManager.type;
			}
			BrushManager.type = 40;
			BrushManager.create();
			Symmetry.init();
			break;

		case 63:
			if(BrushManager.type != 8 && BrushManager.type != 40) {
				paintType = BrushManager.type;
			}
			mainView.changeMode(MainView.MODE_SHAPE);
			break;

		case 64:
			if(LineGuide.active) LineGuide.active = false;
			else LineGuide.init();
			MainView.redraw();
			break;

		case 65:
			if(CircleGuide.active) CircleGuide.active = false;
			else CircleGuide.init();
			MainView.redraw();
			break;

		// back to painting: the work of the mode being left is committed first
		case 66:
			switch(MainView.mode) {
			case MainView.MODE_IMAGE:
				ImageManager.set();
				break;
			case MainView.MODE_TEXT:
				TextManager.set();
				break;
			case MainView.MODE_PERCEPTION:
				PerceptionTransformer.destroy();
				break;
			case MainView.MODE_EDIT:
				Selection.clear();
				break;
			}
			if(BrushManager.type == 8 || BrushManager.type == 40) {
				BrushManager.type = paintType;
			}
			BrushManager.create();
			Symmetry.init();
			mainView.changeMode(MainView.MODE_DRAW);
			break;

		case 67:
			mainView.changeMode(MainView.MODE_TEXT);
			Text text = new Text("", StyleManager.style);
			BrushManager.brush = text;
			Symmetry.init();
			TextManager.init("", text);
			handle(95);
			break;

		case 69:
			final String[] options = {"SAVE", "EXPORT JPEG", "EXPORT PNG", "EXPORT HD PNG", "EXPORT SVG", "EXPORT TO PAINTER",
					"EXPORT PAINTER PROJECT", "SHARE", "UPLOAD", "ONLINE GALLERY", "SAVE AS STAMP", "SAVE AS SHAPE", "SETTINGS",
					"GUIDE SETTINGS", "SHAPE SETTINGS", "HELP", "PROJECTS"};
			new AlertDialog.Builder(this).setTitle("Options").setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					option(item);
				}
			}).show();
			break;

		case 73:
			shape(Shape.LINE, "LINE", -1);
			break;

		case 74:
			if("ROUNDED RECTANGLE".equals(prefs.getString("PREF_LAST_SHAPE", "RECTANGLE"))) {
				shape(Shape.ROUNDED_RECT, "ROUNDED RECTANGLE", PathManager.RECT);
			}
			else {
				shape(Shape.RECT, "RECTANGLE", PathManager.RECT);
			}
			break;

		case 76:
			shape(Shape.CIRCLE, "CIRCLE", PathManager.CIRCLE);
			break;

		// 78 picks the custom shape; 88 the template of the shape roller, sprayer and warper
		case 78:
		case 88:
			final boolean custom = what == 78;
			CustomShapeDialog.show(this, new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if(custom) {
						Shape.shapeType = Shape.CUSTOM;
						BrushManager.type = 8;
					}
					BrushManager.create();
					Symmetry.init();
				}
			});
			break;

		case 79:
			handle(8);
			new Thread(new Runnable() {
				public void run() {
					LayersManager.setToFullScreen(false);
					handler.sendEmptyMessage(9);
				}
			}).start();
			break;

		case 82:
			MultiSelector.mode = MultiSelector.ADD;
			break;

		case 83:
			MultiSelector.mode = MultiSelector.SUB;
			break;

		case 85:
			edit();
			break;

		case 86:
		case 87:
			MultiSelector.multi = what == 86;
			break;

		case 93:
			zoom.setText(Camera.getZoomText());
			zoom.setVisibility(View.VISIBLE);
			break;

		case 94:
			zoom.setVisibility(View.GONE);
			break;

		case 95:
			text();
			break;

		// a new project: its image size is asked for
		case 97:
			size();
			break;

		case 98:
			ColorsDialog.show(this, ColorsDialog.BRUSH, new Colors(ColorsDialog.BRUSH));
			break;

		case 99:
			mainView.update(PaintManager.color, PaintManager.alpha);
			MainView.redraw();
			break;

		case 105:
			mainView.forceEyedropper();
			break;
		}
	}

	/**
	 * Shows the layer bar in layers mode and the shape bar in shape mode.
	 */
	private void bars(boolean show) {
		layerBar.setVisibility(show && MainView.mode == MainView.MODE_LAYERS ? View.VISIBLE : View.GONE);
		shapeBar.setVisibility(show && MainView.mode == MainView.MODE_SHAPE ? View.VISIBLE : View.GONE);
		if(!show) {
			zoom.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves a new recovery point of the project, then the "last image" thumbnail. saveProject
	 * leaves the flattened picture in LayersManager.image, so the layers are redrawn after.
	 */
	private void save() {
		saved = false;
		try {
			LayersManager.saveProject(projectName, true);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Could not save the project", Toast.LENGTH_LONG).show();
		}
		LayersManager.saveLastThumb();
		LayersManager.redraw();
	}

	/**
	 * Back to the project manager. RESULT_OK keeps it open; opened from SVGViewer, there is none
	 * behind, so it is started. The project is saved in onPause. Select mode's tool is left as 66
	 * leaves it, so the next screen paints with the brush used before it.
	 */
	private void back() {
		if(BrushManager.type == 40) {
			handle(66);
			BrushManager.saveBrushSettings(BrushManager.type);
		}
		setResult(RESULT_OK);
		if(!getIntent().getBooleanExtra(ProjectManager.FROM_PM, false)) {
			startActivity(new Intent(this, ProjectManager.class));
		}
		finish();
	}

	/**
	 * The newest .design file of the project. Saves are named by the time in milliseconds.
	 */
	private String getLastFile() {
		String last = null;
		if(projectName != null) {
			for(String f : FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + projectName, false)) {
				if(f.endsWith(".design") && (last == null || f.compareTo(last) > 0)) {
					last = f;
				}
			}
		}
		return last;
	}

	/**
	 * Runs an item of the Options menu (69). The full-version items show FullDialog.
	 */
	private void option(int item) {
		if(lock && (item == 2 || item == 3 || (item >= 7 && item <= 9))) {
			FullDialog.show(this);
			return;
		}
		switch(item) {
		case 0:
			save();
			if(saved) Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			export(JPEG);
			break;
		case 2:
			export(PNG);
			break;
		case 3:
			export(HD);
			break;
		case 4:
			export(SVG);
			break;
		case 5:
			export(PAINTER);
			break;
		case 6:
			export(PAINTER_PROJECT);
			break;
		case 7:
			share = true;
			export(JPEG);
			break;
		case 8:
			InspireDialog.show(this, InspireDialog.UPLOAD);
			break;
		case 9:
			InspireDialog.show(this, InspireDialog.GALLERY);
			break;
		case 10:
			askName("Stamp Name:", STAMP);
			break;
		case 11:
			askName("Shape Name:", SHAPE);
			break;
		case 12:
		case 13:
		case 14:
			Class<?> c = item == 12 ? Preferences.class : item == 13 ? GuidePreferences.class : ShapePreferences.class;
			startActivityForResult(new Intent(this, c), ProjectManager.RETURNING_FROM_SETTINGS);
			break;
		case 15:
			startActivity(new Intent(this, HelpCenter.class));
			break;
		case 16:
			back();
			break;
		}
	}

	/**
	 * Exports on a worker thread; the LayersManager functions send 8/9 themselves and report
	 * percentages to the progress handler. The JPEG, PNG and painter project renders need the
	 * image size, so it is asked for first when none is set.
	 */
	void export(final int type) {
		if(LayersManager.bounds == null && (type == JPEG || type == PNG || type == PAINTER_PROJECT)) {
			size();
			return;
		}
		final String name = FileManager.getDateTimeString() + (type == JPEG ? ".jpg" : type == SVG ? ".svg" : ".png");
		new Thread(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					switch(type) {
					case JPEG:
						LayersManager.saveToImageSizePreview(name, Main.this, progress);
						break;
					case PNG:
						LayersManager.saveToImageSize(name, Main.this, true, 1, progress);
						break;
					case HD:
						LayersManager.saveHD(name, Main.this, true, 2 * Math.max(Camera.image_w, Camera.image_h), progress);
						break;
					case SVG:
						LayersManager.saveAsSVG(Main.this, name, progress);
						break;
					case PAINTER:
						LayersManager.exportToPainter(Main.this);
						break;
					case PAINTER_PROJECT:
						LayersManager.exportToPainterProject(name, Main.this, true, 1, progress);
						break;
					}
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean exported = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						handle(29);
						File file = new File(type == SVG ? FileManager.getFilePath("SVG", name)
								: type == PAINTER ? FileManager.getFilePath("Projects", "export.paint") : FileManager.getFilePath("Paintings", name));
						if(!exported || !file.exists()) {
							share = false;
							Toast.makeText(Main.this, "Export failed", Toast.LENGTH_LONG).show();
							return;
						}
						if(share) {
							share = false;
							Intent send = new Intent(Intent.ACTION_SEND);
							send.setType("image/jpeg");
							send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
							startActivity(Intent.createChooser(send, "Share Image"));
						}
						else {
							Toast.makeText(Main.this, "Saved to " + file, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Asks a name, then saves the drawing as a stamp or a shape, or the current style.
	 */
	private void askName(String message, final int what) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setMessage(message).setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString().trim();
				switch(what) {
				case STAMP:
					LayersManager.saveAsStamp(Main.this, name);
					break;
				case SHAPE:
					LayersManager.saveAsShape(Main.this, name);
					break;
				case STYLE:
					try (FileOutputStream fo = FileManager.getFileOutputStream("Styles", name + ".style")) {
						StyleManager.style.save(fo);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Clears the selected layer, undoably.
	 */
	private void clear() {
		final Layer layer = LayersManager.getSelected();
		final List<StrokeList> paths = new LinkedList<StrokeList>(layer.getPaths());
		Action action = new Action() {
			public void redo() {
				layer.clear();
				LayersManager.redrawAndShowDialog();
			}

			public void undo() {
				for(StrokeList path : paths) {
					layer.addPath(path);
				}
				LayersManager.redrawAndShowDialog();
			}
		};
		ActionManager.add(action);
		action.redo();
	}

	/**
	 * Sets the shape brush. A path of -1 keeps PathManager's path (the line needs none).
	 */
	private void shape(int type, String name, int path) {
		Shape.shapeType = type;
		BrushManager.shapePath = name;
		if(path >= 0) {
			PathManager.constructAndSetPath(path);
		}
		BrushManager.type = 8;
		BrushManager.create();
		Symmetry.init();
	}

	/**
	 * Shows a picker view (SymmetryView or PolygonView) in a dialog. The view
	 * sends 0 to its handler once a choice is committed, which closes the dialog.
	 */
	private void picker(int layout) {
		View view = getLayoutInflater().inflate(layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		Handler dismiss = new Handler() {
			public void handleMessage(Message msg) {
				dialog.dismiss();
			}
		};
		if(view instanceof SymmetryView) ((SymmetryView) view).setHandler(dismiss);
		else ((PolygonView) view).setHandler(dismiss);
		dialog.show();
	}

	/**
	 * Fills the layer bar, top layer first. A tap selects a layer; a tap on the selected one opens
	 * its options.
	 */
	private void layers() {
		layerList.removeAllViews();
		Layer selected = LayersManager.getSelected();
		for(int i = LayersManager.layers.size() - 1; i >= 0; i--) {
			final int index = i;
			final boolean current = LayersManager.layers.get(i) == selected;
			ImageView thumb = new ImageView(this);
			thumb.setImageBitmap(LayersManager.getLayerThumb(i));
			thumb.setPadding(4, 4, 4, 4);
			if(current) {
				thumb.setBackgroundColor(0xFFFFA800);
			}
			thumb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(current) {
						layerOptions();
					}
					else {
						LayersManager.selected = index;
						LayersManager.redrawAndShowDialog();
					}
				}
			});
			layerList.addView(thumb);
		}
		background.color = LayersManager.background;
		background.invalidate();
	}

	private void layerOptions() {
		final Layer layer = LayersManager.getSelected();
		final String[] items = {layer.visible ? "HIDE" : "SHOW", "OPACITY", "DUPLICATE", "MERGE DOWN", "SPLIT", "TRANSFORM",
				"FLIP HORIZONTAL", "FLIP VERTICAL", "PERSPECTIVE"};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					layer.visible = !layer.visible;
					LayersManager.redrawAndShowDialog();
					break;
				case 1:
					final SeekBar seek = new SeekBar(Main.this);
					seek.setProgress((int) (layer.opacity * 100));
					new AlertDialog.Builder(Main.this).setTitle("Opacity").setView(seek).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							layer.opacity = seek.getProgress() / 100f;
							LayersManager.redrawAndShowDialog();
						}
					}).show();
					break;
				case 2:
					LayersManager.duplicateSelected();
					LayersManager.redrawAndShowDialog();
					break;
				case 3:
					// the bottom layer has nothing below it
					if(LayersManager.selected > 0) {
						LayersManager.mergeSelectedDown();
					}
					break;
				// split and transform act on the next drags in layers mode
				case 4:
					MainView.split = true;
					break;
				case 5:
					mainView.transform = true;
					break;
				case 6:
					LayersManager.flipHorizontal();
					break;
				case 7:
					LayersManager.flipVertical();
					break;
				case 8:
					PerceptionTransformer.init(layer);
					mainView.changeMode(MainView.MODE_PERCEPTION);
					break;
				}
			}
		}).show();
	}

	/**
	 * Image size and grid. The drawing bounds are centred on the screen, as loadProject builds
	 * them.
	 */
	private void size() {
		final View view = getLayoutInflater().inflate(R.layout.main_size, null);
		final boolean defined = LayersManager.bounds != null;
		final int shownW = defined ? LayersManager.imageW : LayersManager.getImageWidth();
		final int shownH = defined ? LayersManager.imageH : LayersManager.getImageHeight();
		setNumber(view, R.id.size_width, shownW);
		setNumber(view, R.id.size_height, shownH);
		setNumber(view, R.id.size_cell_width, LayersManager.cellWidth);
		setNumber(view, R.id.size_cell_height, LayersManager.cellHeight);
		final CheckBox grid = (CheckBox) view.findViewById(R.id.size_grid);
		grid.setChecked(LayersManager.grid);
		new AlertDialog.Builder(this).setTitle("Image Size").setView(view).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int w = getNumber(view, R.id.size_width, shownW);
				int h = getNumber(view, R.id.size_height, shownH);
				LayersManager.imageW = w;
				LayersManager.imageH = h;
				LayersManager.bounds = new Rect(Camera.screen_w / 2 - w / 2, Camera.screen_h / 2 - h / 2, Camera.screen_w / 2 + w / 2, Camera.screen_h / 2 + h / 2);
				LayersManager.grid = grid.isChecked();
				LayersManager.cellWidth = getNumber(view, R.id.size_cell_width, LayersManager.cellWidth);
				LayersManager.cellHeight = getNumber(view, R.id.size_cell_height, LayersManager.cellHeight);
				LayersManager.redraw();
			}
		}).show();
	}

	private static void setNumber(View view, int id, int value) {
		((EditText) view.findViewById(id)).setText(String.valueOf(value));
	}

	/**
	 * An empty or unreadable field keeps the old value.
	 */
	private static int getNumber(View view, int id, int old) {
		try {
			return Integer.parseInt(((EditText) view.findViewById(id)).getText().toString().trim());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	/**
	 * Text entry for the pending text stroke; 66 commits it.
	 */
	private void text() {
		final View view = getLayoutInflater().inflate(R.layout.main_text, null);
		final EditText input = (EditText) view.findViewById(R.id.text_input);
		final EditText size = (EditText) view.findViewById(R.id.text_size);
		final CheckBox bold = (CheckBox) view.findViewById(R.id.text_bold);
		final CheckBox italic = (CheckBox) view.findViewById(R.id.text_italic);
		final RadioGroup align = (RadioGroup) view.findViewById(R.id.text_align);
		final Spinner font = (Spinner) view.findViewById(R.id.text_font);
		final List<String> fonts = Arrays.asList(getResources().getStringArray(R.array.fonts_array));
		final EditText scaleX = (EditText) view.findViewById(R.id.text_scale_x);
		final EditText skewX = (EditText) view.findViewById(R.id.text_skew_x);
		input.setText(TextManager.text);
		size.setText(String.valueOf(TextManager.size));
		// a null font is the default one
		font.setSelection(Math.max(0, fonts.indexOf(TextManager.font)));
		scaleX.setText(String.valueOf(TextManager.scaleX));
		skewX.setText(String.valueOf(TextManager.skewX));
		bold.setChecked(TextManager.bold);
		italic.setChecked(TextManager.italic);
		align.check(align.getChildAt(TextManager.align).getId());
		new AlertDialog.Builder(this).setTitle("Text").setView(view).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				TextManager.text = input.getText().toString();
				try {
					TextManager.size = Float.parseFloat(size.getText().toString());
				} catch (NumberFormatException e) {}
				try {
					TextManager.scaleX = Float.parseFloat(scaleX.getText().toString());
				} catch (NumberFormatException e) {}
				try {
					TextManager.skewX = Float.parseFloat(skewX.getText().toString());
				} catch (NumberFormatException e) {}
				TextManager.font = fonts.get(font.getSelectedItemPosition());
				TextManager.bold = bold.isChecked();
				TextManager.italic = italic.isChecked();
				// the buttons are in ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT order
				TextManager.align = align.indexOfChild(view.findViewById(align.getCheckedRadioButtonId()));
				TextManager.refresh();
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * The Style dialog (23): paint order, cap, join, effects of the fill and stroke paints, stroke
	 * colour, and saved styles.
	 */
	private void style() {
		final String[] items = {"ORDER", "CAP", "JOIN", "FILL EFFECT", "STROKE EFFECT", "STROKE COLOR", "LOAD STYLE", "SAVE STYLE"};
		new AlertDialog.Builder(this).setTitle("Style").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int what) {
				String[] choices = null;
				switch(what) {
				case 0:
					choices = new String[] {"FILL", "STROKE", "FILL THEN STROKE", "STROKE THEN FILL", "STROKE THEN STROKE"};
					break;
				case 1:
					choices = new String[] {"BUTT", "ROUND", "SQUARE"};
					break;
				case 2:
					choices = new String[] {"BEVEL", "MITER", "ROUND"};
					break;
				case 3:
				case 4:
					choices = new String[] {"NONE", "BLUR", "EMBOSS", "SHADOW"};
					break;
				case 5:
					ColorsDialog.show(Main.this, ColorsDialog.STROKE, new Colors(ColorsDialog.STROKE));
					break;
				case 6:
					CustomStyleDialog.show(Main.this, null);
					break;
				case 7:
					askName("Style Name:", STYLE);
					break;
				}
				if(choices != null) {
					new AlertDialog.Builder(Main.this).setTitle(items[what]).setItems(choices, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							style(what, item);
						}
					}).show();
				}
			}
		}).show();
	}

	/**
	 * The choices are listed in the order of the StyleManager and PaintManager constants.
	 */
	private void style(int what, int item) {
		switch(what) {
		case 0:
			StyleManager.order = item;
			break;
		case 1:
			PaintManager.cap = item;
			break;
		case 2:
			PaintManager.join = item;
			break;
		case 3:
			PaintManager.special = item;
			break;
		case 4:
			PaintManager.special2 = item;
			break;
		}
		apply(false);
		// the effect dialogs edit the first (0) or the second (1) set of effect settings
		DialogInterface.OnDismissListener redraw = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				MainView.redraw();
			}
		};
		if(what >= 3) {
			switch(item) {
			case PaintManager.SPECIAL_BLUR:
				BlurDialog.show(this, what - 3, redraw);
				break;
			case PaintManager.SPECIAL_EMBOSS:
				EmbossDialog.show(this, what - 3, redraw);
				break;
			case PaintManager.SPECIAL_SHADOW:
				ShadowDialog.show(this, what - 3, redraw);
				break;
			}
		}
	}

	/**
	 * Rebuilds the paint and the brush after a colour or style change, as ColorButton does, and
	 * recolours or restyles the selection. The eraser, selector and other tools are kept.
	 */
	private void apply(boolean color) {
		PaintManager.create();
		BrushManager.saveBrushSettings(BrushManager.type);
		if(BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
			StrictManager.refresh();
			StrokeManager.refresh();
			TextManager.refresh();
		}
		else if(MainView.mode == MainView.MODE_DRAW || MainView.mode == MainView.MODE_SHAPE) {
			BrushManager.create();
			Symmetry.init();
		}
		if(!Selection.isEmpty()) {
			if(color) Selection.changeColor(PaintManager.color, PaintManager.alpha);
			else Selection.changeStyle(StyleManager.style);
			LayersManager.redrawAndShowDialog();
		}
	}

	/**
	 * ColorsDialog hooks for the brush, the layer background and the stroke colour. Changes are
	 * applied when the dialog closes.
	 */
	private class Colors implements ColorsDialog.OnColorsChangeListener {

		private final int type;

		Colors(int type) {
			this.type = type;
		}

		public int getColor() {
			return type == ColorsDialog.BRUSH ? PaintManager.color : type == ColorsDialog.BACKGROUND ? LayersManager.background : StyleManager.getStrokeColor();
		}

		public void setColor(int color) {
			if(type == ColorsDialog.BRUSH) {
				PaintManager.color = color;
			}
			else if(type == ColorsDialog.BACKGROUND) {
				LayersManager.background = color;
				layers();
				MainView.redraw();
			}
			else {
				StyleManager.setStrokeColor(color, getAlpha());
			}
		}

		public int getAlpha() {
			return type == ColorsDialog.BRUSH ? PaintManager.alpha : type == ColorsDialog.BACKGROUND ? 255 : StyleManager.getStrokeAlpha();
		}

		public void setAlpha(int alpha) {
			if(type == ColorsDialog.BRUSH) {
				PaintManager.alpha = alpha;
			}
			else if(type == ColorsDialog.STROKE) {
				StyleManager.setStrokeColor(getColor(), alpha);
			}
		}

		public void colorChanged(int color) {}

		public void opacityChanged(int alpha) {}

		public void onDismiss() {
			if(type == ColorsDialog.BACKGROUND) {
				mainView.update(LayersManager.background, 255);
			}
			else {
				apply(type == ColorsDialog.BRUSH);
			}
		}
	}

	/**
	 * The edit options (85) of the current selection.
	 */
	private void edit() {
		final List<Selection.Option> options = Selection.getOptions(tool(false), null, tool(true));
		String[] names = new String[options.size()];
		for(int i = 0; i < names.length; i++) {
			names[i] = options.get(i).name;
		}
		new AlertDialog.Builder(this).setTitle("Options").setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				options.get(item).click();
			}
		}).show();
	}

	/**
	 * "Transform" moves the selection with a PathMover, "Edit Path" edits its points.
	 */
	private OnClickListener tool(final boolean editPath) {
		return new OnClickListener() {
			public void onClick(View v) {
				BrushManager.brush = editPath ? new PathEditor(Selection.getStrokes()) : new PathMover();
				Symmetry.init();
			}
		};
	}

	private void imageSource(int item) {
		switch(item) {
		case 0:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ProjectManager.RETURNING_IMAGE_FROM_GALLERY);
			break;
		case 1:
			// the camera writes the picture to FILE_PATH, read back in onActivityResult
			String f = FileManager.getExtraPath();
			prefs.edit().putString("FILE_PATH", f).commit();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(f)));
			startActivityForResult(camera, ProjectManager.RETURNING_IMAGE_FROM_CAMERA);
			break;
		case 2:
			handle(26);
			break;
		case 3:
			changePictureStroke = null;
			CustomStampDialog.show(this);
			break;
		}
	}

	/**
	 * Replaces the picture of changePictureStroke (undoably), or places the image: in image mode
	 * it is moved and turned with its handles, and 66 commits it.
	 */
	private void image(final String path) {
		if(changePictureStroke != null) {
			final Stroke stroke = changePictureStroke;
			final String prev = stroke.attributes.image;
			Action action = new Action() {
				public void redo() {
					stroke.attributes.image = path;
					LayersManager.redrawAndShowDialog();
				}

				public void undo() {
					stroke.attributes.image = prev;
					LayersManager.redrawAndShowDialog();
				}
			};
			ActionManager.add(action);
			action.redo();
			return;
		}
		Image image = new Image(path);
		BrushManager.brush = image;
		Symmetry.init();
		ImageManager.init(path, image);
		// MainView switches to image mode once its surface exists.
		if(mainView.hasSurface) mainView.loadBitmap();
		else mainView.loadImage = true;
	}

	/**
	 * The tool settings ProjectManager applies, and the image filter.
	 */
	private void updateFromPreferences() {
		ProjectManager.updateFromPreferences(this, prefs);
		LayersManager.filterImages = prefs.getBoolean(Preferences.PREF_FILTER_ON, false);
		LayersManager.filter.setFilterBitmap(LayersManager.filterImages);
	}
}
