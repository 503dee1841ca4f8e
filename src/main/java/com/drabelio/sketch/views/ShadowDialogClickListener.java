/*
 * Opens the color picker in mode 3 when the shadow color button is tapped, with a listener bound
 * to the same shadow set index.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.view.View;

class ShadowDialogClickListener implements View.OnClickListener
{
	private final Activity activity;
	private final int index;

	ShadowDialogClickListener(Activity activity, int index)
	{
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void onClick(View view)
	{
		ColorsDialog.show(activity, 3, new ShadowDialogColorsListener(this, index));
	}
}
