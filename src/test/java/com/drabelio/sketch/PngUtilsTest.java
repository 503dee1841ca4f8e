/*
 * Checks that PngUtils.stitch joins a 2-by-3 grid of PNG tiles from the Cache folder into one PNG,
 * with each tile at its row and column offset, and that it reports progress through a Handler. The
 * names returned by FileManager.save form the grid passed to stitch. The handler belongs to the
 * main looper, so the looper is idled before the output and the progress list are checked.
 */
package com.drabelio.sketch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import custom.utils.PngUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PngUtilsTest {

	/** Cache tiles saved as LayersManager.saveHD does are joined in row and column order. */
	@Test
	public void stitchPlacesTilesByRowAndColumn() {
		FileManager.init(RuntimeEnvironment.getApplication());
		int[][] colors = { { Color.RED, Color.GREEN, Color.BLUE }, { Color.YELLOW, Color.CYAN, Color.MAGENTA } };
		String[][] files = new String[2][3];
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 3; col++) {
				Bitmap tile = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
				tile.eraseColor(colors[row][col]);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				tile.compress(Bitmap.CompressFormat.PNG, 100, bytes);
				// The name that save returns, not the one passed in, is what stitch receives.
				files[row][col] = FileManager.save("Cache", "hd_" + row + "_" + col, bytes.toByteArray());
			}
		}
		final List<Integer> progress = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message 0 carries a progress value in arg1. Any other message is recorded as -1,
				// so it still counts toward the size check.
				progress.add(msg.what == 0 ? msg.arg1 : -1);
			}
		};

		// The tiles are 4 wide and 3 high, so the 2-row, 3-column grid gives an image 3 × 4 = 12
		// wide and 2 × 3 = 6 high.
		PngUtils.stitch(FileManager.getFileOutputStream("Paintings", "out.png"), files, 4, 3, 2, 3, handler);
		// Progress messages wait in the main looper's queue until idle delivers them.
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap out = BitmapFactory.decodeFile(FileManager.getFilePath("Paintings", "out.png"));
		assertEquals(12, out.getWidth());
		assertEquals(6, out.getHeight());
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 3; col++) {
				// This samples each tile's centre. Column c covers x from 4c to 4c+3 and row r
				// covers y from 3r to 3r+2, so the pixel read is (4c+2, 3r+1). For example, row 1,
				// column 2 is read at (10, 4) and must be magenta.
				assertEquals(colors[row][col], out.getPixel(col * 4 + 2, row * 3 + 1));
			}
		}
		// There are six messages for six tiles, and the sixth reports 100.
		assertEquals(6, progress.size());
		assertEquals(100, (int) progress.get(5));
	}
}
