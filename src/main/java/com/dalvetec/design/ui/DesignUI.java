/*
 * Extends UI with menu, layer, load-screen, property and popup methods whose bodies are all empty,
 * so every call has no effect; getContentId returns 0 and back returns false.
 */
package com.dalvetec.design.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvetec.design.Layer;
import com.dalvetec.infinitestudio.ui.UI;

public
class DesignUI extends UI {

	@Override public
	int getContentId() {
		return 0;
	}

	@Override public
	void bind(Activity activity) {

	}

	@Override public
	void update(Activity activity) {

	}

	public
	void toggleMenuBars(Activity activity) {

	}

	public
	void showMenuBars(Activity activity, boolean remember) {

	}

	public
	void hideMenuBars(Activity activity, boolean remember) {

	}

	public
	void showLayerOptions(Activity activity, View v) {

	}

	public
	void deleteLayer(Activity activity, Layer layer) {

	}

	public
	void launchScissorsOptions(Activity activity) {

	}

	/**
	 * Returns false whatever the activity state.
	 */
	public
	boolean back(Activity activity) {
		return false;
	}

	public
	void hideLoadScreen(Activity activity) {

	}

	public
	void showLoadScreen(Activity activity) {

	}

	public
	void launchCropProperties(Activity activity) {

	}

	public
	void launchTransformProperties(Activity activity) {

	}

	/**
	 * Forwards with animate set to true to the four-argument overload, whose body is empty.
	 */
	public
	void popup(Activity activity, View view, View v) {
		popup(activity, view, v, true);
	}

	public
	void popup(Activity activity, View view, View v, boolean animate) {

	}

	/**
	 * Takes an explicit position, size and background Drawable instead of an anchor view.
	 */
	public
	void popup(Activity activity, View view, int x, int y, int viewWidth, int viewHeight, Drawable background, boolean animate) {

	}

	public
	void dismissPopup() {

	}

}
