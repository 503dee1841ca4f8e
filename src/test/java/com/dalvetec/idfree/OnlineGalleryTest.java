/*
 * Checks the online gallery end to end against a local StubServer: a red 20×10 JPEG is posted
 * through HttpFileUploader, read back through the server's image list and the URL it gives, and
 * the OnlineGallery activity must then show exactly that one entry. setUp starts the server on
 * fresh folders and publishes its URL in the idfree.server system property; tearDown stops it and
 * clears the property.
 */
package com.dalvetec.idfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;

import com.paresh.googlesearchexample.adapters.GoogleImageBean;

import custom.utils.HttpFileUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineGalleryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The TemporaryFolder rule gives each test new, empty folders, so nothing uploaded earlier
		// is listed; the final count of 1 depends on that.
		server = new StubServer(tmp.newFolder("search"), tmp.newFolder("gallery"), 0);
		// Set before any activity is built and cleared in tearDown so the address does not leak
		// into later test classes.
		System.setProperty("idfree.server", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("idfree.server");
	}

	/** A JPEG posted by HttpFileUploader is listed by listImages.php and shown by OnlineGallery. */
	@Test
	public void uploadedImageIsListedAndShown() throws Exception {
		Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Quality 100 keeps the red near 255, but JPEG is still lossy, hence the tolerance of 3
		// when the pixel is checked.
		picture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		new HttpFileUploader(server.url() + "/uploader.php", "", "").doStart(new ByteArrayInputStream(bytes.toByteArray()), "Red square");

		InputStream list = new URL(server.url() + "/listImages.php").openStream();
		// The "\\A" delimiter makes Scanner return the whole response as one token; the first
		// entry of responseData.results is the upload.
		JSONObject result = new JSONObject(new Scanner(list).useDelimiter("\\A").next())
				.getJSONObject("responseData").getJSONArray("results").getJSONObject(0);
		assertEquals("Red square", result.getString("title"));
		Bitmap stored = BitmapFactory.decodeStream(new URL(result.getString("url")).openStream());
		assertEquals(20, stored.getWidth());
		// Pixel (10, 5) is the middle of the 20×10 picture, away from the edges where compression
		// blurs most.
		assertEquals(255, Color.red(stored.getPixel(10, 5)), 3);

		OnlineGallery gallery = Robolectric.buildActivity(OnlineGallery.class).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
		// The adapter is set only after work posted to the main looper runs, so each round sleeps
		// and then drains that queue, giving up after 500 rounds of 10 ms (about 5 seconds); a
		// still-null adapter then fails the next line.
		for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(result.getString("url"), ((GoogleImageBean) grid.getAdapter().getItem(0)).getImageUrl());
	}
}
