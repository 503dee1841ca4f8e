/*
 * Connects the color picker to one of PaintManager's two shadow colors, chosen by index as in
 * ShadowDialog. colorChanged stores the color, repaints the dialog's button, and rebuilds the
 * paint, saved settings, brush and symmetry; setColor only stores it. Opacity changes are ignored,
 * and getAlpha always reports 255.
 */
package com.drabelio.sketch.views;

import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.brushes.Symmetry;

class ShadowDialogColorsListener implements ColorsDialog.OnColorsChangeListener
{
	private final int index;
	final ShadowDialogClickListener owner;

	ShadowDialogColorsListener(ShadowDialogClickListener owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void colorChanged(int color)
	{
		if(index == 0)
			PaintManager.shadowColor = color;
		else
			PaintManager.shadowColor2 = color;
		// Requires ShadowDialog.show to have set shButton.
		ShadowDialog.shButton.setBackgroundColor(color);
		PaintManager.create();
		BrushManager.saveBrushSettings(BrushManager.type);
		BrushManager.create();
		Symmetry.init();
	}

	@Override
	public void opacityChanged(int alpha)
	{
	}

	@Override
	public void onDismiss()
	{
	}

	@Override
	public void setColor(int color)
	{
		if(index == 0)
			PaintManager.shadowColor = color;
		else
			PaintManager.shadowColor2 = color;
	}

	@Override
	public void setAlpha(int alpha)
	{
    }

	@Override
	public int getColor()
	{
		return index == 0 ? PaintManager.shadowColor : PaintManager.shadowColor2;
	}

	@Override
	public int getAlpha()
	{
		return 255;
	}
}
