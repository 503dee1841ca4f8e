/*
 * Keeps the current brush settings in static fields, loads them from the default SharedPreferences
 * and builds the shared PaintTracer from them. init must run before create, because create writes
 * settings back through prefs. create rebuilds paint from the primary fields, builds a secondary
 * effect object from the fields ending in 2, saves the primary settings and then calls
 * StyleManager.create. createString encodes the settings as a colon-separated text. getDemoPaint
 * builds a separate preview paint whose sizes are clamped.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.preference.PreferenceManager;

public class PaintManager {

	/**
	 * These integer codes are what the preferences store. The switches in create and getDemoPaint
	 * map them to Paint enums, and their numbering does not follow the enum order.
	 */
	public static final int STYLE_FILL_AND_STROKE = 1;
	public static final int STYLE_FILL = 0;
	public static final int STYLE_STROKE = 2;

	public static final int CAP_BUTT = 0;
	public static final int CAP_ROUND = 1;
	public static final int CAP_SQUARE = 2;

	public static final int JOIN_MITER = 1;
	public static final int JOIN_BEVEL = 0;
	public static final int JOIN_ROUND = 2;

	/**
	 * SPECIAL_ and SPECIAL_NONE share the code 0, so either one selects no effect.
	 */
	public static final int SPECIAL_ = 0;
	public static final int SPECIAL_NONE = 0;
	public static final int SPECIAL_BLUR = 1;
	public static final int SPECIAL_EMBOSS = 2;
	public static final int SPECIAL_SHADOW = 3;
	public static final int SPECIAL_CLIP = 4;

	public static final int BLUR_NORMAL = 0;
	public static final int BLUR_INNER = 1;
	public static final int BLUR_OUTER = 2;
	public static final int BLUR_SOLID = 3;

	public static final int SHADOW_OUTER = 0;

	public static final String PREF_BLUR_TYPE = "PREF_BLUR_TYPE";
	public static final String PREF_BLUR_RADIUS = "PREF_BLUR_RADIUS";
	public static final String PREF_EMBOSS_X = "PREF_EMBOSS_X";
	public static final String PREF_EMBOSS_Y = "PREF_EMBOSS_Y";
	public static final String PREF_EMBOSS_Z = "PREF_EMBOSS_Z";
	public static final String PREF_EMBOSS_AMBIENT = "PREF_EMBOSS_AMBIENT";
	public static final String PREF_EMBOSS_SPECULAR = "PREF_EMBOSS_SPECULAR";
	public static final String PREF_EMBOSS_BLUR = "PREF_EMBOSS_BLUR";

	public static final String PREF_SHADOW_BLUR = "PREF_SHADOW_BLUR";
	public static final String PREF_SHADOW_DX = "PREF_SHADOW_DX";
	public static final String PREF_SHADOW_DY = "PREF_SHADOW_DY";
	public static final String PREF_SHADOW_TYPE = "PREF_SHADOW_TYPE";
	public static final String PREF_STYLE = "PREF_STYLE";
	public static final String PREF_WIDTH = "PREF_WIDTH";
	public static final String PREF_CAP = "PREF_CAP";
	public static final String PREF_JOIN = "PREF_JOIN";
	public static final String PREF_SPECIAL = "PREF_SPECIAL";

	public static final String PREF_SCALE = "PREF_SCALE";

	/**
	 * create replaces this with a new instance on every call, so a reference taken earlier does
	 * not see later settings.
	 */
	public static PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);

	public static int style;
	public static float width;
	public static int cap = CAP_ROUND;
	public static int join = JOIN_MITER;
	public static int special;
	public static int blurType;
	public static float blurRadius = 5f;
	public static float[] embossDirection = new float[] { 0.5f, 0.5f, 0.5f };
	public static float embossAmbient;
	public static float embossSpecular;
	public static float embossBlurRadius = 5f;
	public static float shadowRadius = 5f;
	public static float shadowDX;
	public static float shadowDY;
	public static int shadowColor = 0xFF000000;
	public static int shadowType;

	/**
	 * This second set feeds the effect object built in create. init loads it from the same keys as
	 * the primary set, so both sets start equal. init does not load special2, so it stays 0 (no
	 * effect) unless it is assigned.
	 */
	public static int special2;
	public static int blurType2;
	public static float blurRadius2 = 5f;
	public static float[] embossDirection2 = new float[] { 0.5f, 0.5f, 0.5f };
	public static float embossAmbient2;
	public static float embossSpecular2;
	public static float embossBlurRadius2 = 5f;
	public static float shadowRadius2 = 5f;
	public static float shadowDX2;
	public static float shadowDY2;
	public static int shadowColor2 = 0xFF000000;
	public static int shadowType2;

	public static boolean cut;
	private static SharedPreferences prefs;

	public static boolean scale;

	public static int color;
	public static int alpha;

	public static void init(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		color = prefs.getInt("PREF_COLOR", 0xFFFF0000);
		// Alpha is stored as a fraction and scaled to 0..255, with truncation: 0.5 becomes 127.
		alpha = (int) (prefs.getFloat("PREF_ALPHA", 1f) * 255);
		width = prefs.getFloat(PREF_WIDTH, 20);
		cap = prefs.getInt(PREF_CAP, CAP_ROUND);
		// The default here is JOIN_ROUND, while the field initializer uses JOIN_MITER. The
		// initializer only holds until init runs.
		join = prefs.getInt(PREF_JOIN, JOIN_ROUND);
		style = prefs.getInt(PREF_STYLE, STYLE_FILL);
		special = prefs.getInt(PREF_SPECIAL, SPECIAL_NONE);
		blurType = prefs.getInt(PREF_BLUR_TYPE, BLUR_NORMAL);
		blurRadius = prefs.getFloat(PREF_BLUR_RADIUS, 5);
		embossDirection[0] = prefs.getFloat(PREF_EMBOSS_X, 0.2f);
		embossDirection[1] = prefs.getFloat(PREF_EMBOSS_Y, 0.2f);
		embossDirection[2] = prefs.getFloat(PREF_EMBOSS_Z, 0.5f);
		embossAmbient = prefs.getFloat(PREF_EMBOSS_AMBIENT, 0.4f);
		embossSpecular = prefs.getFloat(PREF_EMBOSS_SPECULAR, 3f);
		embossBlurRadius = prefs.getFloat(PREF_EMBOSS_BLUR, 5f);
		shadowRadius = prefs.getFloat(PREF_SHADOW_BLUR, 5f);
		shadowDX = prefs.getFloat(PREF_SHADOW_DX, 5f);
		shadowDY = prefs.getFloat(PREF_SHADOW_DY, 5f);
		// Shadow colour is not read from preferences; it is reset to opaque black on every init.
		shadowColor = 0xFF000000;
		shadowType = prefs.getInt(PREF_SHADOW_TYPE, SHADOW_OUTER);

		blurType2 = prefs.getInt(PREF_BLUR_TYPE, BLUR_NORMAL);
		blurRadius2 = prefs.getFloat(PREF_BLUR_RADIUS, 5);
		embossDirection2[0] = prefs.getFloat(PREF_EMBOSS_X, 0.2f);
		embossDirection2[1] = prefs.getFloat(PREF_EMBOSS_Y, 0.2f);
		embossDirection2[2] = prefs.getFloat(PREF_EMBOSS_Z, 0.5f);
		embossAmbient2 = prefs.getFloat(PREF_EMBOSS_AMBIENT, 0.4f);
		embossSpecular2 = prefs.getFloat(PREF_EMBOSS_SPECULAR, 3f);
		embossBlurRadius2 = prefs.getFloat(PREF_EMBOSS_BLUR, 5f);
		shadowRadius2 = prefs.getFloat(PREF_SHADOW_BLUR, 5f);
		shadowDX2 = prefs.getFloat(PREF_SHADOW_DX, 5f);
		shadowDY2 = prefs.getFloat(PREF_SHADOW_DY, 5f);
		shadowColor2 = 0xFF000000;
		shadowType2 = prefs.getInt(PREF_SHADOW_TYPE, SHADOW_OUTER);

		scale = prefs.getBoolean(PREF_SCALE, true);
		// create runs last so the paint reflects the values just loaded. It also writes them back
		// to preferences.
		create();
	}

	/**
	 * create sets this to null for SPECIAL_NONE. An unlisted special2 or blurType2 code leaves the
	 * previous object in place.
	 */
	static PaintTracer.Effect effect = null;

	public static void create() {
		// A fresh tracer is built on every call, so no mask, shadow or transfer mode carries over
		// from earlier settings.
		paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		paint.clearEffects();
		paint.setDither(true);
		paint.setColor(color);
		paint.setAlpha(alpha);
		// Only the applied stroke width is multiplied by BrushManager.sizeMul; the stored width
		// stays unscaled.
		paint.setStrokeWidth(PaintManager.width * BrushManager.sizeMul);

		// A code outside the listed ones leaves the Paint default for cap, join or style.
		switch (cap) {
		case PaintManager.CAP_BUTT:
			paint.setStrokeCap(Paint.Cap.BUTT);
			break;
		case PaintManager.CAP_ROUND:
			paint.setStrokeCap(Paint.Cap.ROUND);
			break;
		case PaintManager.CAP_SQUARE:
			paint.setStrokeCap(Paint.Cap.SQUARE);
			break;
		}

		switch (join) {
		case PaintManager.JOIN_BEVEL:
			paint.setStrokeJoin(Paint.Join.BEVEL);
			break;
		case PaintManager.JOIN_MITER:
			paint.setStrokeJoin(Paint.Join.MITER);
			break;
		case PaintManager.JOIN_ROUND:
			paint.setStrokeJoin(Paint.Join.ROUND);
			break;
		}

		switch (style) {
		case PaintManager.STYLE_FILL_AND_STROKE:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
		case PaintManager.STYLE_FILL:
			paint.setStyle(Paint.Style.FILL);
			break;
		case PaintManager.STYLE_STROKE:
			paint.setStyle(Paint.Style.STROKE);
			break;
		}

		// SPECIAL_NONE or an unknown code adds nothing to the paint. SPECIAL_CLIP uses the CLEAR
		// transfer mode, so strokes erase destination pixels instead of painting.
		switch (special) {
		case SPECIAL_BLUR:
			switch (blurType) {
			case BLUR_NORMAL:
				// The blur type code is passed straight through, since each branch forwards the
				// same constant it matched.
				paint.setBlurMask(blurRadius, BLUR_NORMAL);
				break;
			case BLUR_INNER:
				paint.setBlurMask(blurRadius, BLUR_INNER);
				break;
			case BLUR_OUTER:
				paint.setBlurMask(blurRadius, BLUR_OUTER);
				break;
			case BLUR_SOLID:
				paint.setBlurMask(blurRadius, BLUR_SOLID);
				break;
			}
			break;
		case SPECIAL_EMBOSS:
			paint.setEmbossMask(embossDirection, embossAmbient, embossSpecular, embossBlurRadius);
			break;
		case SPECIAL_SHADOW:
			paint.setupShadowLayer(shadowType, shadowRadius, shadowDX, shadowDY, shadowColor);
			break;
		case SPECIAL_CLIP:
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			break;
		}

		switch (special2) {
		case SPECIAL_NONE:
			effect = null;
			break;
		case SPECIAL_BLUR:
			switch (blurType2) {
			case BLUR_NORMAL:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_NORMAL);
				break;
			case BLUR_INNER:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_INNER);
				break;
			case BLUR_OUTER:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_OUTER);
				break;
			case BLUR_SOLID:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_SOLID);
				break;
			}
			break;
		case SPECIAL_EMBOSS:
			effect = new PaintTracer.EmbossEffect(embossDirection2, embossAmbient2, embossSpecular2, embossBlurRadius2);
			break;
		case SPECIAL_SHADOW:
			effect = new PaintTracer.ShadowEffect(shadowType2, shadowRadius2, shadowDX2, shadowDY2, shadowColor2);
			break;
		case SPECIAL_CLIP:
			effect = new PaintTracer.ClipEffect();
			break;
		}

		// commit writes synchronously. color, alpha, shadowColor, special2 and the second set are
		// not saved here.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(PREF_WIDTH, width);
		editor.putInt(PREF_CAP, cap);
		editor.putInt(PREF_JOIN, join);
		editor.putInt(PREF_STYLE, style);
		editor.putInt(PREF_SPECIAL, special);
		editor.putInt(PREF_BLUR_TYPE, blurType);
		editor.putFloat(PREF_BLUR_RADIUS, blurRadius);
		editor.putFloat(PREF_EMBOSS_X, embossDirection[0]);
		editor.putFloat(PREF_EMBOSS_Y, embossDirection[1]);
		editor.putFloat(PREF_EMBOSS_Z, embossDirection[2]);
		editor.putFloat(PREF_EMBOSS_AMBIENT, embossAmbient);
		editor.putFloat(PREF_EMBOSS_SPECULAR, embossSpecular);
		editor.putFloat(PREF_EMBOSS_BLUR, embossBlurRadius);
		editor.putFloat(PREF_SHADOW_BLUR, shadowRadius);
		editor.putFloat(PREF_SHADOW_DX, shadowDX);
		editor.putFloat(PREF_SHADOW_DY, shadowDY);
		editor.putInt(PREF_SHADOW_TYPE, shadowType);
		editor.putBoolean(PREF_SCALE, scale);
		editor.commit();

		// Called after paint and effect have been rebuilt from the current settings.
		StyleManager.create();
	}

	/**
	 * Writes the style first, then stroke fields only when the style is not FILL, then color,
	 * alpha and the special code with its parameters. For example, FILL with colour 0xFFFF0000
	 * (int -65536), alpha 255 and no special gives "0:-65536:255:0". SPECIAL_CLIP writes only its
	 * code.
	 */
	public static String createString() {
		final StringBuilder s = new StringBuilder();

		s.append(style);
		if (style != STYLE_FILL) {
			s.append(":").append(width);
			s.append(":").append(cap);
			s.append(":").append(join);
		}

		s.append(":").append(color);
		s.append(":").append(alpha);

		s.append(":").append(special);
		if (special != SPECIAL_NONE) {
			switch (special) {
			case SPECIAL_BLUR:
				s.append(":").append(blurType);
				s.append(":").append(blurRadius);
				break;
			case SPECIAL_EMBOSS:
				s.append(":").append(embossDirection[0]);
				s.append(":").append(embossDirection[1]);
				s.append(":").append(embossDirection[2]);
				s.append(":").append(embossAmbient);
				s.append(":").append(embossSpecular);
				s.append(":").append(embossBlurRadius);
				break;
			case SPECIAL_SHADOW:
				s.append(":").append(shadowType);
				s.append(":").append(shadowRadius);
				s.append(":").append(shadowDX);
				s.append(":").append(shadowDY);
				s.append(":").append(shadowColor);
				break;
			}
		}

		return s.toString();
	}

	/**
	 * Builds a standalone preview paint and leaves the shared one untouched. Alpha is forced to
	 * 255, stroke width is capped at 8 (a width of 20 draws as 8) and blur radii are capped at 6.
	 */
	public static PaintTracer getDemoPaint() {
		final PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setColor(PaintManager.color);
		paint.setAlpha(255);
		paint.setStrokeWidth(PaintManager.width > 8 ? 8 : PaintManager.width);

		switch (cap) {
		case PaintManager.CAP_BUTT:
			paint.setStrokeCap(Paint.Cap.BUTT);
			break;
		case PaintManager.CAP_ROUND:
			paint.setStrokeCap(Paint.Cap.ROUND);
			break;
		case PaintManager.CAP_SQUARE:
			paint.setStrokeCap(Paint.Cap.SQUARE);
			break;
		}

		switch (join) {
		case PaintManager.JOIN_BEVEL:
			paint.setStrokeJoin(Paint.Join.BEVEL);
			break;
		case PaintManager.JOIN_MITER:
			paint.setStrokeJoin(Paint.Join.MITER);
			break;
		case PaintManager.JOIN_ROUND:
			paint.setStrokeJoin(Paint.Join.ROUND);
			break;
		}

		switch (style) {
		case PaintManager.STYLE_FILL_AND_STROKE:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
		case PaintManager.STYLE_FILL:
			paint.setStyle(Paint.Style.FILL);
			break;
		case PaintManager.STYLE_STROKE:
			paint.setStyle(Paint.Style.STROKE);
			break;
		}

		switch (special) {
		case SPECIAL_BLUR:
			// A blur radius of 10 is previewed as 6, while 4 is kept as is.
			final float blurR = blurRadius > 6 ? 6 : blurRadius;
			switch (blurType) {
			case BLUR_NORMAL:
				paint.setBlurMask(blurR, BLUR_NORMAL);
				break;
			case BLUR_INNER:
				paint.setBlurMask(blurR, BLUR_INNER);
				break;
			case BLUR_OUTER:
				paint.setBlurMask(blurR, BLUR_OUTER);
				break;
			case BLUR_SOLID:
				paint.setBlurMask(blurR, BLUR_SOLID);
				break;
			}
			break;
		case SPECIAL_EMBOSS:
			final float embossR = embossBlurRadius > 6 ? 6 : embossBlurRadius;
			paint.setEmbossMask(embossDirection, embossAmbient, embossSpecular, embossR);
			break;
		case SPECIAL_SHADOW:
			// Both shadow offsets are clamped to [-2, 2], so dx 5 becomes 2 and dy -3 becomes -2.
			float dx = shadowDX;
			float dy = shadowDY;
			if (dx > 2)
				dx = 2;
			if (dx < -2)
				dx = -2;
			if (dy > 2)
				dy = 2;
			if (dy < -2)
				dy = -2;
			final float shadowR = shadowRadius > 6 ? 6 : shadowRadius;
			paint.setupShadowLayer(shadowType, shadowR, dx, dy, shadowColor);
			// Unlike create, this applies the shadow layer right away.
			paint.applyShadowLayer();
			break;
		}
		return paint;
	}
}
