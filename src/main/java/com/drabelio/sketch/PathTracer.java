package com.drabelio.sketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;

import custom.utils.Point;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A Path that keeps a trace of what it is made of. Each element is a moveTo or a segment, stored
 * as its handles (none for a line, one for a quad, two for a cubic) followed by its anchor. The
 * moveable points are all these points in path order, so a curve anchor has its handles at index
 * ± 1. Edits of the trace rebuild the Path from it. A plain Path given to set or addPath is traced
 * as short lines.
 */
public class PathTracer extends Path {

	/** One element: handles, then the anchor. close means close() follows it. */
	private static class Node {
		boolean move, close;
		Point[] pts;

		Node(boolean move, Point... pts) {
			this.move = move;
			this.pts = pts;
		}

		Point anchor() {
			return pts[pts.length - 1];
		}
	}

	private static final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		handlePaint.setColor(Color.GRAY);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeWidth(1);
	}

	private final List<Node> nodes = new ArrayList<Node>();
	private final LinkedList<Point> moveable = new LinkedList<Point>();
	private int found;

	// //////////////////////////////////////////////////////////////////////////////
	// PATH METHODS, KEPT IN STEP WITH THE TRACE

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		add(new Node(true, new Point(x, y)));
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		add(new Node(false, new Point(x, y)));
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		super.quadTo(x1, y1, x2, y2);
		add(new Node(false, new Point(x1, y1), new Point(x2, y2)));
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		super.cubicTo(x1, y1, x2, y2, x3, y3);
		add(new Node(false, new Point(x1, y1), new Point(x2, y2), new Point(x3, y3)));
	}

	@Override
	public void close() {
		super.close();
		if (!nodes.isEmpty())
			nodes.get(nodes.size() - 1).close = true;
	}

	@Override
	public void rewind() {
		super.rewind();
		nodes.clear();
		moveable.clear();
	}

	@Override
	public void reset() {
		super.reset();
		nodes.clear();
		moveable.clear();
	}

	/**
	 * Deep copy: the trace points are new objects. A plain Path is copied exactly and traced as
	 * lines.
	 */
	@Override
	public void set(Path src) {
		if (src == this)
			return;
		super.set(src);
		nodes.clear();
		if (src instanceof PathTracer) {
			for (Node n : ((PathTracer) src).nodes) {
				Point[] pts = new Point[n.pts.length];
				for (int i = 0; i < pts.length; i++)
					pts[i] = new Point(n.pts[i].x, n.pts[i].y);
				Node c = new Node(n.move, pts);
				c.close = n.close;
				nodes.add(c);
			}
		} else {
			trace(src);
		}
		relist();
	}

	@Override
	public void addPath(Path src) {
		PathTracer copy = new PathTracer();
		copy.set(src);
		super.addPath(copy);
		nodes.addAll(copy.nodes);
		relist();
	}

	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		float[] f = new float[moveable.size() * 2];
		int i = 0;
		for (Point p : moveable) {
			f[i++] = p.x;
			f[i++] = p.y;
		}
		matrix.mapPoints(f);
		i = 0;
		for (Point p : moveable) {
			p.x = f[i++];
			p.y = f[i++];
		}
	}

	/** A PathTracer dst gets a transformed copy of the trace too. A null dst transforms this. */
	@Override
	public void transform(Matrix matrix, Path dst) {
		if (dst == null || dst == this) {
			transform(matrix);
		} else if (dst instanceof PathTracer) {
			dst.set(this);
			dst.transform(matrix);
		} else {
			super.transform(matrix, dst);
		}
	}

	/** Four cubics starting at the right-hand point, like a circle of the Path. */
	@Override
	public void addCircle(float x, float y, float r, Direction dir) {
		float k = 0.5522848f * r;
		float s = dir == Direction.CW ? r : -r;
		float ks = dir == Direction.CW ? k : -k;
		moveTo(x + r, y);
		cubicTo(x + r, y + ks, x + k, y + s, x, y + s);
		cubicTo(x - k, y + s, x - r, y + ks, x - r, y);
		cubicTo(x - r, y - ks, x - k, y - s, x, y - s);
		cubicTo(x + k, y - s, x + r, y - ks, x + r, y);
		close();
	}

	@Override
	public void addRect(RectF rect, Direction dir) {
		addRect(rect.left, rect.top, rect.right, rect.bottom, dir);
	}

	@Override
	public void addRect(float left, float top, float right, float bottom, Direction dir) {
		moveTo(left, top);
		if (dir == Direction.CW) {
			lineTo(right, top);
			lineTo(right, bottom);
			lineTo(left, bottom);
		} else {
			lineTo(left, bottom);
			lineTo(right, bottom);
			lineTo(right, top);
		}
		close();
	}

	public void translate(float dx, float dy) {
		Matrix m = new Matrix();
		m.setTranslate(dx, dy);
		transform(m);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// TEXT, BINARY AND SVG FORMS

	/**
	 * Path data such as "M0.0,0.0l10.0,0.0Q20.0,0.0,20.0,10.0Z", as SVG writes it but with 'l' for
	 * a line. It holds only digits, '.', ',', '-', 'E' and M l Q C Z, never the separators of the
	 * text project (L a b p s S and quotes).
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Node n : nodes) {
			s.append(n.move ? 'M' : "lQC".charAt(n.pts.length - 1));
			for (int i = 0; i < n.pts.length; i++) {
				if (i > 0)
					s.append(',');
				s.append(n.pts[i].x).append(',').append(n.pts[i].y);
			}
			if (n.close)
				s.append('Z');
		}
		return s.toString();
	}

	public void save(BufferedWriter buf) throws IOException {
		buf.write(toString());
	}

	/** Parses the text of toString(). */
	public static PathTracer createPathFromString(String s) {
		PathTracer p = new PathTracer();
		s = s.trim();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int j = i + 1;
			while (j < s.length() && "MlQCZ".indexOf(s.charAt(j)) < 0)
				j++;
			float[] f = new float[6];
			if (c != 'Z') {
				String[] v = s.substring(i + 1, j).split(",");
				for (int k = 0; k < v.length && k < 6; k++)
					f[k] = Float.parseFloat(v[k]);
			}
			switch (c) {
			case 'M':
				p.moveTo(f[0], f[1]);
				break;
			case 'l':
				p.lineTo(f[0], f[1]);
				break;
			case 'Q':
				p.quadTo(f[0], f[1], f[2], f[3]);
				break;
			case 'C':
				p.cubicTo(f[0], f[1], f[2], f[3], f[4], f[5]);
				break;
			case 'Z':
				p.close();
				break;
			}
			i = j;
		}
		return p;
	}

	/**
	 * Big-endian: the element count, then per element an int (0 move, 1 line, 2 quad, 3 cubic, plus
	 * 8 when closed) and its x,y floats.
	 */
	public void save(FileOutputStream fo) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(4 + nodes.size() * 4 + moveable.size() * 8);
		b.putInt(nodes.size());
		for (Node n : nodes) {
			b.putInt((n.move ? 0 : n.pts.length) | (n.close ? 8 : 0));
			for (Point p : n.pts)
				b.putFloat(p.x).putFloat(p.y);
		}
		fo.write(b.array());
	}

	/** Replaces this path with the record save(FileOutputStream) wrote, reading nothing more. */
	public void load(BufferedInputStream buf) throws IOException {
		rewind();
		int count = read(buf, 4).getInt();
		for (int i = 0; i < count; i++) {
			int type = read(buf, 4).getInt();
			int n = Math.max(1, type & 7);
			ByteBuffer b = read(buf, n * 8);
			Point[] pts = new Point[n];
			for (int k = 0; k < n; k++)
				pts[k] = new Point(b.getFloat(), b.getFloat());
			Node node = new Node((type & 7) == 0, pts);
			node.close = (type & 8) != 0;
			nodes.add(node);
		}
		relist();
		reconstruct();
	}

	private static ByteBuffer read(InputStream in, int size) throws IOException {
		byte[] b = new byte[size];
		int off = 0;
		while (off < size) {
			int r = in.read(b, off, size - off);
			if (r == -1)
				throw new EOFException();
			off += r;
		}
		return ByteBuffer.wrap(b);
	}

	/** Loads a ".path" file (the text form) from the Paths folder. The extension may be left off. */
	public static void load(Context context, PathTracer path, String name) throws IOException {
		InputStream in = FileManager.getFileInputStream("Paths", name.endsWith(".path") ? name : name + ".path");
		// FileManager gives null for a missing file; callers catch IOException.
		if (in == null)
			throw new FileNotFoundException(name);
		StringBuilder s = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
			for (String line = r.readLine(); line != null; line = r.readLine())
				s.append(line);
		}
		path.set(createPathFromString(s.toString()));
	}

	/** Loads a ".shape" file from the Paths folder: a 4-byte version, then the binary record. */
	public static void load2(Context context, PathTracer path, String name) throws IOException {
		InputStream in = FileManager.getFileInputStream("Paths", name.endsWith(".shape") ? name : name + ".shape");
		if (in == null)
			throw new FileNotFoundException(name);
		try (BufferedInputStream buf = new BufferedInputStream(in)) {
			read(buf, 4);
			path.load(buf);
		}
	}

	/** Writes a path element. The id is optional. */
	public void toSVG(String id, BufferedWriter buf) throws IOException {
		buf.write("<path" + (id != null ? " id=\"" + id + "\"" : "") + " d=\"" + toString().replace('l', 'L') + "\"/>\n");
	}

	// //////////////////////////////////////////////////////////////////////////////
	// POINT EDITING

	/** The live points; after moving them, call reconstruct(). */
	public LinkedList<Point> getMoveablePoints() {
		return moveable;
	}

	public Point getMoveablePoint(int i) {
		return i >= 0 && i < moveable.size() ? moveable.get(i) : null;
	}

	/** Rebuilds the Path from the trace. The point objects stay the same. */
	public void reconstruct() {
		FillType fillType = getFillType();
		super.rewind();
		setFillType(fillType);
		for (Node n : nodes) {
			Point[] p = n.pts;
			if (n.move)
				super.moveTo(p[0].x, p[0].y);
			else if (p.length == 1)
				super.lineTo(p[0].x, p[0].y);
			else if (p.length == 2)
				super.quadTo(p[0].x, p[0].y, p[1].x, p[1].y);
			else
				super.cubicTo(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y);
			if (n.close)
				super.close();
		}
	}

	public Point getStartPoint() {
		return nodes.isEmpty() ? null : nodes.get(0).anchor();
	}

	/** The last anchor, or null. With copy true it is a new Point, otherwise the live one. */
	public Point getEndPoint(boolean copy) {
		if (nodes.isEmpty())
			return null;
		Point p = nodes.get(nodes.size() - 1).anchor();
		return copy ? new Point(p.x, p.y) : p;
	}

	public boolean isClosed() {
		return !nodes.isEmpty() && nodes.get(nodes.size() - 1).close;
	}

	public void unClose() {
		if (isClosed()) {
			nodes.get(nodes.size() - 1).close = false;
			reconstruct();
		}
	}

	/** The point on the path nearest to target, sampled every step units of length; null if empty. */
	public Point getClosestPoint(Point target, float step) {
		PathMeasure pm = new PathMeasure(this, false);
		float[] pos = new float[2];
		Point best = null;
		float min = 0;
		do {
			float len = pm.getLength();
			for (float cur = 0;; cur += step) {
				if (pm.getPosTan(Math.min(cur, len), pos, null)) {
					float d = (pos[0] - target.x) * (pos[0] - target.x) + (pos[1] - target.y) * (pos[1] - target.y);
					if (best == null || d < min) {
						best = new Point(pos[0], pos[1]);
						min = d;
					}
				}
				if (cur >= len)
					break;
			}
		} while (pm.nextContour());
		return best;
	}

	/**
	 * Splits the segment nearest to the on-path point p there, adding an anchor (curves keep their
	 * shape). The closing line of a closed contour becomes a segment of its own first. The flag is
	 * true at every call site and changes nothing.
	 */
	public void cut(Point p, boolean keepShape) {
		int best = -1;
		float bestT = 0, min = Float.MAX_VALUE;
		for (int i = 0; i < nodes.size() * 2; i++) {
			Node n = nodes.get(i / 2);
			Point[] c;
			if (i % 2 == 0 && !n.move)
				c = ctrl(i / 2);
			else if (i % 2 == 1 && n.close)
				c = new Point[] { n.anchor(), from(i / 2 + 1) };
			else
				continue;
			if (boxDist2(c, p) >= min)
				continue;
			float t = nearestT(c, p);
			float d = dist2(at(c, t), p);
			if (d < min) {
				min = d;
				best = i;
				bestT = t;
			}
		}
		if (best == -1 || bestT < 0.001f || bestT > 0.999f)
			return;
		int i = best / 2;
		if (best % 2 == 1)
			openClose(i++);
		Point[][] lr = split(ctrl(i), bestT);
		nodes.get(i).pts = tail(lr[1]);
		nodes.add(i, new Node(false, tail(lr[0])));
		relist();
		reconstruct();
	}

	/** Removes the handles of the anchor at p, turning it into a corner: quads become lines. */
	public void convertToAngle(Point p) {
		int i = find(p, false);
		if (i == -1)
			return;
		Node n = nodes.get(i);
		if (!n.move)
			n.pts = drop(n.pts, n.pts.length - 2);
		int o = outgoing(i);
		if (o != -1)
			nodes.get(o).pts = drop(nodes.get(o).pts, 0);
		relist();
		reconstruct();
	}

	/**
	 * Gives the anchor at p a handle on each side: a line next to it becomes a quad, curves keep
	 * their handles. Returns the anchor's index in getMoveablePoints(), with its handles at index
	 * ± 1, or -1.
	 */
	public int convertToCurve(Point p) {
		int i = find(p, false);
		if (i == -1)
			return -1;
		Node n = nodes.get(i);
		int o = outgoing(i);
		if (n.move && o == -1)
			return -1;
		if (!n.move && n.pts.length == 1)
			n.pts = new Point[] { lerp(from(i), n.anchor(), 2 / 3f), n.anchor() };
		if (o != -1 && nodes.get(o).pts.length == 1)
			nodes.get(o).pts = new Point[] { lerp(n.anchor(), nodes.get(o).anchor(), 1 / 3f), nodes.get(o).anchor() };
		relist();
		reconstruct();
		return indexOf(i);
	}

	/** True for an anchor with a segment whose neighbours at index ± 1 are its own or absent. */
	public boolean isConvertable(Point p) {
		int i = find(p, false);
		if (i == -1)
			return false;
		boolean in = !nodes.get(i).move, out = outgoing(i) != -1;
		int k = indexOf(i);
		return (in || out) && (in || k == 0) && (out || k == moveable.size() - 1);
	}

	/**
	 * Removes the anchor at p: its two segments become one, keeping the outer handles. A handle at
	 * p is removed alone. A moveTo left with no segment goes too.
	 */
	public void delete(Point p) {
		int i = find(p, false);
		if (i != -1) {
			Node n = nodes.get(i);
			int o = outgoing(i);
			if (o != -1) {
				Node next = nodes.get(o);
				List<Point> pts = new ArrayList<Point>();
				if (!n.move && n.pts.length > 1)
					pts.add(n.pts[0]);
				if (!n.move && next.pts.length > 1)
					pts.add(next.pts[next.pts.length - 2]);
				pts.add(next.anchor());
				next.pts = pts.toArray(new Point[pts.size()]);
				next.move = n.move;
			} else if (n.close && !n.move && i > 0) {
				nodes.get(i - 1).close = true;
			}
			nodes.remove(i);
		} else if ((i = find(p, true)) != -1) {
			nodes.get(i).pts = drop(nodes.get(i).pts, found);
		} else {
			return;
		}
		for (int k = nodes.size() - 1; k >= 0; k--)
			if (nodes.get(k).move && (k == nodes.size() - 1 || nodes.get(k + 1).move))
				nodes.remove(k);
		relist();
		reconstruct();
	}

	/** Splits every segment into pieces of at most maxLen, closing lines included. */
	public PathTracer cutUp(float maxLen) {
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			if (n.close && !same(n.anchor(), from(i + 1)))
				openClose(i);
			if (n.move)
				continue;
			for (int k = (int) Math.ceil(length(ctrl(i)) / maxLen); k > 1; k--) {
				// Cuts off 1/k of what is left, so the k pieces share the curve evenly.
				Point[][] lr = split(ctrl(i), 1f / k);
				nodes.get(i).pts = tail(lr[1]);
				nodes.add(i++, new Node(false, tail(lr[0])));
			}
		}
		relist();
		reconstruct();
		return this;
	}

	/**
	 * Every anchor where the direction turns gets handles along the line from its previous to its
	 * next anchor, a third of each neighbouring chord long, so the corner is rounded.
	 */
	public PathTracer replaceCornersWithCurves() {
		for (int i = 0; i < nodes.size(); i++) {
			int o = outgoing(i);
			if (nodes.get(i).move || o == -1)
				continue;
			Point[] in = ctrl(i), out = ctrl(o);
			Point a = in[in.length - 1], prev = in[0], next = out[out.length - 1];
			float ux = a.x - in[in.length - 2].x, uy = a.y - in[in.length - 2].y;
			float vx = out[1].x - a.x, vy = out[1].y - a.y;
			double turn = Math.abs(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
			float dx = next.x - prev.x, dy = next.y - prev.y, d = (float) Math.hypot(dx, dy);
			if (turn < 0.01 || d == 0)
				continue;
			float l1 = (float) Math.hypot(a.x - prev.x, a.y - prev.y) / 3 / d;
			float l2 = (float) Math.hypot(next.x - a.x, next.y - a.y) / 3 / d;
			Point[] c1 = cubic(in), c2 = cubic(out);
			c1[1] = new Point(a.x - dx * l1, a.y - dy * l1);
			c2[0] = new Point(a.x + dx * l2, a.y + dy * l2);
			nodes.get(i).pts = c1;
			nodes.get(o).pts = c2;
		}
		relist();
		reconstruct();
		return this;
	}

	/** Turns lines and quads into cubics of the same shape. */
	public PathTracer replaceLinesWithCurves() {
		for (int i = 0; i < nodes.size(); i++)
			if (!nodes.get(i).move && nodes.get(i).pts.length < 3)
				nodes.get(i).pts = cubic(ctrl(i));
		relist();
		reconstruct();
		return this;
	}

	/**
	 * Lines up the two handles of each anchor joining two cubics, keeping their lengths, so the
	 * curve passes smoothly. Points are moved, not replaced; call reconstruct() after.
	 */
	public void smooth() {
		for (int i = 0; i < nodes.size(); i++) {
			int o = outgoing(i);
			Node n = nodes.get(i);
			if (o == -1 || n.pts.length < 3 || nodes.get(o).pts.length < 3)
				continue;
			Point a = n.anchor(), h1 = n.pts[1], h2 = nodes.get(o).pts[0];
			float l1 = (float) Math.hypot(h1.x - a.x, h1.y - a.y), l2 = (float) Math.hypot(h2.x - a.x, h2.y - a.y);
			if (l1 == 0 || l2 == 0)
				continue;
			float dx = (h2.x - a.x) / l2 - (h1.x - a.x) / l1, dy = (h2.y - a.y) / l2 - (h1.y - a.y) / l1;
			float d = (float) Math.hypot(dx, dy);
			if (d == 0)
				continue;
			h1.x = a.x - dx / d * l1;
			h1.y = a.y - dy / d * l1;
			h2.x = a.x + dx / d * l2;
			h2.y = a.y + dy / d * l2;
		}
	}

	/** Draws the handle lines, then the anchors (point_control) and handles (control). */
	public void drawSkeleton(Canvas canvas) {
		Drawable anchor = Container.res.getDrawable(R.drawable.point_control);
		Drawable handle = Container.res.getDrawable(R.drawable.control);
		anchor.setBounds(-20, -20, 20, 20);
		handle.setBounds(-10, -10, 10, 10);
		for (int i = 0; i < nodes.size(); i++) {
			Point[] c = nodes.get(i).move ? nodes.get(i).pts : ctrl(i);
			if (c.length > 2) {
				canvas.drawLine(c[0].x, c[0].y, c[1].x, c[1].y, handlePaint);
				canvas.drawLine(c[c.length - 2].x, c[c.length - 2].y, c[c.length - 1].x, c[c.length - 1].y, handlePaint);
			}
		}
		for (Node n : nodes)
			for (Point p : n.pts) {
				canvas.save();
				canvas.translate(p.x, p.y);
				(p == n.anchor() ? anchor : handle).draw(canvas);
				canvas.restore();
			}
	}

	/** The union outline of a and b as a new path. Throws when the operation fails. */
	public static PathTracer union(PathTracer a, PathTracer b) {
		Path r = new Path();
		if (!r.op(a, b, Path.Op.UNION))
			throw new IllegalStateException("union failed");
		PathTracer p = new PathTracer();
		p.set(r);
		return p;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// HELPERS

	private void add(Node n) {
		nodes.add(n);
		moveable.addAll(Arrays.asList(n.pts));
	}

	private void relist() {
		moveable.clear();
		for (Node n : nodes)
			moveable.addAll(Arrays.asList(n.pts));
	}

	/** Appends lines sampled every 2 units along each contour of a plain Path. */
	private void trace(Path src) {
		PathMeasure pm = new PathMeasure(src, false);
		float[] pos = new float[2];
		do {
			float len = pm.getLength();
			if (len <= 0)
				continue;
			int n = (int) Math.ceil(len / 2f);
			for (int k = 0; k <= n; k++) {
				pm.getPosTan(len * k / n, pos, null);
				nodes.add(new Node(k == 0, new Point(pos[0], pos[1])));
			}
			if (pm.isClosed())
				nodes.get(nodes.size() - 1).close = true;
		} while (pm.nextContour());
	}

	/**
	 * The node whose anchor (or with handles true, a handle, its place in found) is p itself, or
	 * else at p's coordinates; -1 if none.
	 */
	private int find(Point p, boolean handles) {
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < nodes.size(); i++) {
				Point[] pts = nodes.get(i).pts;
				int last = pts.length - 1;
				for (int k = handles ? 0 : last; k < (handles ? last : pts.length); k++)
					if (pass == 0 ? pts[k] == p : same(pts[k], p)) {
						found = k;
						return i;
					}
			}
		return -1;
	}

	private int indexOf(int node) {
		int k = 0;
		for (int i = 0; i < node; i++)
			k += nodes.get(i).pts.length;
		return k + nodes.get(node).pts.length - 1;
	}

	/** The segment that starts at node i's anchor, or -1. */
	private int outgoing(int i) {
		return i + 1 < nodes.size() && !nodes.get(i).close && !nodes.get(i + 1).move ? i + 1 : -1;
	}

	/** Where node i's segment starts: the previous anchor, or the contour start after a close. */
	private Point from(int i) {
		if (i > 0 && !nodes.get(i - 1).close)
			return nodes.get(i - 1).anchor();
		for (int k = i - 1; k >= 0; k--)
			if (nodes.get(k).move)
				return nodes.get(k).anchor();
		return new Point(0, 0);
	}

	/** The segment's start, handles and anchor. Only the start may be shared. */
	private Point[] ctrl(int i) {
		Point[] pts = nodes.get(i).pts;
		Point[] c = new Point[pts.length + 1];
		c[0] = from(i);
		System.arraycopy(pts, 0, c, 1, pts.length);
		return c;
	}

	/** Makes the closing line after node i a line node of its own, closed. */
	private void openClose(int i) {
		Point s = from(i + 1);
		Node line = new Node(false, new Point(s.x, s.y));
		line.close = true;
		nodes.get(i).close = false;
		nodes.add(i + 1, line);
	}

	private static boolean same(Point a, Point b) {
		return Math.abs(a.x - b.x) < 0.01f && Math.abs(a.y - b.y) < 0.01f;
	}

	private static float dist2(Point a, Point b) {
		return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
	}

	/** Squared distance from p to the box around the control points, which holds the curve. */
	private static float boxDist2(Point[] c, Point p) {
		float l = c[0].x, r = l, t = c[0].y, b = t;
		for (Point q : c) {
			l = Math.min(l, q.x);
			r = Math.max(r, q.x);
			t = Math.min(t, q.y);
			b = Math.max(b, q.y);
		}
		float dx = Math.max(0, Math.max(l - p.x, p.x - r)), dy = Math.max(0, Math.max(t - p.y, p.y - b));
		return dx * dx + dy * dy;
	}

	private static Point lerp(Point a, Point b, float t) {
		return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}

	private static Point[] tail(Point[] c) {
		return Arrays.copyOfRange(c, 1, c.length);
	}

	private static Point[] drop(Point[] pts, int k) {
		if (k < 0 || pts.length == 1)
			return pts;
		Point[] r = new Point[pts.length - 1];
		for (int i = 0, j = 0; i < pts.length; i++)
			if (i != k)
				r[j++] = pts[i];
		return r;
	}

	/** Splits the Bezier c at t (de Casteljau) into its left and right control points. */
	private static Point[][] split(Point[] c, float t) {
		int n = c.length;
		Point[] l = new Point[n], r = new Point[n], w = c.clone();
		for (int k = 0; k < n; k++) {
			l[k] = w[0];
			r[n - 1 - k] = w[n - 1 - k];
			for (int j = 0; j < n - 1 - k; j++)
				w[j] = lerp(w[j], w[j + 1], t);
		}
		return new Point[][] { l, r };
	}

	private static Point at(Point[] c, float t) {
		return split(c, t)[1][0];
	}

	/** The handles and anchor of the same curve as a cubic; handles already there are kept. */
	private static Point[] cubic(Point[] c) {
		Point a = c[0], e = c[c.length - 1];
		if (c.length == 4)
			return tail(c);
		if (c.length == 3)
			return new Point[] { lerp(a, c[1], 2 / 3f), lerp(e, c[1], 2 / 3f), e };
		return new Point[] { lerp(a, e, 1 / 3f), lerp(a, e, 2 / 3f), e };
	}

	private static float length(Point[] c) {
		float len = 0;
		Point prev = c[0];
		for (int k = 1; k <= 16; k++) {
			Point p = at(c, k / 16f);
			len += (float) Math.sqrt(dist2(prev, p));
			prev = p;
		}
		return len;
	}

	/** The t of the point of Bezier c nearest to p: sampled, then refined twice around the best. */
	private static float nearestT(Point[] c, Point p) {
		float best = 0, min = Float.MAX_VALUE, lo = 0, hi = 1;
		for (int round = 0; round < 3; round++) {
			for (int k = 0; k <= 32; k++) {
				float t = lo + (hi - lo) * k / 32;
				float d = dist2(at(c, t), p);
				if (d < min) {
					min = d;
					best = t;
				}
			}
			float w = (hi - lo) / 32;
			lo = Math.max(0, best - w);
			hi = Math.min(1, best + w);
		}
		return best;
	}
}
