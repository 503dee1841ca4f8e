/*
 * Walks the pull parser's event stream once, keeping a stack of inherited State. Each start tag
 * that is read pushes a copy of its parent's state, which readStyle updates from the element's
 * attributes, style and transform, and the matching end tag pops it. The root element adds the
 * viewBox mapping to its state's matrix, readShape builds an element's outline in its own
 * coordinates, and addShape maps it into document pixels and attaches fill and stroke paints. Path
 * data and arcs go through readPath, num, flag and arc, which turn every command into moveTo,
 * lineTo, quadTo and cubicTo calls on the PathTracer.
 */
package custom.utils;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.PaintTracer;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeList;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.brushes.Simple;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG into the app's model: every shape becomes a Simple stroke whose PathTracer is in
 * document pixels and whose style holds a fill paint, a stroke paint or both. Each top-level group
 * is a layer, and shapes outside groups share a layer. Masks, clips and other definitions are
 * skipped, and text and images are not read.
 */
public class SVGParser {

	/**
	 * Matches one decimal number with optional sign, fraction and exponent, so run-together data
	 * splits where a new number must start: "10-5" gives 10 and -5, and "1.5.5" gives 1.5 and .5.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d*\\.\\d+|\\d+\\.?)([eE][-+]?\\d+)?");
	/**
	 * Captures a transform function's name and all text up to the first closing parenthesis as its
	 * arguments.
	 */
	private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
	/**
	 * Names are padded with spaces and tested against a padded tag, so only whole names match.
	 */
	private static final String SKIPPED = " defs mask clipPath symbol pattern marker metadata style ";

	/**
	 * Drawing state inherited by child elements. A null colour means none.
	 */
	private static class State {
		/**
		 * The defaults give a black fill and no stroke to an element with no styling of its own.
		 */
		Integer fill = Color.BLACK, stroke = null;
		float width = 1, opacity = 1, fillOpacity = 1, strokeOpacity = 1;
		boolean evenOdd;
		Paint.Cap cap = Paint.Cap.BUTT;
		Paint.Join join = Paint.Join.MITER;
		/**
		 * Maps the element's own coordinates to document pixels; each element prepends its
		 * transform to its parent's.
		 */
		Matrix matrix = new Matrix();

		State copy() {
			State s = new State();
			s.fill = fill; s.stroke = stroke; s.width = width; s.opacity = opacity;
			s.fillOpacity = fillOpacity; s.strokeOpacity = strokeOpacity; s.evenOdd = evenOdd;
			// set copies the matrix values, so a child's transform never changes the parent's
			// matrix.
			s.cap = cap; s.join = join; s.matrix.set(matrix);
			return s;
		}
	}

	/**
	 * Never throws: a document that cannot be read further keeps what was read before the fault.
	 * The result always has at least one layer.
	 */
	public static SVG getSVGFromInputStream(InputStream in) {
		SVG svg = new SVG();
		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(in, null);
			// Each start tag that is read pushes one state and each end tag pops one; skipped
			// elements neither push nor pop, so the stack stays balanced.
			LinkedList<State> states = new LinkedList<State>();
			states.push(new State());
			Layer layer = null;
			int skip = 0;
			for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
				// The root element is at depth 1 and its direct children at depth 2; at an end tag
				// the depth equals that of its start tag, which the skip test relies on.
				int depth = xp.getDepth();
				if (skip > 0) {
					if (ev == XmlPullParser.END_TAG && depth == skip)
						skip = 0;
					continue;
				}
				// Text, comments and other events carry nothing that is read.
				if (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_TAG)
					continue;
				// Drops a namespace prefix, so "svg:path" is read as "path"; with no colon indexOf
				// gives -1 and the whole name stays.
				String tag = xp.getName().substring(xp.getName().indexOf(':') + 1);
				if (ev == XmlPullParser.END_TAG) {
					states.pop();
					// The next shape after a top-level group starts a layer of its own.
					if (depth == 2 && tag.equals("g"))
						layer = null;
					continue;
				}
				if (SKIPPED.contains(" " + tag + " ")) {
					// Everything up to the end tag at this same depth is passed over.
					skip = depth;
					continue;
				}
				// The child works on a copy, so its attributes do not reach its siblings.
				State s = states.peek().copy();
				states.push(s);
				// The opacity inherited from the parent, kept before readStyle multiplies in the
				// element's own.
				float groupOpacity = s.opacity;
				readStyle(xp, s);
				if (depth == 1 && tag.equals("svg")) {
					// The root's matrix gets the viewBox mapping and, since every later state is
					// copied from it, passes it to every shape.
					readSize(xp, svg, s.matrix);
					continue;
				}
				// Non-shapes such as groups give null.
				PathTracer path = readShape(xp, tag);
				boolean group = depth == 2 && tag.equals("g");
				// A layer starts at each top-level group, and at a shape found while no layer is
				// open, such as shapes before the first group or right after one closes; shapes in
				// nested groups join the current layer.
				if (group || (path != null && layer == null)) {
					layer = new Layer(svg.layers.size());
					svg.layers.add(layer);
				}
				// A top-level group's opacity becomes the layer's.
				if (group && groupOpacity > 0) {
					// Example: inherited 0.5 and group 0.4 give s.opacity 0.2, so the layer gets
					// 0.4 and the state goes back to 0.5, which keeps the group's opacity from
					// reaching its shapes a second time. The test avoids dividing by an inherited
					// opacity of 0.
					layer.opacity = s.opacity / groupOpacity;
					s.opacity = groupOpacity;
				}
				if (path != null)
					addShape(layer, path, s);
			}
		} catch (Exception e) {
			// Parse or read faults end the walk; layers already built stay in the result.
			e.printStackTrace();
		}
		if (svg.layers.isEmpty())
			svg.layers.add(new Layer(0));
		return svg;
	}

	/**
	 * Size from width and height, or else from the viewBox, which is mapped onto the size.
	 */
	private static void readSize(XmlPullParser xp, SVG svg, Matrix m) {
		// length gives 0 for a missing or percentage size.
		svg.width = length(xp.getAttributeValue(null, "width"));
		svg.height = length(xp.getAttributeValue(null, "height"));
		float[] box = numbers(xp.getAttributeValue(null, "viewBox"));
		// Without a usable viewBox no mapping is added and a missing size stays 0.
		if (box.length == 4 && box[2] > 0 && box[3] > 0) {
			if (svg.width <= 0) svg.width = box[2];
			if (svg.height <= 0) svg.height = box[3];
			// preTranslate after preScale makes points shift by the box origin first, then scale.
			// Example: viewBox 10 10 100 50 with width 200 and no height gives height 50, and
			// (60,35) becomes (50,25), then (100,25); x and y scale separately.
			m.preScale(svg.width / box[2], svg.height / box[3]);
			m.preTranslate(-box[0], -box[1]);
		}
	}

	/**
	 * Presentation attributes first, then the style attribute's declarations, then the transform.
	 */
	private static void readStyle(XmlPullParser xp, State s) {
		// Every attribute is offered to apply, which ignores names it does not know; the style
		// declarations come later, so they override attributes of the same name.
		for (int i = 0; i < xp.getAttributeCount(); i++)
			apply(s, xp.getAttributeName(i), xp.getAttributeValue(i));
		String style = xp.getAttributeValue(null, "style");
		if (style != null)
			for (String decl : style.split(";")) {
				int c = decl.indexOf(':');
				if (c > 0)
					apply(s, decl.substring(0, c).trim(), decl.substring(c + 1).trim());
			}
		String transform = xp.getAttributeValue(null, "transform");
		if (transform != null) {
			Matcher f = FUNCTION.matcher(transform);
			// Each function is prepended, so the rightmost one acts on points first: for
			// "translate(10) scale(2)" a point is doubled and then moved by 10.
			while (f.find()) {
				float[] v = numbers(f.group(2));
				Matrix t = new Matrix();
				String name = f.group(1);
				// SVG's matrix(a b c d e f) fills Android's row-major values as a c e, b d f, 0 0
				// 1. rotate uses a centre only when both of its coordinates are given.
				if (name.equals("matrix") && v.length == 6)
					t.setValues(new float[] { v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1 });
				else if (name.equals("translate") && v.length > 0)
					t.setTranslate(v[0], v.length > 1 ? v[1] : 0);
				else if (name.equals("scale") && v.length > 0)
					t.setScale(v[0], v.length > 1 ? v[1] : v[0]);
				else if (name.equals("rotate") && v.length > 0)
					t.setRotate(v[0], v.length > 2 ? v[1] : 0, v.length > 2 ? v[2] : 0);
				else if (name.equals("skewX") && v.length > 0)
					t.setSkew((float) Math.tan(Math.toRadians(v[0])), 0);
				else if (name.equals("skewY") && v.length > 0)
					t.setSkew(0, (float) Math.tan(Math.toRadians(v[0])));
				// An unknown function or a wrong argument count leaves t as identity, so it
				// changes nothing.
				s.matrix.preConcat(t);
			}
		}
	}

	private static void apply(State s, String name, String value) {
		// The state is already a copy of the parent's, so returning keeps the inherited value.
		if (value.equals("inherit"))
			return;
		// opacity multiplies into the inherited value, while every other property replaces it.
		// fill and stroke go through color, so "none" or a gradient reference sets null and hides
		// that part.
		if (name.equals("fill"))
			s.fill = color(value);
		else if (name.equals("stroke"))
			s.stroke = color(value);
		else if (name.equals("stroke-width"))
			s.width = length(value);
		else if (name.equals("opacity"))
			s.opacity *= length(value);
		else if (name.equals("fill-opacity"))
			s.fillOpacity = length(value);
		else if (name.equals("stroke-opacity"))
			s.strokeOpacity = length(value);
		else if (name.equals("fill-rule"))
			s.evenOdd = value.equals("evenodd");
		else if (name.equals("stroke-linecap"))
			s.cap = value.equals("round") ? Paint.Cap.ROUND : value.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
		else if (name.equals("stroke-linejoin"))
			s.join = value.equals("round") ? Paint.Join.ROUND : value.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER;
	}

	/**
	 * #rgb, #rrggbb, rgb(r,g,b) with numbers or percentages, or a colour name. Anything else,
	 * including "none" and gradients, gives null.
	 */
	private static Integer color(String v) {
		try {
			// Takes the first three numbers; "rgb(100%,0%,0%)" scales each by 2.55 to give 255
			// red, and fewer than three numbers end in an index exception caught below.
			if (v.startsWith("rgb")) {
				float[] c = numbers(v);
				float k = v.contains("%") ? 2.55f : 1f;
				return Color.rgb(Math.round(c[0] * k), Math.round(c[1] * k), Math.round(c[2] * k));
			}
			if (v.length() == 4 && v.startsWith("#"))
				v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
			// Color.parseColor throws IllegalArgumentException on input it does not know, which
			// the catch turns into null.
			return Color.parseColor(v);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The leading number of a length, ignoring its unit. A percentage or nothing gives 0.
	 */
	private static float length(String v) {
		if (v == null || v.endsWith("%"))
			return 0;
		// Example: "12px" gives 12 and "1.5em" gives 1.5.
		float[] n = numbers(v);
		return n.length > 0 ? n[0] : 0;
	}

	private static float[] numbers(String v) {
		if (v == null)
			return new float[0];
		List<Float> list = new LinkedList<Float>();
		Matcher m = NUMBER.matcher(v);
		while (m.find())
			list.add(Float.parseFloat(m.group()));
		// A string without numbers gives an empty array.
		float[] a = new float[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	private static float attr(XmlPullParser xp, String name) {
		return length(xp.getAttributeValue(null, name));
	}

	/**
	 * The element's outline in its own coordinates, or null if the element is no shape.
	 */
	private static PathTracer readShape(XmlPullParser xp, String tag) {
		PathTracer p = new PathTracer();
		if (tag.equals("path")) {
			String d = xp.getAttributeValue(null, "d");
			if (d != null)
				readPath(p, d);
		} else if (tag.equals("rect")) {
			// Missing attributes read as 0.
			float x = attr(xp, "x"), y = attr(xp, "y"), w = attr(xp, "width"), h = attr(xp, "height");
			float rx = attr(xp, "rx"), ry = attr(xp, "ry");
			// A missing rx takes ry and a missing ry takes rx, then each is capped at half the
			// side.
			if (xp.getAttributeValue(null, "rx") == null) rx = ry;
			if (xp.getAttributeValue(null, "ry") == null) ry = rx;
			rx = Math.min(rx, w / 2);
			ry = Math.min(ry, h / 2);
			// Goes around clockwise on screen with a quarter arc at each corner; with both radii 0
			// each arc gets equal end points and adds nothing, leaving a plain rectangle.
			p.moveTo(x + rx, y);
			p.lineTo(x + w - rx, y);
			arc(p, x + w - rx, y, rx, ry, 0, false, true, x + w, y + ry);
			p.lineTo(x + w, y + h - ry);
			arc(p, x + w, y + h - ry, rx, ry, 0, false, true, x + w - rx, y + h);
			p.lineTo(x + rx, y + h);
			arc(p, x + rx, y + h, rx, ry, 0, false, true, x, y + h - ry);
			p.lineTo(x, y + ry);
			arc(p, x, y + ry, rx, ry, 0, false, true, x + rx, y);
			p.close();
		} else if (tag.equals("circle") || tag.equals("ellipse")) {
			float cx = attr(xp, "cx"), cy = attr(xp, "cy");
			float rx = tag.equals("circle") ? attr(xp, "r") : attr(xp, "rx");
			float ry = tag.equals("circle") ? rx : attr(xp, "ry");
			// Two half arcs, right to left and back, because a single arc with equal end points
			// draws nothing.
			p.moveTo(cx + rx, cy);
			arc(p, cx + rx, cy, rx, ry, 0, false, true, cx - rx, cy);
			arc(p, cx - rx, cy, rx, ry, 0, false, true, cx + rx, cy);
			p.close();
		} else if (tag.equals("line")) {
			p.moveTo(attr(xp, "x1"), attr(xp, "y1"));
			p.lineTo(attr(xp, "x2"), attr(xp, "y2"));
		} else if (tag.equals("polyline") || tag.equals("polygon")) {
			float[] v = numbers(xp.getAttributeValue(null, "points"));
			// Takes numbers in pairs; an odd last number is ignored.
			for (int i = 0; i + 1 < v.length; i += 2) {
				if (i == 0) p.moveTo(v[0], v[1]);
				else p.lineTo(v[i], v[i + 1]);
			}
			if (tag.equals("polygon") && v.length >= 2)
				p.close();
		} else
			return null;
		return p;
	}

	/**
	 * Path data, absolute and relative. Reading stops at the first fault, keeping what was read.
	 */
	static void readPath(PathTracer p, String d) {
		// One matcher serves every num call by moving its region; pos is a one-element array so
		// num and flag can advance the shared read position.
		Matcher m = NUMBER.matcher(d);
		int[] pos = { 0 };
		// x,y is the current point, sx,sy the start of the subpath for Z, and cx,cy the last
		// control point for the reflections of S and T.
		float x = 0, y = 0, sx = 0, sy = 0, cx = 0, cy = 0;
		char cmd = ' ', prev = ' ';
		try {
			while (true) {
				while (pos[0] < d.length() && (Character.isWhitespace(d.charAt(pos[0])) || d.charAt(pos[0]) == ','))
					pos[0]++;
				if (pos[0] >= d.length())
					break;
				char c = d.charAt(pos[0]);
				// A letter sets the command; a number instead repeats the previous one, as in "L 1
				// 2 3 4", and a number before any command ends reading.
				if (Character.isLetter(c)) {
					cmd = c;
					pos[0]++;
				} else if (cmd == ' ')
					break;
				boolean rel = Character.isLowerCase(cmd);
				// Relative commands add the current point to each coordinate; absolute ones add 0.
				float ox = rel ? x : 0, oy = rel ? y : 0;
				char up = Character.toUpperCase(cmd);
				switch (up) {
				case 'M':
					x = ox + num(d, m, pos); y = oy + num(d, m, pos);
					p.moveTo(x, y);
					sx = x; sy = y;
					// Further pairs after a moveto are linetos.
					cmd = rel ? 'l' : 'L';
					break;
				case 'L':
					x = ox + num(d, m, pos); y = oy + num(d, m, pos);
					p.lineTo(x, y);
					break;
				case 'H':
					x = ox + num(d, m, pos);
					p.lineTo(x, y);
					break;
				case 'V':
					y = oy + num(d, m, pos);
					p.lineTo(x, y);
					break;
				case 'C':
				case 'S': {
					// S reflects the previous cubic's second control point about the current
					// point, e.g. control (8,10) and current (10,10) give (12,10); after any other
					// command the current point is used. prev holds upper case, so relative and
					// absolute forms count alike.
					float x1 = prev == 'C' || prev == 'S' ? 2 * x - cx : x, y1 = prev == 'C' || prev == 'S' ? 2 * y - cy : y;
					if (up == 'C') {
						// C reads its own first control point instead.
						x1 = ox + num(d, m, pos); y1 = oy + num(d, m, pos);
					}
					cx = ox + num(d, m, pos); cy = oy + num(d, m, pos);
					x = ox + num(d, m, pos); y = oy + num(d, m, pos);
					p.cubicTo(x1, y1, cx, cy, x, y);
					break;
				}
				case 'Q':
				case 'T':
					// The same reflection for quadratics, kept apart from cubics by the prev test
					// although cx,cy are shared; a T after no quadratic gets the current point as
					// control, which draws a straight segment.
					cx = prev == 'Q' || prev == 'T' ? 2 * x - cx : x;
					cy = prev == 'Q' || prev == 'T' ? 2 * y - cy : y;
					if (up == 'Q') {
						cx = ox + num(d, m, pos); cy = oy + num(d, m, pos);
					}
					x = ox + num(d, m, pos); y = oy + num(d, m, pos);
					p.quadTo(cx, cy, x, y);
					break;
				case 'A': {
					// Radii, rotation and flags are never offset by the current point; only the
					// end point is.
					float rx = num(d, m, pos), ry = num(d, m, pos), rot = num(d, m, pos);
					boolean large = flag(d, pos), sweep = flag(d, pos);
					float x2 = ox + num(d, m, pos), y2 = oy + num(d, m, pos);
					arc(p, x, y, rx, ry, rot, large, sweep, x2, y2);
					x = x2; y = y2;
					break;
				}
				case 'Z':
					p.close();
					// The current point returns to the subpath's start, which later relative
					// commands build on.
					x = sx; y = sy;
					// Z takes no numbers, so a number after it ends the data.
					cmd = ' ';
					break;
				default:
					// An unknown command letter ends reading, keeping what was read.
					return;
				}
				// Set only after a command completes, for the next S or T.
				prev = up;
			}
		} catch (IllegalArgumentException e) {
			// malformed data: the path keeps what was read
		}
	}

	/**
	 * lookingAt needs the number right at the position, so stray characters throw instead of being
	 * skipped over.
	 */
	private static float num(String d, Matcher m, int[] pos) {
		while (pos[0] < d.length() && (Character.isWhitespace(d.charAt(pos[0])) || d.charAt(pos[0]) == ','))
			pos[0]++;
		m.region(pos[0], d.length());
		if (!m.lookingAt())
			throw new IllegalArgumentException("number expected at " + pos[0]);
		pos[0] = m.end();
		return Float.parseFloat(m.group());
	}

	/**
	 * Arc flags are single digits and may be written without separators.
	 */
	private static boolean flag(String d, int[] pos) {
		while (pos[0] < d.length() && (Character.isWhitespace(d.charAt(pos[0])) || d.charAt(pos[0]) == ','))
			pos[0]++;
		if (pos[0] >= d.length())
			throw new IllegalArgumentException("flag expected");
		// Reads one character, so in "0 1010,10" the two flags are 1 and 0 and the end point is
		// (10,10); any character other than 1 reads as false.
		return d.charAt(pos[0]++) == '1';
	}

	/**
	 * An elliptical arc from (x1,y1) to (x2,y2) as cubic curves of at most 90 degrees each, from
	 * the centre form of the SVG endpoint parameters.
	 */
	static void arc(PathTracer p, float x1, float y1, float rx, float ry, float angle, boolean large, boolean sweep, float x2, float y2) {
		// The path must already stand at (x1,y1); only segments from there are added.
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// A zero radius gives a straight line and equal end points give nothing.
		if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) {
			if (x1 != x2 || y1 != y2)
				p.lineTo(x2, y2);
			return;
		}
		double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
		// The half chord from end to start, turned by -angle into the ellipse's own axes.
		double xp = cos * dx + sin * dy, yp = -sin * dx + cos * dy;
		double lambda = xp * xp / (rx * rx) + yp * yp / (ry * ry);
		// lambda above 1 means the radii cannot span the end points; scaling both by its square
		// root makes the ellipse just fit, with the centre at the chord's midpoint.
		if (lambda > 1) {
			rx *= Math.sqrt(lambda);
			ry *= Math.sqrt(lambda);
		}
		double num = rx * rx * ry * ry - rx * rx * yp * yp - ry * ry * xp * xp;
		// The max guards against a slightly negative numerator from rounding. Of the two possible
		// centres, equal large and sweep flags pick the negative root.
		double coef = Math.sqrt(Math.max(0, num / (rx * rx * yp * yp + ry * ry * xp * xp))) * (large == sweep ? -1 : 1);
		double cxp = coef * rx * yp / ry, cyp = -coef * ry * xp / rx;
		// Turns the centre back by the angle and moves it to the chord's midpoint.
		double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0, cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
		// Start angle and sweep on the unit circle the ellipse is scaled from; the adjustments
		// below make the sweep positive when sweep is set and negative otherwise.
		double t1 = Math.atan2((yp - cyp) / ry, (xp - cxp) / rx);
		double dt = Math.atan2((-yp - cyp) / ry, (-xp - cxp) / rx) - t1;
		if (sweep && dt < 0) dt += 2 * Math.PI;
		if (!sweep && dt > 0) dt -= 2 * Math.PI;
		// Segments of at most 90 degrees: a half turn gives 2, and the 1e-6 keeps an exact quarter
		// turn at 1 despite rounding.
		int n = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-6);
		// Handle length factor for one segment; for 90 degrees it is 4/3 tan(22.5 degrees), about
		// 0.5523.
		double step = dt / n, k = 4.0 / 3.0 * Math.tan(step / 4);
		for (int i = 0; i < n; i++) {
			double a = t1 + i * step, b = a + step;
			// Segment ends on the ellipse at angles a and b; the next two lines give the
			// derivatives there, and the handles sit k times those derivatives from the ends.
			double ex1 = cx + rx * cos * Math.cos(a) - ry * sin * Math.sin(a), ey1 = cy + rx * sin * Math.cos(a) + ry * cos * Math.sin(a);
			double ex2 = cx + rx * cos * Math.cos(b) - ry * sin * Math.sin(b), ey2 = cy + rx * sin * Math.cos(b) + ry * cos * Math.sin(b);
			double dx1 = -rx * cos * Math.sin(a) - ry * sin * Math.cos(a), dy1 = -rx * sin * Math.sin(a) + ry * cos * Math.cos(a);
			double dx2 = -rx * cos * Math.sin(b) - ry * sin * Math.cos(b), dy2 = -rx * sin * Math.sin(b) + ry * cos * Math.cos(b);
			// The last segment ends at the exact given point, so rounding leaves no gap before the
			// next command.
			boolean last = i == n - 1;
			p.cubicTo((float) (ex1 + k * dx1), (float) (ey1 + k * dy1), (float) (ex2 - k * dx2), (float) (ey2 - k * dy2),
					last ? x2 : (float) ex2, last ? y2 : (float) ey2);
		}
	}

	/**
	 * One stroke list holding one Simple stroke, painted fill below stroke as SVG does. Shapes with
	 * neither a fill nor a stroke are dropped.
	 */
	private static void addShape(Layer layer, PathTracer path, State s) {
		// Brings the outline from element coordinates into document pixels.
		if (!s.matrix.isIdentity())
			path.transform(s.matrix);
		if (s.evenOdd)
			path.setFillType(Path.FillType.EVEN_ODD);
		List<PaintTracer> paints = new LinkedList<PaintTracer>();
		if (s.fill != null)
			paints.add(paint(Paint.Style.FILL, s.fill, s.fillOpacity * s.opacity));
		// Scales the stroke width with the matrix; for a uniform scale of 2 a width of 1.5 becomes
		// 3. A width of 0 or less drops the stroke.
		float width = s.matrix.mapRadius(s.width);
		if (s.stroke != null && width > 0) {
			PaintTracer p = paint(Paint.Style.STROKE, s.stroke, s.strokeOpacity * s.opacity);
			p.setStrokeWidth(width);
			p.setStrokeCap(s.cap);
			p.setStrokeJoin(s.join);
			paints.add(p);
		}
		if (paints.isEmpty())
			return;
		// The first paint is the fill when there is one, otherwise the stroke.
		Style style = new Style(paints.get(0));
		// order and strokeSize are set only for a style holding both paints.
		if (paints.size() > 1) {
			style.add(paints.get(1));
			style.order = 2;
			style.strokeSize = width;
		}
		// The brush gets its own Style object, set from the shape's style.
		Style brushStyle = new Style();
		brushStyle.set(style);
		Attributes attributes = new Attributes();
		attributes.style = style;
		attributes.path = path;
		List<Stroke> strokes = new LinkedList<Stroke>();
		strokes.add(new Stroke(new Simple(brushStyle, false), attributes));
		layer.addPath(new StrokeList(strokes));
	}

	private static PaintTracer paint(Paint.Style style, int color, float opacity) {
		PaintTracer p = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(style);
		p.setColor(color);
		// Alpha combines the colour's own alpha with the opacity clamped to 0..1: an opaque colour
		// with fill-opacity 0.5 under opacity 0.4 gets 255 * 0.2, which is 51.
		p.setAlpha(Math.round(Color.alpha(color) * Math.max(0, Math.min(1, opacity))));
		return p;
	}
}
