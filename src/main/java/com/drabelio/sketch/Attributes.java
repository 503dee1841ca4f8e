/*
 * Holds the settings for one drawing element: softness, pressures, colors, traced paths, brush,
 * layer, an image name, two float arrays, text styling and a Style. It converts them to a tagged
 * binary stream and back. save writes each field that differs from its default as a 4-byte
 * big-endian tag followed by that field's payload, and ends with the RETURN tag. load reads tags
 * in a loop and dispatches each one to the matching static loader, until it reads RETURN or the
 * stream ends. Each saveX and loadX pair must agree byte for byte, because fixed-size payloads
 * carry no length and the next tag is read right where the previous loader stopped.
 */
package com.drabelio.sketch;

import android.graphics.Paint;

import com.drabelio.sketch.brushes.Brush;

import custom.utils.Debugger;
import custom.utils.Point;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Attributes {
	/**
	 * A value of 0 is never written, so a loaded instance keeps this default when the tag is
	 * absent.
	 */
	public int softness = 0;
	public Style style = new Style();
	public List<Float> pressures = new LinkedList<Float>();
	public List<Integer> colors = new LinkedList<Integer>();
	public List<PathTracer> paths = new LinkedList<PathTracer>();
	public PathTracer path = new PathTracer();
	public PathTracer spray = new PathTracer();
	public Brush brush;
	public Layer layer = new Layer(0);
	public String image;
	/**
	 * Four floats that are saved and loaded as a fixed block, with no count prefix.
	 */
	public float[] data = new float[4];
	public List<Point> points = new LinkedList<Point>();
	/**
	 * Sixteen floats that are saved and loaded as a fixed block, with no count prefix.
	 */
	public float[] perception = new float[16];
	public String font = null;
	// 0 = left, 1 = center, 2 = right
	public int align = 1;
	public boolean bold = false;
	public boolean italic = false;
	public float textSize = 1;
	public float lineSpacing = 1;
	public float scaleX = 1;
	public float skewX = 0;
	
	// Tags
	private static final int RETURN = -1;
	/**
	 * Tag values are written as 4-byte big-endian ints by the save methods and matched in the
	 * switch in load, so changing a value makes existing streams unreadable.
	 */
	private static final int SOFTNESS = 0;
	private static final int PRESSURES = 1;
	private static final int COLORS = 2;
	private static final int PATHS = 3;
	private static final int PATH = 4;
	private static final int SPRAY = 5;
	private static final int BRUSH = 6;
	private static final int LAYER = 7;
	private static final int IMAGE = 8;
	private static final int DATA = 9;
	private static final int POINTS = 10;
	private static final int PERCEPTION = 11;
	private static final int STYLE = 12;
	private static final int TEXT_FONT = 20;
	private static final int TEXT_ALIGN = 21;
	private static final int TEXT_SIZE = 22;
	private static final int TEXT_SCALEX = 23;
	private static final int TEXT_SKEWX = 24;
	private static final int TEXT_BOLD = 25;
	private static final int TEXT_ITALICS = 26;
	private static final int TEXT_LINE_SPACING = 27;
	
	/**
	 * Builds a new instance field by field. The pressures, colors, paths and points lists are new
	 * lists, and each point is rebuilt from its coordinates. The PathTracer objects in paths and
	 * the brush are the same references as in this instance, so changing one of them affects both
	 * instances. The path, spray, layer and style fields take their values through their own set
	 * methods.
	 */
	public Attributes copy() {
		Attributes attrs = new Attributes();
		attrs.softness = this.softness;
		List<Float> pres = new LinkedList<Float>();
		for (Float d : this.pressures)
			pres.add(d);
		attrs.style.set(style);
		attrs.pressures = pres;
		if (this.brush != null)
			attrs.brush = this.brush;
		attrs.image = this.image;
		// The new instance starts with an empty points list, so this clear has no effect on a
		// fresh object.
		attrs.points.clear();
		for (Point p : this.points)
			attrs.points.add(new Point(p.x, p.y));
		for (int i = 0; i < this.data.length; ++i)
			attrs.data[i] = this.data[i];
		for (int i = 0; i < this.perception.length; ++i)
			attrs.perception[i] = this.perception[i];
		for (PathTracer p : this.paths)
			attrs.paths.add(p);
		for (Integer color : colors)
			attrs.colors.add(color);
		attrs.path.set(path);
		attrs.spray.set(spray);
		attrs.layer.set(layer);
		attrs.font = font;
		attrs.align = align;
		attrs.bold = bold;
		attrs.italic = italic;
		attrs.textSize = textSize;
		attrs.lineSpacing = lineSpacing;
		attrs.scaleX = scaleX;
		attrs.skewX = skewX;
		return attrs;
	}
	
	public void reset() {
		
	}

	public void transform() {
		
	}

	/**
	 * Reads tag/payload pairs until the RETURN tag or the end of the stream, and returns whatever
	 * fields were set so far. Fields whose tags never appear keep their constructor defaults.
	 */
	public static Attributes load(BufferedInputStream buf) throws IOException {
		Attributes attributes = new Attributes();
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		// Only the first byte of each tag is checked for end of stream. An end-of-file value of -1
		// cannot be confused with the RETURN tag, because read() returns RETURN's first byte as
		// 255, not -1.
		int r = buf.read();
		buffer.put((byte)r);
		while (r != -1) {
			// The remaining three bytes complete the big-endian int. The RETURN tag is the bytes
			// FF FF FF FF, which getInt decodes as -1.
			for (int i = 1; i < 4; ++i)
				buffer.put((byte)buf.read());
			buffer.rewind();
			int tag = buffer.getInt();
			Debugger.print("Tag = " + tag);
			// The switch has no default case. A tag with no matching case consumes no payload, so
			// the loop treats the next four bytes as the following tag.
			switch (tag) {
				case SOFTNESS:
					loadSoftness(attributes, buf);
					break;
					
				case PRESSURES:
					loadPressures(attributes, buf);
					break;
					
				case COLORS:
					loadColors(attributes, buf);
					break;
					
				case PATHS:
					loadPaths(attributes, buf);
					break;
					
				case PATH:
					loadPath(attributes, buf);
					break;
					
				case SPRAY:
					loadSpray(attributes, buf);
					break;
					
				case BRUSH:
					loadBrush(attributes, buf);
					break;
					
				case LAYER:
					loadLayer(attributes, buf);
					break;
					
				case IMAGE:
					loadImage(attributes, buf);
					break;
					
				case DATA:
					loadData(attributes, buf);
					break;
					
				case POINTS:
					loadPoints(attributes, buf);
					break;
					
				case PERCEPTION:
					loadPerception(attributes, buf);
					break;
					
				case STYLE:
					loadStyle(attributes, buf);
					break;
					
				case TEXT_FONT:
					loadFont(attributes, buf);
					break;
					
				case TEXT_ALIGN:
					loadAlign(attributes, buf);
					break;
					
				case TEXT_SIZE:
					loadSize(attributes, buf);
					break;
					
				case TEXT_SCALEX:
					loadScaleX(attributes, buf);
					break;
					
				case TEXT_SKEWX:
					loadSkewX(attributes, buf);
					break;
					
				case TEXT_LINE_SPACING:
					loadLineSpacing(attributes, buf);
					break;
					
				case TEXT_BOLD:
					loadBold(attributes, buf);
					break;
					
				case TEXT_ITALICS:
					loadItalic(attributes, buf);
					break;
					
				// Returning here leaves the stream positioned just after this record, so a caller
				// can keep reading whatever follows it.
				case RETURN:
					return attributes;
			}
			// A fresh 4-byte buffer is needed for each tag, because the old buffer's position is
			// at its end after getInt.
			buffer = ByteBuffer.wrap(new byte[4]);
			r = buf.read();
			buffer.put((byte)r);
		}
		return attributes;
	}
	
	/**
	 * The write order does not have to match any order in load, which accepts tags in any
	 * sequence. The style and the closing RETURN tag are always written. The brush parameter must
	 * be non-null, because its type is read unconditionally.
	 */
	public void save(FileOutputStream fo, Brush brush) throws IOException {
		saveSoftness(fo);
		saveColors(fo);
		savePaths(fo);
		savePath(fo);
		saveSpray(fo);
		saveBrush(fo);
		saveLayer(fo);
		saveImage(fo);
		saveData(fo);
		savePerception(fo);
		// Text brush
		if (brush.type == 11) {
			// Only for this brush type are the text fields written. Otherwise they are left out of
			// the stream, and a loaded instance keeps their defaults.
			saveFont(fo);
			saveAlign(fo);
			saveSize(fo);
			saveScaleX(fo);
			saveSkewX(fo);
			saveBold(fo);
			saveItalic(fo);
			saveLineSpacing(fo);
		}
		saveStyle(fo);
		saveReturn(fo);
	}
	
	private void saveSoftness(FileOutputStream fo) throws IOException {
		// For example, a softness of 5 writes 00 00 00 00 followed by 00 00 00 05.
		if (this.softness != 0) {
			byte[] buf = ByteBuffer.allocate(4).putInt(SOFTNESS).array();
			fo.write(buf);
			byte[] sof = ByteBuffer.allocate(4).putInt(this.softness).array();
			fo.write(sof);
		}
	}
	
	/**
	 * Reads the 4-byte int that follows the SOFTNESS tag. If the stream has already ended,
	 * softness stays unchanged.
	 */
	private static void loadSoftness(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.softness = buffer.getInt();
	}
	
	private void savePressures(FileOutputStream fo) throws IOException {
		// Payload layout: the tag, a 4-byte element count, then one 4-byte float per pressure in
		// list order.
		if (!pressures.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(PRESSURES).array();
			fo.write(buf);
			byte[] size = ByteBuffer.allocate(4).putInt(pressures.size()).array();
			fo.write(size);
			for (Float p : pressures) {
				byte[] pres = ByteBuffer.allocate(4).putFloat(p).array();
				fo.write(pres);
			}
		}
	}
	
	/**
	 * Reads the count and then up to that many floats, appending each one to the existing list. If
	 * the stream ends early, it stops after the last complete float it could start.
	 */
	private static void loadPressures(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int num = buffer.getInt();
		for (int j = 0; j < num; ++j) {
			buffer = ByteBuffer.wrap(new byte[4]);
			r = buf.read();
			buffer.put((byte)r);
			if (r == -1)
				break;
			for (int i = 1; i < 4; ++i)
				buffer.put((byte)buf.read());
			buffer.rewind();
			attributes.pressures.add(buffer.getFloat());
		}
	}
	
	private void saveColors(FileOutputStream fo) throws IOException {
		if (!colors.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(COLORS).array();
			fo.write(buf);
			byte[] size = ByteBuffer.allocate(4).putInt(colors.size()).array();
			fo.write(size);
			// Each color is written as a 4-byte big-endian int after the count, so three colors
			// take 4 + 4 + 12 bytes including the tag.
			for (int i : colors) {
				byte[] buf2 = ByteBuffer.allocate(4).putInt(i).array();
				fo.write(buf2);
			}
		}
	}
	
	/**
	 * This loader mirrors saveColors. It appends to attributes.colors rather than replacing the
	 * list, and it stops at end of stream.
	 */
	private static void loadColors(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int num = buffer.getInt();
		for (int j = 0; j < num; ++j) {
			buffer = ByteBuffer.wrap(new byte[4]);
			r = buf.read();
			buffer.put((byte)r);
			if (r == -1)
				break;
			for (int i = 1; i < 4; ++i)
				buffer.put((byte)buf.read());
			buffer.rewind();
			attributes.colors.add(buffer.getInt());
		}
	}
	
	private void savePaths(FileOutputStream fo) throws IOException {
		if (!paths.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(PATHS).array();
			fo.write(buf);
			byte[] size = ByteBuffer.allocate(4).putInt(paths.size()).array();
			fo.write(size);
			// Each PathTracer writes its own payload with no length prefix, so loadPaths depends
			// on PathTracer.load consuming exactly what save produced.
			for (PathTracer p : paths) {
				p.save(fo);
			}
		}
	}
	
	/**
	 * Builds num new PathTracers and loads them one after another from the same stream. No
	 * end-of-stream check is made between them.
	 */
	private static void loadPaths(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int num = buffer.getInt();
		for (int j = 0; j < num; ++j) {
			PathTracer p = new PathTracer();
			p.load(buf);
			attributes.paths.add(p);
		}
	}
	
	private void savePath(FileOutputStream fo) throws IOException {
		// An empty path is skipped entirely, so after load the path field keeps the fresh
		// PathTracer from the constructor.
		if (!path.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(PATH).array();
			fo.write(buf);
			path.save(fo);
		}
	}
	
	/**
	 * Replaces the path field with a new PathTracer instead of filling the existing one.
	 */
	private static void loadPath(Attributes attributes, BufferedInputStream buf) throws IOException {
		PathTracer p = new PathTracer();
		p.load(buf);
		attributes.path = p;
	}
	
	private void saveSpray(FileOutputStream fo) throws IOException {
		if (!spray.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(SPRAY).array();
			fo.write(buf);
			spray.save(fo);
		}
	}
	
	private static void loadSpray(Attributes attributes, BufferedInputStream buf) throws IOException {
		PathTracer p = new PathTracer();
		p.load(buf);
		attributes.spray = p;
	}
	
	/**
	 * Only the brush's type number is stored, not its settings.
	 */
	private void saveBrush(FileOutputStream fo) throws IOException {
		if (brush != null) {
			byte[] buf = ByteBuffer.allocate(4).putInt(BRUSH).array();
			fo.write(buf);
			byte[] type = ByteBuffer.allocate(4).putInt(brush.type).array();
			fo.write(type);
		}
	}
	
	/**
	 * The brush is looked up again from its stored type through BrushManager, so the loaded
	 * reference comes from there and is not rebuilt from the stream.
	 */
	private static void loadBrush(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int type = buffer.getInt();
		attributes.brush = BrushManager.getBrush(type);
	}
	
	private void saveLayer(FileOutputStream fo) throws IOException {
		if (!layer.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(LAYER).array();
			fo.write(buf);
			layer.save(fo);
		}
	}
	
	/**
	 * A new Layer(0) is created and filled from the stream, then replaces the existing layer.
	 */
	private static void loadLayer(Attributes attributes, BufferedInputStream buf) throws IOException {
		Layer layer = new Layer(0);
		layer.load(buf);
		attributes.layer = layer;
	}
	
	private void saveImage(FileOutputStream fo) throws IOException {
		// A null or empty name writes nothing. The payload is a 4-byte byte length followed by the
		// bytes of the platform default charset.
		if (image != null && image.compareTo("") != 0) {
			byte[] buf = ByteBuffer.allocate(4).putInt(IMAGE).array();
			fo.write(buf);
			byte[] imageBytes = image.getBytes();
			byte[] size = ByteBuffer.allocate(4).putInt(imageBytes.length).array();
			fo.write(size);
			fo.write(imageBytes);
		}
	}
	
	/**
	 * A length of 0 or less leaves image unchanged and reads no bytes after the length. If the
	 * stream ends before any bytes arrive, image also stays unchanged.
	 */
	private static void loadImage(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int size = buffer.getInt();
		if (size <= 0)
			return;
		byte[] bytes = readBytes(buf, size);
		if (bytes.length == 0)
			return;
		// Decodes with the platform default charset, which matches getBytes() in saveImage only
		// when both run with the same default.
		attributes.image = new String(bytes);
	}
	
	/**
	 * Reads up to size bytes in chunks of at most 8192. It can return fewer bytes if the stream
	 * ends first. For example, a size of 10000 reads 8192 bytes and then the remaining 1808,
	 * assuming each read fills its request.
	 */
	private static byte[] readBytes(BufferedInputStream buf, int size) throws IOException {
		byte[] chunk = new byte[8192];
		// The initial capacity is capped at the chunk size, so a large declared size does not
		// allocate its full length before any bytes are read.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while (remaining > 0) {
			int n = buf.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1)
				break;
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	private void saveData(FileOutputStream fo) throws IOException {
		// The block is written only when at least one of the four values is non-zero. All four are
		// then written, even the zeros.
		if (data[0] != 0 || data[1] != 0 || data[2] != 0 || data[3] != 0) {
			byte[] buf = ByteBuffer.allocate(4).putInt(DATA).array();
			fo.write(buf);
			for (int i = 0; i < 4; ++i) {
				byte[] b = ByteBuffer.allocate(4).putFloat(data[i]).array();
				fo.write(b);
			}
		}
	}
	
	/**
	 * Reads four floats in order into attributes.data. If the stream ends, the slots not yet read
	 * keep their earlier values.
	 */
	private static void loadData(Attributes attributes, BufferedInputStream buf) throws IOException {
		for (int i = 0; i < 4; ++i) {
			ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
			int r = buf.read();
			buffer.put((byte)r);
			if (r == -1)
				break;
			for (int j = 1; j < 4; ++j)
				buffer.put((byte)buf.read());
			buffer.rewind();
			attributes.data[i] = buffer.getFloat();
		}
	}
	
	private void savePoints(FileOutputStream fo) throws IOException {
		if (!points.isEmpty()) {
			byte[] buf = ByteBuffer.allocate(4).putInt(POINTS).array();
			fo.write(buf);
			byte[] size = ByteBuffer.allocate(4).putInt(points.size()).array();
			fo.write(size);
			// Each Point writes its own payload with no length prefix, so loadPoints depends on
			// Point.load reading back exactly those bytes.
			for (Point p : points) {
				p.save(fo);
			}
		}
	}
	
	private static void loadPoints(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int num = buffer.getInt();
		for (int j = 0; j < num; ++j) {
			Point p = new Point(0,0);
			p.load(buf);
			attributes.points.add(p);
		}
	}
	
	
	private void savePerception(FileOutputStream fo) throws IOException {
		// The 16 floats are written only when at least one is non-zero. An all-zero array is left
		// out, and on load it stays all zero.
		if (perception[0] != 0 || perception[1] != 0 || perception[2] != 0 || perception[3] != 0
				|| perception[4] != 0 || perception[5] != 0 || perception[6] != 0 || perception[7] != 0
				|| perception[8] != 0 || perception[9] != 0 || perception[10] != 0 || perception[11] != 0
				|| perception[12] != 0 || perception[13] != 0 || perception[14] != 0 || perception[15] != 0) {
			byte[] buf = ByteBuffer.allocate(4).putInt(PERCEPTION).array();
			fo.write(buf);
			for (int i = 0; i < 16; ++i) {
				byte[] b = ByteBuffer.allocate(4).putFloat(perception[i]).array();
				fo.write(b);
			}
		}
	}
	
	/**
	 * Reads up to 16 floats into attributes.perception and stops at end of stream, so the
	 * remaining slots keep their earlier values.
	 */
	private static void loadPerception(Attributes attributes, BufferedInputStream buf) throws IOException {
		for (int i = 0; i < 16; ++i) {
			ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
			int r = buf.read();
			buffer.put((byte)r);
			if (r == -1)
				break;
			for (int j = 1; j < 4; ++j) {
				buffer.put((byte)buf.read());
			}
			buffer.rewind();
			attributes.perception[i] = buffer.getFloat();
		}
	}
	
	private void saveFont(FileOutputStream fo) throws IOException {
		// An empty font name is still written, as a length of 0. loadFont then reads no bytes and
		// keeps the existing font, null by default.
		if (font != null) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_FONT).array();
			fo.write(buf);
			byte[] imageBytes = font.getBytes();
			byte[] size = ByteBuffer.allocate(4).putInt(imageBytes.length).array();
			fo.write(size);
			fo.write(imageBytes);
		}
	}
	
	private static void loadFont(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		int size = buffer.getInt();
		if (size <= 0)
			return;
		byte[] bytes = readBytes(buf, size);
		if (bytes.length == 0)
			return;
		attributes.font = new String(bytes);
	}
	
	private void saveAlign(FileOutputStream fo) throws IOException {
		// The center value is the default, so only left or right alignment is written.
		if (this.align != 1) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_ALIGN).array();
			fo.write(buf);
			byte[] align = ByteBuffer.allocate(4).putInt(this.align).array();
			fo.write(align);
		}
	}
	
	private static void loadAlign(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.align = buffer.getInt();
	}
	
	/**
	 * Unlike the other text fields, the size is written even when it equals its default of 1.
	 */
	private void saveSize(FileOutputStream fo) throws IOException {
		byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_SIZE).array();
		fo.write(buf);
		byte[] size = ByteBuffer.allocate(4).putFloat(this.textSize).array();
		fo.write(size);
	}
	
	private static void loadSize(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.textSize = buffer.getFloat();
	}
	
	private void saveScaleX(FileOutputStream fo) throws IOException {
		// Values equal to the default of 1 are left out, and a loaded instance then keeps scaleX
		// at 1.
		if (this.scaleX != 1) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_SCALEX).array();
			fo.write(buf);
			byte[] scaleX = ByteBuffer.allocate(4).putFloat(this.scaleX).array();
			fo.write(scaleX);
		}
	}
	
	private static void loadScaleX(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.scaleX = buffer.getFloat();
	}
	
	private void saveSkewX(FileOutputStream fo) throws IOException {
		// A zero skew is left out, and a loaded instance then keeps skewX at 0.
		if (this.skewX != 0) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_SKEWX).array();
			fo.write(buf);
			byte[] skewX = ByteBuffer.allocate(4).putFloat(this.skewX).array();
			fo.write(skewX);
		}
	}
	
	private static void loadSkewX(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.skewX = buffer.getFloat();
	}
	
	private void saveLineSpacing(FileOutputStream fo) throws IOException {
		// A spacing equal to the default of 1 is left out, and a loaded instance then keeps
		// lineSpacing at 1.
		if (this.lineSpacing != 1) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_LINE_SPACING).array();
			fo.write(buf);
			byte[] ls = ByteBuffer.allocate(4).putFloat(this.lineSpacing).array();
			fo.write(ls);
		}
	}
	
	private static void loadLineSpacing(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 4; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.lineSpacing = buffer.getFloat();
	}
	
	private void saveBold(FileOutputStream fo) throws IOException {
		if (this.bold) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_BOLD).array();
			fo.write(buf);
			// The payload is a 2-byte short, not 4 bytes. Because this line only runs when bold is
			// true, the value written is always 1.
			byte[] b = ByteBuffer.allocate(2).putShort(this.bold ? (short)1 : (short)0).array();
			fo.write(b);
		}
	}
	
	/**
	 * Reads exactly 2 bytes, matching saveBold. Only the value 1 sets bold, and any other short
	 * leaves it false.
	 */
	private static void loadBold(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[2]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 2; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.bold = buffer.getShort() == 1;
	}
	
	private void saveItalic(FileOutputStream fo) throws IOException {
		if (this.italic) {
			byte[] buf = ByteBuffer.allocate(4).putInt(TEXT_ITALICS).array();
			fo.write(buf);
			// The payload is a 2-byte short. Because this line only runs when italic is true, the
			// value written is always 1.
			byte[] i = ByteBuffer.allocate(2).putShort(this.italic ? (short)1 : (short)0).array();
			fo.write(i);
		}
	}
	
	/**
	 * Reads exactly 2 bytes, matching saveItalic. Only the value 1 sets italic.
	 */
	private static void loadItalic(Attributes attributes, BufferedInputStream buf) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[2]);
		int r = buf.read();
		buffer.put((byte)r);
		if (r == -1)
			return;
		for (int i = 1; i < 2; ++i)
			buffer.put((byte)buf.read());
		buffer.rewind();
		attributes.italic = buffer.getShort() == 1;
	}
	
	private void saveStyle(FileOutputStream fo) throws IOException {
		// The style block is always written, just before the RETURN tag, so every saved stream
		// contains a STYLE record.
		byte[] buf = ByteBuffer.allocate(4).putInt(STYLE).array();
		fo.write(buf);
		style.save(fo);
	}
	
	private static void loadStyle(Attributes attributes, BufferedInputStream buf) throws IOException {
		// Style.load reads its own payload and returns a new Style, which replaces the existing
		// one.
		attributes.style = Style.load(buf);
	}
	
	/**
	 * Writes FF FF FF FF. When load reads these bytes as a tag it gets -1, and it stops and
	 * returns.
	 */
	private void saveReturn(FileOutputStream fo) throws IOException {
		byte[] buf = ByteBuffer.allocate(4).putInt(RETURN).array();
		fo.write(buf);
	}
	
	/**
	 * Sends the current text fields to the style, using FontManager to turn the font name into a
	 * typeface. Call this after loading or changing any text field for the style to reflect it.
	 */
	public void applyTextAttributes() {
		style.setTextAttributes(FontManager.getTypeFace(font), textSize, align, scaleX, skewX, bold, italic);
	}
	
	/**
	 * Converts the stored int to Paint.Align. Any value other than 0 or 2 gives CENTER, including
	 * unexpected values read from a stream.
	 */
	public Paint.Align getAlign() {
		if (align == 0)
			return Paint.Align.LEFT;
		if (align == 2)
			return Paint.Align.RIGHT;
		if (align == 1)
			return Paint.Align.CENTER;
		return Paint.Align.CENTER;
	}
}
