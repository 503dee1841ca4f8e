/*
 * Tests the image search screen against a local stub server that serves three PNG files from a
 * temporary folder. The system property idfree.server points the screen at that server, and the
 * FILE_PATH preference names the file where a picked image is written. searchCat builds this
 * fixture, runs a search and waits for the grid. tapFirst clicks the first result and waits for
 * the screen to finish. The last test skips the server and feeds getImagesTask hand-made JSON
 * pages instead.
 */
package com.dalvetec.idfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import com.drabelio.sketch.FileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleImageSearchTest {

	/**
	 * JUnit gives each test a fresh temporary folder and deletes it afterwards, so the images, the
	 * gallery folder and web.png never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;

	@After
	public void tearDown() {
		// The thumbnail test starts no server, so server is still null when its tearDown runs.
		if (server != null) {
			server.stop();
		}
		// System properties are shared by the whole process, so a URL left here would reach later
		// tests.
		System.clearProperty("idfree.server");
	}

	private static byte[] png(int size) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	private File images;
	private File target;

	/** A search for "Cat" over three images, two of them cats; returns the screen once its grid shows. */
	private GoogleImageSearch searchCat() throws Exception {
		images = tmp.newFolder("search");
		// Each file is a square PNG of a different size (8, 9 and 10 px), so their bytes differ
		// and the download check can tell which file arrived.
		Files.write(new File(images, "black_cat.png").toPath(), png(8));
		Files.write(new File(images, "cat_sleeping.png").toPath(), png(9));
		Files.write(new File(images, "red_car.png").toPath(), png(10));
		server = new StubServer(images, tmp.newFolder("gallery"), 0);
		// The URL is read only after the server is constructed, so the property carries whatever
		// address the server reports.
		System.setProperty("idfree.server", server.url());
		FileManager.init(RuntimeEnvironment.getApplication());
		target = new File(tmp.getRoot(), "web.png");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("FILE_PATH", target.getPath()).commit();

		GoogleImageSearch search = Robolectric.buildActivity(GoogleImageSearch.class).setup().get();
		((EditText) search.findViewById(R.id.txtViewSearch)).setText("Cat");
		search.btnSearchClick(null);
		GridView grid = (GridView) search.findViewById(R.id.lviewImages);
		// Results arrive from a background task. The loop tries up to 500 times with 10 ms sleeps,
		// about 5 s, and idles the main looper each time so the posted adapter update actually
		// runs.
		for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the grid never got an adapter, this line throws a NullPointerException rather than
		// failing the assertion.
		assertEquals(2, grid.getAdapter().getCount());
		return search;
	}

	/** Taps the first result and waits for the screen to finish. */
	private static void tapFirst(GoogleImageSearch search) throws Exception {
		((GridView) search.findViewById(R.id.lviewImages)).performItemClick(null, 0, 0);
		for (int i = 0; i < 500 && !search.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(search.isFinishing());
	}

	/**
	 * The search finds the two images named after the query; a tap downloads the first into
	 * FILE_PATH and finishes with RESULT_OK.
	 */
	@Test
	public void searchFindsAndDownloadsImage() throws Exception {
		GoogleImageSearch search = searchCat();
		tapFirst(search);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertArrayEquals(Files.readAllBytes(new File(images, "black_cat.png").toPath()), Files.readAllBytes(target.toPath()));
	}

	/** An image gone from the server by the tap is not handed back as the picked image. */
	@Test
	public void aFailedDownloadIsNotReturnedAsAnImage() throws Exception {
		GoogleImageSearch search = searchCat();
		// The file is deleted after the grid is already showing, so the search succeeds and only
		// the download fails.
		assertTrue(new File(images, "black_cat.png").delete());
		tapFirst(search);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
	}

	/** A page whose result has no thumbnail shows no grid instead of crashing. */
	@Test
	public void aResultWithoutThumbnailShowsNoGrid() throws Exception {
		GoogleImageSearch search = Robolectric.buildActivity(GoogleImageSearch.class).setup().get();
		// getImagesTask is an inner class, so it is created through the activity. Only
		// onPreExecute and onPostExecute are called here, so no network request is made.
		GoogleImageSearch.getImagesTask task = search.new getImagesTask();
		task.onPreExecute();
		JSONObject page = new JSONObject("{\"responseData\":{\"results\":[{\"url\":\"http://127.0.0.1/a.png\"}]}}");
		// All eight page fields share one object, whose single result has a url but no thumbnail
		// entry.
		task.json1 = task.json2 = task.json3 = task.json4 = page;
		task.json5 = task.json6 = task.json7 = task.json8 = page;
		task.onPostExecute(null);
		assertNull(((GridView) search.findViewById(R.id.lviewImages)).getAdapter());
	}
}
