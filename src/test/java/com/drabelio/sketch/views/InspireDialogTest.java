/*
 * Drives InspireDialog.uploadImageToServer, with the system property idfree.server pointing the
 * app either at a local StubServer or at an address where nothing listens. The shared helper sets
 * static state: FileManager, Camera sizes, and LayersManager layers parsed from an SVG with a blue
 * rectangle over a white background. It then installs a main-looper Handler as Container.handler
 * that records message codes, and polls until message 9 arrives or about five seconds pass.
 * tearDown stops any server and clears the property, so no test sees another test's server.
 */
package com.drabelio.sketch.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.LayersManager;

import custom.utils.SVGParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspireDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Only the upload test sets this; it stays null otherwise, which tearDown checks for.
	 */
	private StubServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("idfree.server");
	}

	/**
	 * An empty name is uploaded as "-", with the drawing on its background as a JPEG, between
	 * messages 8 and 9.
	 */
	@Test
	public void emptyNameUploadsDrawingAsDash() throws Exception {
		server = new StubServer(tmp.newFolder("search"), tmp.newFolder("gallery"), 0);
		// Port 0 lets the server pick a free port, and url() reports that port on the loopback
		// address.
		System.setProperty("idfree.server", server.url());
		List<Integer> messages = upload("");
		// The first two messages must be 8 and then 9. The helper stops polling once 9 arrives.
		assertEquals(8, (int) messages.get(0));
		assertEquals(9, (int) messages.get(1));

		// The \A delimiter makes Scanner return the whole listing as one string. The first result
		// is the only upload in the fresh gallery folder.
		JSONObject result = new JSONObject(new Scanner(new URL(server.url() + "/listImages.php").openStream()).useDelimiter("\\A").next())
				.getJSONObject("responseData").getJSONArray("results").getJSONObject(0);
		// The listing takes the title from the stored file name, so "-" is the name the app sent
		// for the empty name.
		assertEquals("-", result.getString("title"));
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(result.getString("url")).openStream());
		// A width of 40 matches Camera.image_w as set in the helper.
		assertEquals(40, uploaded.getWidth());
		// The tolerance of 3 allows for JPEG error. x = 8 lies inside the 20-wide blue rectangle,
		// and x = 32 lies right of it on the white background, where red is 255.
		assertEquals(255, Color.blue(uploaded.getPixel(8, 15)), 3);
		assertEquals(0, Color.red(uploaded.getPixel(8, 15)), 3);
		assertEquals(255, Color.red(uploaded.getPixel(32, 15)), 3);
	}

	/** An upload the server does not take tells the user it failed. */
	@Test
	public void aFailedUploadSaysSo() throws Exception {
		// nothing listens on port 1
		System.setProperty("idfree.server", "http://127.0.0.1:1");
		// A static context is supplied for the upload. The finally block clears it even if an
		// assertion fails, so it does not reach other tests.
		InspireDialog.context = RuntimeEnvironment.getApplication();
		try {
			upload("x");
			// upload returns either at message 9 or when its polling budget runs out. One more
			// idle runs anything posted since then.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		} finally {
			InspireDialog.context = null;
		}
	}

	/**
	 * Uploads a 40x30 drawing, blue on its left half over white, under the name, and returns the
	 * messages sent up to message 9, which ends the upload.
	 */
	private static List<Integer> upload(String name) throws InterruptedException {
		FileManager.init(RuntimeEnvironment.getApplication());
		// The image and the screen are both 40 by 30, the size the upload test checks.
		Camera.image_w = Camera.screen_w = 40;
		Camera.image_h = Camera.screen_h = 30;
		// These static fields are reset so that what another test left behind does not reach this
		// drawing.
		LayersManager.image = null;
		LayersManager.selected = 0;
		// The parsed layers replace LayersManager.layers. The blue rectangle, 20 wide, covers the
		// left half of the 40-wide image.
		LayersManager.layers = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(
				"<svg><rect x=\"0\" y=\"0\" width=\"20\" height=\"30\" fill=\"#0000ff\"/></svg>".getBytes())).layers;
		// White is given as the background, which fills the right half of the uploaded picture.
		LayersManager.init(RuntimeEnvironment.getApplication(), Color.WHITE);
		final List<Integer> messages = new ArrayList<Integer>();
		// Only each message's what code is recorded.
		Container.handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};

		InspireDialog.uploadImageToServer(name);
		// This runs up to 500 rounds of 10 ms, about five seconds. Sleeping gives the upload time
		// to work, and idling delivers what it posted to the main looper. The loop ends as soon as
		// 9 is seen.
		for (int i = 0; i < 500 && !messages.contains(9); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages;
	}
}
