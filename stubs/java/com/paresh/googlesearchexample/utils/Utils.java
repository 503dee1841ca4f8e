/*
 * Stand-in for the image-search example library's Utils, written from its caller
 * GoogleImageSearch.
 */
package com.paresh.googlesearchexample.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies the whole input to the output. Neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = is.read(buffer)) > 0;)
			os.write(buffer, 0, n);
	}
}
