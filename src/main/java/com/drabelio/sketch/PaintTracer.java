package com.drabelio.sketch;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A Paint plus one special effect, special being a PaintManager.SPECIAL_* value: a blur or emboss
 * mask, a shadow layer or clip (CLEAR). The effect's values are kept, so it can be copied, scaled,
 * saved and exported. The shadow is only stored; applyShadowLayer() puts it on the paint.
 */
public class PaintTracer extends Paint {

	/** PaintManager.BLUR_NORMAL, _INNER, _OUTER and _SOLID, in that order. */
	private static final BlurMaskFilter.Blur[] BLURS = { BlurMaskFilter.Blur.NORMAL, BlurMaskFilter.Blur.INNER,
			BlurMaskFilter.Blur.OUTER, BlurMaskFilter.Blur.SOLID };
	private static final int RECORD_SIZE = 21 * 4;

	public int special = PaintManager.SPECIAL_NONE;
	private float blurRadius;
	private int blurType;
	private float[] embossDirection = { 1, 1, 1 };
	private float embossAmbient, embossSpecular, embossRadius;
	private int shadowType;
	private float shadowRadius, shadowDX, shadowDY;
	private int shadowColor;

	public PaintTracer(int flags) {
		super(flags);
	}

	/** Copies the Paint and the effect values. */
	public void set(PaintTracer src) {
		super.set(src);
		special = src.special;
		blurRadius = src.blurRadius;
		blurType = src.blurType;
		embossDirection = src.embossDirection.clone();
		embossAmbient = src.embossAmbient;
		embossSpecular = src.embossSpecular;
		embossRadius = src.embossRadius;
		shadowType = src.shadowType;
		shadowRadius = src.shadowRadius;
		shadowDX = src.shadowDX;
		shadowDY = src.shadowDY;
		shadowColor = src.shadowColor;
	}

	public void setBlurMask(float radius, int blurType) {
		special = PaintManager.SPECIAL_BLUR;
		blurRadius = radius;
		this.blurType = blurType;
		setMaskFilter(radius > 0 ? new BlurMaskFilter(radius, BLURS[blurType]) : null);
	}

	public void setEmbossMask(float[] direction, float ambient, float specular, float blurRadius) {
		special = PaintManager.SPECIAL_EMBOSS;
		embossDirection = direction.clone();
		embossAmbient = ambient;
		embossSpecular = specular;
		embossRadius = blurRadius;
		setMaskFilter(new EmbossMaskFilter(embossDirection, ambient, specular, blurRadius));
	}

	/** Stores the shadow; applyShadowLayer() draws it as a shadow layer, whatever its type. */
	public void setupShadowLayer(int shadowType, float radius, float dx, float dy, int color) {
		special = PaintManager.SPECIAL_SHADOW;
		this.shadowType = shadowType;
		shadowRadius = radius;
		shadowDX = dx;
		shadowDY = dy;
		shadowColor = color;
	}

	public void applyShadowLayer() {
		if (special == PaintManager.SPECIAL_SHADOW)
			setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor);
	}

	public boolean hasSpecial() {
		return special != PaintManager.SPECIAL_NONE;
	}

	/** Removes mask filter, shadow layer and xfermode. */
	public void clearEffects() {
		setMaskFilter(null);
		clearShadowLayer();
		setXfermode(null);
		special = PaintManager.SPECIAL_NONE;
	}

	/** Caps radii at 6 and shadow offsets at plus or minus 2, as PaintManager.getDemoPaint does. */
	public void clampEffects() {
		blurRadius = Math.min(blurRadius, 6);
		embossRadius = Math.min(embossRadius, 6);
		shadowRadius = Math.min(shadowRadius, 6);
		shadowDX = Math.max(-2, Math.min(2, shadowDX));
		shadowDY = Math.max(-2, Math.min(2, shadowDY));
		restoreMask();
	}

	/** Scales the width and the effect radii and offsets. */
	public void transform(float ratio) {
		setStrokeWidth(getStrokeWidth() * ratio);
		blurRadius *= ratio;
		embossRadius *= ratio;
		shadowRadius *= ratio;
		shadowDX *= ratio;
		shadowDY *= ratio;
		restoreMask();
	}

	private void restoreMask() {
		if (special == PaintManager.SPECIAL_BLUR)
			setBlurMask(blurRadius, blurType);
		else if (special == PaintManager.SPECIAL_EMBOSS)
			setEmbossMask(embossDirection, embossAmbient, embossSpecular, embossRadius);
	}

	public void populateSwatch(Swatch swatch) {
		swatch.add(getColor());
	}

	public void replaceAllColors(int color, int replacement) {
		if (getColor() == color)
			setColor(replacement);
	}

	/** CSS declarations for the style attribute of an SVG group. */
	public String toSVG() {
		int c = getColor();
		String rgb = "rgb(" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c) + ")";
		float opacity = getAlpha() / 255f;
		StringBuilder s = new StringBuilder();
		if (getStyle() == Paint.Style.STROKE)
			s.append("fill: none;");
		else
			s.append("fill: ").append(rgb).append("; fill-opacity: ").append(opacity).append(";");
		if (getStyle() == Paint.Style.FILL)
			s.append(" stroke: none;");
		else
			s.append(" stroke: ").append(rgb).append("; stroke-opacity: ").append(opacity).append("; stroke-width: ")
					.append(getStrokeWidth()).append("; stroke-linecap: ").append(getStrokeCap().name().toLowerCase(Locale.US))
					.append("; stroke-linejoin: ").append(getStrokeJoin().name().toLowerCase(Locale.US)).append(";");
		return s.toString();
	}

	/**
	 * A fixed record of 21 big-endian values: color, style, width, cap, join, flags, CLEAR xfermode
	 * (1 or 0), special, then the blur, emboss and shadow values.
	 */
	public void save(FileOutputStream fo) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(RECORD_SIZE);
		b.putInt(getColor()).putInt(getStyle().ordinal()).putFloat(getStrokeWidth()).putInt(getStrokeCap().ordinal())
				.putInt(getStrokeJoin().ordinal()).putInt(getFlags()).putInt(getXfermode() != null ? 1 : 0);
		b.putInt(special).putFloat(blurRadius).putInt(blurType);
		b.putFloat(embossDirection[0]).putFloat(embossDirection[1]).putFloat(embossDirection[2]);
		b.putFloat(embossAmbient).putFloat(embossSpecular).putFloat(embossRadius);
		b.putInt(shadowType).putFloat(shadowRadius).putFloat(shadowDX).putFloat(shadowDY).putInt(shadowColor);
		fo.write(b.array());
	}

	/** Reads exactly the record save wrote. The only xfermode this app sets is CLEAR. */
	public void load(BufferedInputStream buf) throws IOException {
		byte[] a = new byte[RECORD_SIZE];
		new DataInputStream(buf).readFully(a);
		ByteBuffer b = ByteBuffer.wrap(a);
		setColor(b.getInt());
		setStyle(Paint.Style.values()[b.getInt()]);
		setStrokeWidth(b.getFloat());
		setStrokeCap(Cap.values()[b.getInt()]);
		setStrokeJoin(Join.values()[b.getInt()]);
		setFlags(b.getInt());
		setXfermode(b.getInt() == 1 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
		special = b.getInt();
		blurRadius = b.getFloat();
		blurType = b.getInt();
		embossDirection = new float[] { b.getFloat(), b.getFloat(), b.getFloat() };
		embossAmbient = b.getFloat();
		embossSpecular = b.getFloat();
		embossRadius = b.getFloat();
		shadowType = b.getInt();
		shadowRadius = b.getFloat();
		shadowDX = b.getFloat();
		shadowDY = b.getFloat();
		shadowColor = b.getInt();
		setMaskFilter(null);
		restoreMask();
	}

	/** Paint.getTextPath into a PathTracer, whose trace follows the outline. */
	public void getTextPath(String text, int start, int end, float x, float y, PathTracer path) {
		Path outline = new Path();
		super.getTextPath(text, start, end, x, y, outline);
		path.set(outline);
	}

	/** An effect StyleManager puts back on a stroke paint after clearEffects(). */
	public static abstract class Effect {
		public abstract void apply(PaintTracer paint);
	}

	public static class BlurEffect extends Effect {
		private final float radius;
		private final int type;

		public BlurEffect(float radius, int type) {
			this.radius = radius;
			this.type = type;
		}

		@Override
		public void apply(PaintTracer paint) {
			paint.setBlurMask(radius, type);
		}
	}

	public static class EmbossEffect extends Effect {
		private final float[] direction;
		private final float ambient, specular, blurRadius;

		public EmbossEffect(float[] direction, float ambient, float specular, float blurRadius) {
			this.direction = direction.clone();
			this.ambient = ambient;
			this.specular = specular;
			this.blurRadius = blurRadius;
		}

		@Override
		public void apply(PaintTracer paint) {
			paint.setEmbossMask(direction, ambient, specular, blurRadius);
		}
	}

	public static class ShadowEffect extends Effect {
		private final int type, color;
		private final float radius, dx, dy;

		public ShadowEffect(int type, float radius, float dx, float dy, int color) {
			this.type = type;
			this.radius = radius;
			this.dx = dx;
			this.dy = dy;
			this.color = color;
		}

		@Override
		public void apply(PaintTracer paint) {
			paint.setupShadowLayer(type, radius, dx, dy, color);
		}
	}

	/** CLEAR erases the pixels under the stroke. */
	public static class ClipEffect extends Effect {
		@Override
		public void apply(PaintTracer paint) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.special = PaintManager.SPECIAL_CLIP;
		}
	}
}
