package custom.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts one file as multipart/form-data, blocking until the server answers, so callers run it on
 * a worker thread.
 */
public class HttpFileUploader {

	private static final String BOUNDARY = "----idfreeUploadBoundary";

	String url;
	String params;
	String fieldName;

	/**
	 * params is appended to the URL as a query string and fieldName names the form field of the
	 * file ("uploadedfile"); an empty string leaves either at its default.
	 */
	public HttpFileUploader(String url, String params, String fieldName) {
		this.url = url;
		this.params = params;
		this.fieldName = fieldName.length() == 0 ? "uploadedfile" : fieldName;
	}

	/**
	 * Sends data under the given file name, with the content type guessed from its first bytes.
	 * Throws if the connection fails or the server answers with an error status.
	 */
	public void doStart(ByteArrayInputStream data, String fileName) throws IOException {
		String type = URLConnection.guessContentTypeFromStream(data);
		HttpURLConnection conn = (HttpURLConnection) new URL(url + (params.length() > 0 ? "?" + params : "")).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		int code;
		try {
			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			try {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
				for (int n; (n = data.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
			code = conn.getResponseCode();
			InputStream reply = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (reply != null) {
				try {
					while (reply.read(buffer) > 0)
						;
				} finally {
					reply.close();
				}
			}
		} finally {
			conn.disconnect();
		}
		if (code >= 400)
			throw new IOException("upload failed: HTTP " + code);
	}
}
