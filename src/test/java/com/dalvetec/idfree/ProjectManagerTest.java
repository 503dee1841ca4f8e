/*
 * Each test first puts projects on disk and then starts the launcher with start(), driving it
 * through projectMenu or newMenu, whose integers are item positions in dialogs, so these tests
 * follow the menu order. assertMain consumes the next activity started for a result, so it has to
 * follow the action that starts it. Shared state lives in static fields of LayersManager, Main,
 * Camera and ImageManager; setUp resets loadType to -1 and fileName to null so that a value left
 * by an earlier test cannot satisfy an assertion.
 */
package com.dalvetec.idfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The launcher's jobs as a user runs them: the project grid and its menus, New with each source,
 * and the settings it re-applies. Projects are made with the app's own save code; what a job
 * hands to the drawing screen is checked on the Intent it starts and the statics/prefs it sets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectManagerTest {

	/**
	 * One red rectangle on a 200×200 canvas, enough for importSvg to expect at least one parsed
	 * layer.
	 */
	static final String SVG_TEXT = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\">"
			+ "<rect x=\"20\" y=\"20\" width=\"120\" height=\"80\" fill=\"#ff0000\"/></svg>";

	ActivityController<ProjectManager> pm;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		LayersManager.loadType = -1;
		Main.fileName = null;
		// FileManager is initialised before design() or file() use it to build paths.
		FileManager.init(RuntimeEnvironment.getApplication());
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start() {
		pm = Robolectric.buildActivity(ProjectManager.class).setup();
		// Idling lets work posted while the activity is set up, such as filling the grid, finish
		// before the test looks at the views.
		idle();
	}

	/**
	 * A design project saved by LayersManager.saveProject into a new folder; saves more than once
	 * make recovery points. Returns the folder name.
	 */
	static String design(int saves) throws Exception {
		// The chained assignments give image and screen the same 320×480 size, so every saved
		// project has a fixed size.
		Camera.image_w = Camera.screen_w = 320;
		Camera.image_h = Camera.screen_h = 480;
		// Clearing the image and layers stops content from an earlier test or an earlier call from
		// being saved into this project.
		LayersManager.image = null;
		LayersManager.layers.clear();
		LayersManager.init(RuntimeEnvironment.getApplication(), Color.WHITE);
		String dir = ProjectManager.getNewProjectName();
		for(int i = 0; i < saves; i++) {
			LayersManager.saveProject(dir, true);
			// Keeps successive saves apart in time; recoverPreviousSession expects two saves to
			// yield two recovery entries.
			Thread.sleep(2);
		}
		return dir;
	}

	static File file(String dir, String name) {
		return FileManager.getFileObject(dir, name);
	}

	GridView grid() {
		return (GridView) pm.get().findViewById(R.id.grid);
	}

	/**
	 * Taps a grid entry and picks an item from its options menu.
	 */
	void projectMenu(int position, int item) {
		// position is the index in the project grid and item the index in the options dialog; the
		// tests use 0 open, 1 duplicate, 2 recover and 3 delete for a design project, and 0 open
		// and 1 delete for an old project.
		grid().performItemClick(null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	void newMenu(int item) {
		// Items of the New menu as the tests use them: 0 blank, 1 gallery, 2 camera, 3 web search,
		// 4 SVG import.
		pm.get().findViewById(R.id.new_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	IntentForResult next() {
		// Robolectric removes the returned entry from the activity's queue of started activities,
		// so each call sees the next one.
		return shadowOf(pm.get()).getNextStartedActivityForResult();
	}

	/**
	 * The drawing screen was asked for, from the project manager, with loadType.
	 */
	void assertMain(int loadType) {
		IntentForResult started = next();
		assertEquals(Main.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(ProjectManager.RETURNING_FROM_MAIN, started.requestCode);
		assertTrue(started.intent.getBooleanExtra(ProjectManager.FROM_PM, false));
		// loadType is read from the LayersManager static, not from the intent, so it shows what
		// the launcher set just before starting the drawing screen.
		assertEquals(loadType, LayersManager.loadType);
	}

	/**
	 * A new project gets a fresh folder, named in PREF_PROJECT_NAME.
	 */
	void assertNewFolder() {
		// The folder name is read back from the preference rather than predicted; only its
		// existence as a directory is checked.
		String name = prefs.getString("PREF_PROJECT_NAME", null);
		assertTrue(file(FileManager.DESIGN_PROJECTS, name).isDirectory());
	}

	@Test
	public void gridListsProjects() throws Exception {
		design(1);
		design(1);
		start();
		// Two design(1) calls make two project folders, so the grid holds two entries.
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals(View.GONE, pm.get().findViewById(R.id.no_projects_text).getVisibility());
	}

	@Test
	public void noProjectsText() {
		start();
		assertEquals(0, grid().getAdapter().getCount());
		assertEquals(View.VISIBLE, pm.get().findViewById(R.id.no_projects_text).getVisibility());
	}

	@Test
	public void newBlank() {
		start();
		newMenu(0);
		assertMain(LayersManager.BLANK);
		assertNewFolder();
	}

	@Test
	public void newFromGallery() throws Exception {
		start();
		newMenu(1);
		IntentForResult pick = next();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked file is never written; only its absolute path is compared with
		// ImageManager.imageUri.
		File image = file("Images", "picked.jpg");
		shadowOf(pm.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertMain(LayersManager.IMAGE);
		assertEquals(image.getAbsolutePath(), ImageManager.imageUri);
		assertNewFolder();
	}

	/**
	 * The device's media store, as far as starting the camera needs it: Android (for apps targeting
	 * below 30) scans the output file before the camera starts, and Robolectric has no media store.
	 * The file keeps its file: Uri.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Turns the requested path straight back into a file: Uri under EXTRA_STREAM, which is why
		 * the camera output keeps that form.
		 */
		public Bundle call(String authority, String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void newFromCamera() {
		ProviderInfo media = new ProviderInfo();
		// Registered under the real MediaStore authority before the launcher starts, so the camera
		// job finds a provider to call.
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create(media);
		start();
		newMenu(2);
		IntentForResult camera = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The result carries no data; the image path must instead match the EXTRA_OUTPUT Uri the
		// launcher chose, checked below.
		shadowOf(pm.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertMain(LayersManager.IMAGE);
		assertEquals(output.getPath(), ImageManager.imageUri);
	}

	@Test
	public void newFromWebSearch() {
		start();
		newMenu(3);
		// No companion image app: its promotion, whose "No Thanks" opens the built-in search.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		IntentForResult search = next();
		assertEquals(GoogleImageSearch.class.getName(), search.intent.getComponent().getClassName());
		// Again no result data: the test expects imageUri to equal the FILE_PATH preference and to
		// lie under the extra directory.
		shadowOf(pm.get()).receiveResult(search.intent, Activity.RESULT_OK, null);
		assertMain(LayersManager.IMAGE);
		assertEquals(prefs.getString("FILE_PATH", null), ImageManager.imageUri);
		assertTrue(ImageManager.imageUri.startsWith(FileManager.getExtraDirectory()));
	}

	@Test
	public void importSvg() {
		// Written into the SVG folder before start so that it is the only file in the import list,
		// picked as item 0 below.
		FileManager.save("SVG", "shape.svg", SVG_TEXT.getBytes());
		start();
		newMenu(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertMain(LayersManager.SVG);
		assertFalse(LayersManager.svg.layers.isEmpty());
		assertNewFolder();
	}

	@Test
	public void openProject() throws Exception {
		String dir = design(1);
		start();
		projectMenu(0, 0);
		assertMain(LayersManager.DESIGN);
		assertEquals(dir, prefs.getString("PREF_PROJECT_NAME", null));
		// Main.fileName must name an existing file inside the opened project's folder.
		assertTrue(file(FileManager.DESIGN_PROJECTS + File.separator + dir, Main.fileName).isFile());
	}

	@Test
	public void recoverPreviousSession() throws Exception {
		String dir = design(2);
		start();
		projectMenu(0, 2);
		AlertDialog recoveries = ShadowAlertDialog.getLatestAlertDialog();
		GridView saves = (GridView) recoveries.findViewById(R.id.grid);
		// design(2) saved twice, so two recovery entries show; tapping entry 1 and then item 0
		// must open the second file in getFiles2 order.
		assertEquals(2, saves.getAdapter().getCount());
		saves.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertMain(LayersManager.DESIGN);
		assertEquals(FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + dir, false)[1], Main.fileName);
	}

	@Test
	public void duplicateProject() throws Exception {
		String dir = design(1);
		start();
		projectMenu(0, 1);
		// The copy lands in folder "1" under the same file name as the original, and the grid then
		// shows the original plus the copy.
		String name = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + dir, false)[0];
		assertTrue(file(FileManager.DESIGN_PROJECTS + File.separator + "1", name).isFile());
		assertEquals(2, grid().getAdapter().getCount());
	}

	@Test
	public void deleteProject() throws Exception {
		String dir = design(1);
		start();
		projectMenu(0, 3);
		// The positive button confirms the deletion; the folder must be gone and the grid empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(file(FileManager.DESIGN_PROJECTS, dir).exists());
		assertEquals(0, grid().getAdapter().getCount());
	}

	/**
	 * An old text project (LayersManager.save writes it into Projects) is moved to Old Projects at
	 * start-up, off the UI thread, and listed.
	 */
	void startWithOldProject() throws Exception {
		LayersManager.layers.clear();
		LayersManager.background = Color.BLUE;
		// Saved under the name "old", which deleteOldProject later expects to find as old.proj in
		// Old Projects.
		LayersManager.save(RuntimeEnvironment.getApplication(), "old");
		start();
		// Waits up to 200 rounds of 10 ms, draining the main looper each time, until the moved
		// project shows in the grid.
		for(int i = 0; i < 200 && grid().getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(1, grid().getAdapter().getCount());
	}

	@Test
	public void convertOldProject() throws Exception {
		startWithOldProject();
		projectMenu(0, 0);
		assertMain(LayersManager.PROJ);
		// Main hands this name to LayersManager.load, which reads the old project's background.
		LayersManager.load(pm.get(), prefs.getString("PREF_PROJECT_NAME", null));
		assertEquals(Color.BLUE, LayersManager.background);
	}

	@Test
	public void looseDesignFileIsNamedByItsTime() throws Exception {
		String dir = design(1);
		String saved = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + dir, false)[0];
		// The only project becomes a loose file in Projects: the saved design is copied there as
		// loose.design and its folder is deleted.
		FileManager.copy(FileManager.DESIGN_PROJECTS + File.separator + dir, saved, "Projects", "loose.design");
		FileManager.delete(FileManager.DESIGN_PROJECTS, dir);
		// A fixed modification time in milliseconds; the test expects the moved file to be renamed
		// to that number plus ".design".
		file("Projects", "loose.design").setLastModified(1300000000000L);
		start();
		for(int i = 0; i < 200 && grid().getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		// After the move the single project folder is the only directory, so get(0) is that
		// folder.
		String moved = FileManager.getDirectories(FileManager.DESIGN_PROJECTS).get(0);
		assertEquals("1300000000000.design", FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + moved, false)[0]);
	}

	@Test
	public void deleteOldProject() throws Exception {
		startWithOldProject();
		projectMenu(0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, grid().getAdapter().getCount());
		assertFalse(file(FileManager.OLD_PROJECTS, "old.proj").exists());
	}

	@Test
	public void settingsAreReapplied() {
		start();
		pm.get().findViewById(R.id.settings_button).performClick();
		IntentForResult settings = next();
		assertEquals(ProjectManager.RETURNING_FROM_SETTINGS, settings.requestCode);
		Preferences screen = Robolectric.buildActivity(Preferences.class, settings.intent).setup().get();
		// Entry 2 of the orientation list is expected to mean landscape once the launcher
		// re-applies settings.
		PreferencesTest.choose(screen, "PREF_ORIENTATION", 2);
		// A cancelled result must still re-apply the settings, since the choice was stored as soon
		// as it was picked.
		shadowOf(pm.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pm.get().getRequestedOrientation());
	}
}
