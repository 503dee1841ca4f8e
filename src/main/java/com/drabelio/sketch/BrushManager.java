package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drabelio.sketch.brushes.Blender;
import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.Clip;
import com.drabelio.sketch.brushes.Cut;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.FreePoly;
import com.drabelio.sketch.brushes.Image;
import com.drabelio.sketch.brushes.Knife;
import com.drabelio.sketch.brushes.MultiSelector;
import com.drabelio.sketch.brushes.PathEditor;
import com.drabelio.sketch.brushes.PathMover;
import com.drabelio.sketch.brushes.Roller;
import com.drabelio.sketch.brushes.Seam;
import com.drabelio.sketch.brushes.Shader;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.ShapeSprayer;
import com.drabelio.sketch.brushes.Simple;
import com.drabelio.sketch.brushes.SmartPen;
import com.drabelio.sketch.brushes.Sprayer;
import com.drabelio.sketch.brushes.Stamper;
import com.drabelio.sketch.brushes.StrictLine;
import com.drabelio.sketch.brushes.StrictPoly;
import com.drabelio.sketch.brushes.TaperedPoly;
import com.drabelio.sketch.brushes.Text;
import com.drabelio.sketch.brushes.Warp;

import java.util.LinkedList;

/**
 * Holds the current brush and the settings the brush dialogs write, in static fields stored in the
 * default SharedPreferences. create() builds the brush for type from them.
 */
public class BrushManager {

	public static Brush brush;
	public static int type;
	/**
	 * Scale of the view. Stroke widths are applied multiplied by it and stored divided by it.
	 */
	public static float sizeMul = 1;

	// Defaults are the values the dialogs' restore buttons set.
	public static int anchor;
	public static boolean eraserUseCurrent = true;
	public static boolean fillAfter = true;
	public static boolean freeSmooth = true;
	public static boolean freeRound = true;
	public static boolean strictSmooth = true;
	public static float taperMag = 11;
	public static float taperPinch = 0.5f;
	public static float taperInitial;
	public static float spraySize = 41;
	public static int sprayDots = 11;
	public static float sprayAngle;
	public static boolean sprayRandom = true;
	public static boolean sprayHair;
	public static int stampType;
	public static boolean stampSkew;
	public static boolean stampFlip;
	public static boolean stampAngle = true;
	public static boolean stampScale = true;
	public static String stampPath = "CIRCLE";
	public static String shapePath = "LINE";
	public static float rollerPhase = 1.1f;
	public static int rollerType = 1;
	public static boolean rollerElastic = true;
	public static int seamBrush = 4;
	public static int seamType;
	public static int seamRCount = 6;
	public static float seamSweep = (float) (Math.PI * 2);
	public static float shadeLength = 120;
	public static float shadeInterval = 100;
	public static float shapeSpraySpread = 0.45f;
	public static float shapeSpraySize = 30;
	public static float shapeSprayJitter;
	public static int shapeSprayParticles = 1;
	public static int shapeSprayRotate = 1;
	public static float warpCut;

	private static SharedPreferences prefs;

	/**
	 * Loads the saved brush type and settings, then builds the brush. PaintManager.init must have
	 * run, since the brushes take StyleManager.style.
	 */
	public static void init(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		type = prefs.getInt("PREF_BRUSH_TYPE", 0);
		anchor = prefs.getInt("PREF_ANCHOR", anchor);
		eraserUseCurrent = prefs.getBoolean("PREF_ERASER_USE_CURRENT", eraserUseCurrent);
		fillAfter = prefs.getBoolean("PREF_FILL_AFTER", fillAfter);
		freeSmooth = prefs.getBoolean("PREF_FREE_SMOOTH", freeSmooth);
		freeRound = prefs.getBoolean("PREF_FREE_ROUND", freeRound);
		strictSmooth = prefs.getBoolean("PREF_STRICT_SMOOTH", strictSmooth);
		taperMag = prefs.getFloat("PREF_TAPER_MAG", taperMag);
		taperPinch = prefs.getFloat("PREF_TAPER_PINCH", taperPinch);
		taperInitial = prefs.getFloat("PREF_TAPER_INITIAL", taperInitial);
		spraySize = prefs.getFloat("PREF_SPRAY_SIZE", spraySize);
		sprayDots = prefs.getInt("PREF_SPRAY_DOTS", sprayDots);
		sprayAngle = prefs.getFloat("PREF_SPRAY_ANGLE", sprayAngle);
		sprayRandom = prefs.getBoolean("PREF_SPRAY_RANDOM", sprayRandom);
		sprayHair = prefs.getBoolean("PREF_SPRAY_HAIR", sprayHair);
		stampType = prefs.getInt("PREF_STAMP_TYPE", stampType);
		stampSkew = prefs.getBoolean("PREF_STAMP_SKEW", stampSkew);
		stampFlip = prefs.getBoolean("PREF_STAMP_FLIP", stampFlip);
		stampAngle = prefs.getBoolean("PREF_STAMP_ANGLE", stampAngle);
		stampScale = prefs.getBoolean("PREF_STAMP_SCALE", stampScale);
		stampPath = prefs.getString("PREF_STAMP_PATH", stampPath);
		// Interned, because ArcMenu compares shapePath with string literals by reference.
		shapePath = prefs.getString("PREF_SHAPE_PATH", shapePath).intern();
		rollerPhase = prefs.getFloat("PREF_ROLLER_PHASE", rollerPhase);
		rollerType = prefs.getInt("PREF_ROLLER_TYPE", rollerType);
		rollerElastic = prefs.getBoolean("PREF_ROLLER_ELASTIC", rollerElastic);
		seamBrush = prefs.getInt("PREF_SEAM_BRUSH", seamBrush);
		seamType = prefs.getInt("PREF_SEAM_TYPE", seamType);
		seamRCount = prefs.getInt("PREF_SEAM_R_COUNT", seamRCount);
		seamSweep = prefs.getFloat("PREF_SEAM_SWEEP", seamSweep);
		shadeLength = prefs.getFloat("PREF_SHADE_LENGTH", shadeLength);
		shadeInterval = prefs.getFloat("PREF_SHADE_INTERVAL", shadeInterval);
		shapeSpraySpread = prefs.getFloat("PREF_SHAPE_SPRAY_SPREAD", shapeSpraySpread);
		shapeSpraySize = prefs.getFloat("PREF_SHAPE_SPRAY_SIZE", shapeSpraySize);
		shapeSprayJitter = prefs.getFloat("PREF_SHAPE_SPRAY_JITTER", shapeSprayJitter);
		shapeSprayParticles = prefs.getInt("PREF_SHAPE_SPRAY_PARTICLES", shapeSprayParticles);
		shapeSprayRotate = prefs.getInt("PREF_SHAPE_SPRAY_ROTATE", shapeSprayRotate);
		warpCut = prefs.getFloat("PREF_WARP_CUT", warpCut);
		create();
	}

	/**
	 * Stores the given type as the brush to restore, with every setting. Needs init first.
	 */
	public static void saveBrushSettings(int type) {
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("PREF_BRUSH_TYPE", type);
		e.putInt("PREF_ANCHOR", anchor);
		e.putBoolean("PREF_ERASER_USE_CURRENT", eraserUseCurrent);
		e.putBoolean("PREF_FILL_AFTER", fillAfter);
		e.putBoolean("PREF_FREE_SMOOTH", freeSmooth);
		e.putBoolean("PREF_FREE_ROUND", freeRound);
		e.putBoolean("PREF_STRICT_SMOOTH", strictSmooth);
		e.putFloat("PREF_TAPER_MAG", taperMag);
		e.putFloat("PREF_TAPER_PINCH", taperPinch);
		e.putFloat("PREF_TAPER_INITIAL", taperInitial);
		e.putFloat("PREF_SPRAY_SIZE", spraySize);
		e.putInt("PREF_SPRAY_DOTS", sprayDots);
		e.putFloat("PREF_SPRAY_ANGLE", sprayAngle);
		e.putBoolean("PREF_SPRAY_RANDOM", sprayRandom);
		e.putBoolean("PREF_SPRAY_HAIR", sprayHair);
		e.putInt("PREF_STAMP_TYPE", stampType);
		e.putBoolean("PREF_STAMP_SKEW", stampSkew);
		e.putBoolean("PREF_STAMP_FLIP", stampFlip);
		e.putBoolean("PREF_STAMP_ANGLE", stampAngle);
		e.putBoolean("PREF_STAMP_SCALE", stampScale);
		e.putString("PREF_STAMP_PATH", stampPath);
		e.putString("PREF_SHAPE_PATH", shapePath);
		e.putFloat("PREF_ROLLER_PHASE", rollerPhase);
		e.putInt("PREF_ROLLER_TYPE", rollerType);
		e.putBoolean("PREF_ROLLER_ELASTIC", rollerElastic);
		e.putInt("PREF_SEAM_BRUSH", seamBrush);
		e.putInt("PREF_SEAM_TYPE", seamType);
		e.putInt("PREF_SEAM_R_COUNT", seamRCount);
		e.putFloat("PREF_SEAM_SWEEP", seamSweep);
		e.putFloat("PREF_SHADE_LENGTH", shadeLength);
		e.putFloat("PREF_SHADE_INTERVAL", shadeInterval);
		e.putFloat("PREF_SHAPE_SPRAY_SPREAD", shapeSpraySpread);
		e.putFloat("PREF_SHAPE_SPRAY_SIZE", shapeSpraySize);
		e.putFloat("PREF_SHAPE_SPRAY_JITTER", shapeSprayJitter);
		e.putInt("PREF_SHAPE_SPRAY_PARTICLES", shapeSprayParticles);
		e.putInt("PREF_SHAPE_SPRAY_ROTATE", shapeSprayRotate);
		e.putFloat("PREF_WARP_CUT", warpCut);
		e.commit();
	}

	/**
	 * A new object on each call, so code still holding the old brush keeps it. Knife and Eraser
	 * wrappers are not rebuilt here; callers wrap the new brush again.
	 */
	public static void create() {
		brush = getBrush(type);
	}

	/**
	 * A new brush for a type id, built from the current settings and StyleManager.style. Ids that
	 * no brush claims give a Simple brush, as in BrushDialog.
	 */
	public static Brush getBrush(int typeId) {
		Style style = StyleManager.style;
		switch (typeId) {
		case 1:
			return new StrictLine(style, strictSmooth);
		case 2:
			return new FreePoly(style, freeSmooth, freeRound);
		case 3:
			return new StrictPoly(style, strictSmooth, fillAfter);
		case 4:
			return new TaperedPoly(style, taperMag, taperPinch, taperInitial);
		case 5:
			return new Sprayer(style, spraySize, sprayDots, sprayAngle, sprayRandom, sprayHair);
		case 6:
			return new Stamper(StampManager.layer, stampType, stampSkew, stampFlip, stampAngle, stampScale, anchor);
		case 7:
			return new Seam(getBrush(seamBrush), seamType, seamRCount, seamSweep);
		case 8:
			return new Shape(PathManager.path, style);
		case 10:
			return new Image(null);
		case 11:
			return new Text(null, style);
		case 12:
			return new Roller(PathManager.path, style, rollerPhase, rollerType, rollerElastic);
		case 13:
			return new Blender(style, spraySize, sprayDots, sprayAngle, sprayRandom, sprayHair);
		case 14:
			return new Shader(style, shadeLength, shadeInterval);
		case 15:
			return new Warp(PathManager.path, style);
		case 17:
			return new SmartPen(style);
		case 18:
			return new ShapeSprayer(style, PathManager.path, shapeSpraySpread, shapeSprayParticles, shapeSpraySize, shapeSprayJitter, shapeSprayRotate);
		case 40:
			return new MultiSelector(MultiSelector.mode);
		case 41:
			return new PathMover();
		case 42:
			return new PathEditor(new LinkedList<Stroke>());
		case -1:
			return new Knife(new FreePoly(style, true, true));
		case -2:
			return new Cut(ClipManager.clipNum);
		case -3:
			return new Eraser(new Simple(style, true), eraserUseCurrent);
		case -4:
			return new Clip(ClipManager.clipNum);
		default:
			return new Simple(style, freeSmooth);
		}
	}

	/**
	 * Reads one stroke of the text format: the id the brush's save wrote, its "b" markers, then
	 * the payload that brush reads back. For example "0bb<path>" gives a Simple stroke. The id
	 * written is what counts: Seam strokes come back as Simple, SmartPen as StrictLine and Knife as
	 * Eraser. The format holds no style, so the stroke takes the current one. A string with no "b"
	 * marker gives null: brushes that save nothing write an empty one, and the Clip and Cut lists
	 * only their id, since reading the erasers rebuilds those lists.
	 */
	public static Stroke createFromString(String s) {
		int b = s.indexOf('b');
		if (b < 0)
			return null;
		int id = Integer.parseInt(s.substring(0, b));
		String data = s.substring(b + 1);
		// Stamper, Image and the -3 erasers write one marker, the others two.
		if (data.startsWith("b"))
			data = data.substring(1);
		Brush brush = getBrush(id);
		brush.createFromString(data);
		Attributes attrs = brush.attributes;
		switch (id) {
		case 6:
		case 10:
		case 11:
		case 13:
		case -3:
			// These brushes read the payload into their attributes.
			break;
		default:
			// The others keep the parsed path in a field of their own, so it is read again here.
			attrs.path = PathTracer.createPathFromString(data);
		}
		attrs.style.set(brush.style);
		return new Stroke(brush, attrs);
	}

	/**
	 * The view was scaled by zoom (the brush itself is transformed by Symmetry), so sizeMul
	 * follows it.
	 */
	public static void transform(float zoom) {
		sizeMul *= zoom;
	}
}
