/*
 * Stand-in for the web services the app calls, which are not reachable here: the image-search API
 * read by GoogleImageSearch, and the online gallery (uploader.php fed by HttpFileUploader,
 * listImages.php read by ProjectManager and OnlineGallery). It serves a local folder of images for
 * the search and stores uploads in another folder. It binds 127.0.0.1; the app is pointed at it
 * with -Didfree.server=<the printed URL>.
 * Run: java -cp <classes> stubs.server.StubServer <search images folder> <gallery folder> [port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {

	private static final String IMAGE_TYPES = ".png .jpg .jpeg .gif .bmp .webp ";

	private final HttpServer server;
	private final File images, gallery;

	/**
	 * Starts serving at once. Port 0 picks a free port.
	 */
	public StubServer(File images, File gallery, int port) throws IOException {
		this.images = images;
		this.gallery = gallery;
		gallery.mkdirs();
		// The server binds only the loopback address, so unlike the public services it imitates,
		// it can be reached only from this machine.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ajax/services/search/images", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { search(ex); }
		});
		server.createContext("/uploader.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { upload(ex); }
		});
		server.createContext("/listImages.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { list(ex); }
		});
		server.createContext("/images/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { serve(ex, StubServer.this.images, "/images/"); }
		});
		server.createContext("/gallery/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { serve(ex, StubServer.this.gallery, "/gallery/"); }
		});
		server.start();
	}

	/**
	 * The value for -Didfree.server.
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: StubServer <search images folder> <gallery folder> [port]");
			return;
		}
		StubServer s = new StubServer(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("-Didfree.server=" + s.url());
	}

	/**
	 * Image files whose names hold every word of q, in name order, one page of rsz from start.
	 */
	private void search(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
		int start = query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0;
		int rsz = query.containsKey("rsz") ? Integer.parseInt(query.get("rsz")) : 8;
		List<String> hits = new ArrayList<String>();
		// Only file names in the local images folder are matched, whereas a web image search looks
		// through content on the web.
		for (String name : imageFiles(images)) {
			boolean all = true;
			for (String word : q.split("[^\\p{L}\\p{N}]+"))
				all &= name.toLowerCase().contains(word);
			if (all)
				hits.add(name);
		}
		Collections.sort(hits);
		send(ex, 200, "application/json", results(ex, "/images/", hits.subList(Math.min(start, hits.size()), Math.min(start + rsz, hits.size()))));
	}

	/**
	 * Stores the first file part of a multipart POST as "<number>_<encoded file name><ext>", the
	 * extension following the part's image content type.
	 */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (!ex.getRequestMethod().equals("POST") || type == null || !type.contains("boundary=")) {
			send(ex, 400, "text/plain", "multipart POST expected");
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		int pos = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
		while (pos >= 0) {
			int start = pos + boundary.length();
			// "--" after the boundary closes the body.
			if (start + 2 > body.length || body[start] == '-')
				break;
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = head < 0 ? -1 : indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), head + 4);
			if (next < 0)
				break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			int f = headers.indexOf("filename=\"");
			if (f >= 0) {
				String line = headers.substring(f + 10).split("\r\n")[0];
				String fileName = line.substring(0, line.lastIndexOf('"'));
				String lower = headers.toLowerCase();
				String ext = lower.contains("content-type: image/png") ? ".png" : lower.contains("content-type: image/jpeg") ? ".jpg"
						: lower.contains("content-type: image/gif") ? ".gif" : null;
				if (ext == null) {
					send(ex, 415, "text/plain", "image expected");
					return;
				}
				String stored;
				synchronized (this) {
					stored = String.format("%06d_", imageFiles(gallery).size() + 1) + URLEncoder.encode(fileName, "UTF-8") + ext;
					Files.write(new File(gallery, stored).toPath(), Arrays.copyOfRange(body, head + 4, next));
				}
				send(ex, 200, "text/plain", "OK " + stored);
				return;
			}
			pos = next + 2;
		}
		send(ex, 400, "text/plain", "no file part");
	}

	/**
	 * The stored uploads, newest first.
	 */
	private void list(HttpExchange ex) throws IOException {
		List<String> names = imageFiles(gallery);
		Collections.sort(names, Collections.reverseOrder());
		send(ex, 200, "application/json", results(ex, "/gallery/", names));
	}

	/**
	 * A file of the folder; with "?thumb" a PNG at most 160 pixels wide and high.
	 */
	private void serve(HttpExchange ex, File dir, String prefix) throws IOException {
		String name = ex.getRequestURI().getPath().substring(prefix.length());
		File file = new File(dir, name);
		if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String type = URLConnection.guessContentTypeFromName(name);
		BufferedImage image = "thumb".equals(ex.getRequestURI().getQuery()) ? ImageIO.read(file) : null;
		if (image != null) {
			float scale = Math.min(1f, 160f / Math.max(image.getWidth(), image.getHeight()));
			BufferedImage thumb = new BufferedImage(Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", out);
			data = out.toByteArray();
			type = "image/png";
		}
		send(ex, 200, type != null ? type : "application/octet-stream", data);
	}

	/**
	 * {"responseData":{"results":[{"tbUrl":…,"url":…,"title":…}]}}, the shape the app reads. The
	 * title of an upload is the file name it was sent with.
	 */
	private static String results(HttpExchange ex, String prefix, List<String> names) throws IOException {
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + prefix;
		StringBuilder json = new StringBuilder("{\"responseData\":{\"results\":[");
		for (String name : names) {
			String url = base + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			String title = name.substring(0, name.lastIndexOf('.'));
			if (prefix.equals("/gallery/"))
				title = URLDecoder.decode(title.substring(title.indexOf('_') + 1), "UTF-8");
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",");
			json.append("{\"tbUrl\":\"").append(url).append("?thumb\",\"url\":\"").append(url).append("\",\"title\":\"")
					.append(title.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		return json.append("]},\"responseStatus\":200}").toString();
	}

	private static List<String> imageFiles(File dir) {
		List<String> names = new ArrayList<String>();
		String[] all = dir.list();
		for (String name : all != null ? all : new String[0])
			if (name.lastIndexOf('.') > 0 && IMAGE_TYPES.contains(name.substring(name.lastIndexOf('.')).toLowerCase() + " "))
				names.add(name);
		return names;
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw != null ? raw.split("&") : new String[0]) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
