package custom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Joins image tiles into one PNG.
 */
public class PngUtils {

	/**
	 * tileFiles[row][col] is the tile whose top-left corner lands at (col * tileW, row * tileH), so
	 * the result is cols * tileW by rows * tileH. After each tile, message 0 on progress carries
	 * the percentage done in arg1. out is closed at the end.
	 */
	public static void stitch(FileOutputStream out, String[][] tileFiles, int tileW, int tileH, int rows, int cols, Handler progress) {
		Bitmap image = Bitmap.createBitmap(cols * tileW, rows * tileH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// A tile that failed to save or decode leaves its area transparent.
				Bitmap tile = BitmapFactory.decodeFile(tileFiles[row][col]);
				if (tile != null) {
					canvas.drawBitmap(tile, col * tileW, row * tileH, null);
					tile.recycle();
				}
				Message msg = progress.obtainMessage(0);
				msg.arg1 = (row * cols + col + 1) * 100 / (rows * cols);
				progress.sendMessage(msg);
			}
		}
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		image.recycle();
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
