/*
 * Shows a modal color editor for one of four targets (brush, background, stroke, shadow) and keeps
 * its controls in step with the caller's OnColorsChangeListener. show() inflates the layout and
 * wires a square picker, three channel seek bars, a mix gradient, an opacity bar, five history
 * buttons and the current swatch. Whenever any of these changes the color, the new value goes to
 * the listener and the other controls are re-synced from the picker. All state sits in static
 * fields that show() resets, so a second show() overwrites the state of a dialog still open. On
 * dismiss the choice is written to default SharedPreferences for brush and background, the
 * listener is told, and the color the dialog opened with is pushed onto the history.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.Swatch;
import com.drabelio.sketch.SwatchManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ColorsDialog {
	/**
	 * Base context of the opening activity, used for preferences and for the swatch-name EditText.
	 */
	static Context context;
	private static SharedPreferences prefs;
	static Activity activity;
	/**
	 * Key prefix for history slots; the slot index is appended, giving keys such as
	 * PREF_COLOR_HISTORY_0.
	 */
	public static final String PREF_COLOR_HISTORY = "PREF_COLOR_HISTORY_";
	/**
	 * Most recent color first; 0 marks an empty slot, which is unambiguous because stored colors
	 * are forced opaque and so are never 0.
	 */
	static List<Integer> colorHistory = new LinkedList<Integer>();
	private static final int UPDATE = 0;
	/**
	 * Edit targets: the type decides whether the opacity bar shows and which preferences dismiss
	 * writes; STROKE and SHADOW write none.
	 */
	public static final int BRUSH = 0;
	public static final int BACKGROUND = 1;
	public static final int STROKE = 2;
	public static final int SHADOW = 3;

	/**
	 * Opaque color at open time, held as the fixed far end of the mix gradient.
	 */
	private static int mixColor;
	/**
	 * Same opening color, pushed to the front of the history on dismiss.
	 */
	private static int prevColor;

	private static Handler handler;

	/**
	 * Each flag is true while the user drags the matching seek bar, so picker callbacks do not
	 * move that bar under the finger.
	 */
	private static boolean inMix = false;
	private static boolean inRed = false;
	private static boolean inGreen = false;
	private static boolean inBlue = false;

	/**
	 * Static copy of the target so the dismiss listener can read it.
	 */
	private static int type = BRUSH;

	public static void show(Activity activity, final int type, final OnColorsChangeListener listener) {
		
		ColorsDialog.type = type;
		
		inMix = false;
		inRed = false;
		inGreen = false;
		inBlue = false;
		// Alpha is edited separately on the fade bar, so mix and history work on RGB only.
		mixColor = getOpaqueColor(listener.getColor());
		prevColor = getOpaqueColor(listener.getColor());

		context = activity.getBaseContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Must run before the history buttons below read colorHistory slots 0 to 4.
		loadColorHistory();
		ColorsDialog.activity = activity;

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				activity);
		final RelativeLayout items = (RelativeLayout) ColorsDialog.activity.getLayoutInflater().inflate(
				R.layout.colors, null);
		handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
				case UPDATE:
					break;
				}
			}
		};

		final AlphaPuck sizer = (AlphaPuck) items.findViewById(R.id.fader);
		final SeekBar fadeSeek = (SeekBar) items.findViewById(R.id.fade_seek);
		fadeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// setAlpha runs on every step for live preview; opacityChanged runs once, on release,
			// with the final value.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.setAlpha(progress);
				sizer.setProgress(progress);
				sizer.invalidate();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				sizer.setVisibility(View.VISIBLE);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				sizer.setVisibility(View.INVISIBLE);
				listener.opacityChanged(listener.getAlpha());
			}
		});
		// Set after the listener is attached, so the preview puck also takes the starting alpha.
		fadeSeek.setProgress(listener.getAlpha());

		RelativeLayout fadeBar = (RelativeLayout)items.findViewById(R.id.fade_bar);
		// Opacity applies only to BRUSH and STROKE; the bar is removed for the other two targets.
		if(type == BACKGROUND || type == SHADOW)
			fadeBar.setVisibility(View.GONE);
		
		final RoundedColorButton mixButton1 = (RoundedColorButton) items.findViewById(R.id.mix_1);

		final GradientSeek mixSeek = (GradientSeek) items
				.findViewById(R.id.mix_seek);
		final SquareColorPicker picker = (SquareColorPicker) items
				.findViewById(R.id.color_picker);
		final TextView rhValue = (TextView) items.findViewById(R.id.rh_value);
		final TextView gsValue = (TextView) items.findViewById(R.id.gs_value);
		final TextView bbValue = (TextView) items.findViewById(R.id.bb_value);
		final GradientSeek RHSeek = (GradientSeek) items.findViewById(R.id.rh_seek);
		final GradientSeek GSSeek = (GradientSeek) items.findViewById(R.id.gs_seek);
		final GradientSeek BBSeek = (GradientSeek) items.findViewById(R.id.bb_seek);

		RHSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				inRed = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				inRed = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps 0..100 progress onto a 0..255 channel, truncating: progress 50 gives 127.5,
				// stored as 127.
				int val = (int) (progress / 100f * 255);
				// Programmatic setProgress calls arrive with fromUser false and must not write
				// back into the picker, or the picker and bar would feed each other.
				if (fromUser)
					picker.setRed(val);
				rhValue.setText("" + val);
			}
		});

		// Reverse mapping loses precision: red 200 gives 78.4, so 78, which the listener above
		// shows as 198.
		RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
		GSSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				inGreen = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				inGreen = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int val = (int) (progress / 100f * 255);
				if (fromUser)
					picker.setGreen(val);
				gsValue.setText("" + val);
			}
		});
		GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
		BBSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				inBlue = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				inBlue = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int val = (int) (progress / 100f * 255);
				if (fromUser)
					picker.setBlue(val);
				bbValue.setText("" + val);
			}
		});
		BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));

		final ColorPickerButton colorButton = (ColorPickerButton) items
				.findViewById(R.id.color_button);
		colorButton.setPreviousColor(listener.getColor());
		colorButton.setColor(listener.getColor());
		// colorChanged reports a committed pick to the listener; colorChanging below only previews
		// it, never calling listener.colorChanged.
		picker.setOnColorChangeListener(new SquareColorPicker.OnColorChangeListener() {
			public void colorChanged(int color) {
				listener.colorChanged(color);
				listener.setColor(color);
				colorButton.setColor(color);

				// A bar the user is dragging keeps its own position; only the bars not being
				// touched are moved and re-shaded.
				if (!inRed) {
					RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
					// Re-shades the bar's gradient to the range this channel can take with the
					// other two channels held fixed.
					RHSeek.update(new int[] { picker.getStartRed(),
							picker.getEndRed() });
				}
				if (!inGreen) {
					GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
					GSSeek.update(new int[] { picker.getStartGreen(),
							picker.getEndGreen() });
				}
				if (!inBlue) {
					BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
					BBSeek.update(new int[] { picker.getStartBlue(),
							picker.getEndBlue() });
				}
				// Unless the mix bar is being dragged, its gradient is rebuilt from the new color
				// to the opening color and its thumb returned to the start.
				if (!inMix) {
					mixSeek.setProgress(0);
					mixSeek.update(new int[] { listener.getColor(), mixColor });
					mixButton1.setBackgroundColor(listener.getColor());
				}
				
			}

			public void colorChanging(int color) {
				listener.setColor(color);
				colorButton.setColor(color);
				// Unlike colorChanged, every channel bar is moved here, without checking the drag
				// flags.
				RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
				GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
				BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
				RHSeek.update(new int[] { picker.getStartRed(),
						picker.getEndRed() });
				GSSeek.update(new int[] { picker.getStartGreen(),
						picker.getEndGreen() });
				BBSeek.update(new int[] { picker.getStartBlue(),
						picker.getEndBlue() });
				if (!inMix) {
					mixSeek.setProgress(0);
					mixSeek.update(new int[] { listener.getColor(), mixColor });
					mixButton1.setBackgroundColor(listener.getColor());
				}
			}
		});
		// Seeds the picker with the caller's current color before the bars below read channels
		// from it.
		picker.update(listener.getColor());
		colorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// swap the current and previous colors
				int color = colorButton.color;
				colorButton.setColor(colorButton.prevColor);
				colorButton.setPreviousColor(color);
				picker.update(colorButton.color);
				RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
				GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
				BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
				RHSeek.update(new int[] { picker.getStartRed(),
						picker.getEndRed() });
				GSSeek.update(new int[] { picker.getStartGreen(),
						picker.getEndGreen() });
				BBSeek.update(new int[] { picker.getStartBlue(),
						picker.getEndBlue() });
				if (!inMix) {
					mixSeek.setProgress(0);
					mixSeek.update(new int[] { listener.getColor(), mixColor });
					mixButton1.setBackgroundColor(listener.getColor());
				}
			}
		});

		// Final sync once the picker holds the starting color.
		RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
		GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
		BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
		RHSeek.update(new int[] { picker.getStartRed(), picker.getEndRed() });
		GSSeek.update(new int[] { picker.getStartGreen(), picker.getEndGreen() });
		BBSeek.update(new int[] { picker.getStartBlue(), picker.getEndBlue() });

		final RoundedColorButton mixButton2 = (RoundedColorButton) items
				.findViewById(R.id.mix_2);
		// Both mix end buttons begin at the opening color; mixButton1 is later recolored to the
		// current color by the picker callbacks.
		mixButton1.setBackgroundColor(mixColor);
		mixButton2.setBackgroundColor(mixColor);
		mixButton1.setDirection(1);
		mixButton2.setDirection(1);
		// Resets the mix bar to its start before reading its color, then pushes that color through
		// picker and channel bars.
		mixButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mixSeek.setProgress(0);
				listener.setColor(getOpaqueColor(mixSeek.getColor()));
				picker.update(listener.getColor());
				colorButton.setColor(listener.getColor());
				RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
				GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
				BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
				RHSeek.update(new int[] { picker.getStartRed(),
						picker.getEndRed() });
				GSSeek.update(new int[] { picker.getStartGreen(),
						picker.getEndGreen() });
				BBSeek.update(new int[] { picker.getStartBlue(),
						picker.getEndBlue() });
			}
		});
		// Takes the mix color at the bar's current position without moving the thumb.
		mixButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listener.setColor(getOpaqueColor(mixSeek.getColor()));
				picker.update(listener.getColor());
				colorButton.setColor(listener.getColor());
				RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
				GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
				BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
				RHSeek.update(new int[] { picker.getStartRed(),
						picker.getEndRed() });
				GSSeek.update(new int[] { picker.getStartGreen(),
						picker.getEndGreen() });
				BBSeek.update(new int[] { picker.getStartBlue(),
						picker.getEndBlue() });
			}
		});
		mixSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				inMix = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				inMix = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only a user drag blends; programmatic resets to 0 from picker callbacks are
				// ignored here.
				if (fromUser) {
					listener.setColor(getOpaqueColor(mixSeek.getColor()));
					picker.update(listener.getColor());
					colorButton.setColor(listener.getColor());
					RHSeek.setProgress((int) (picker.getRed() / 255f * 100));
					GSSeek.setProgress((int) (picker.getGreen() / 255f * 100));
					BBSeek.setProgress((int) (picker.getBlue() / 255f * 100));
					RHSeek.update(new int[] { picker.getStartRed(),
							picker.getEndRed() });
					GSSeek.update(new int[] { picker.getStartGreen(),
							picker.getEndGreen() });
					BBSeek.update(new int[] { picker.getStartBlue(),
							picker.getEndBlue() });
				}
			}
		});
		// A flat gradient until the first picker change rebases it on the current color.
		mixSeek.update(new int[] { mixColor, mixColor });

		final RoundedColorButton colorHistoryButton1 = (RoundedColorButton) items
				.findViewById(R.id.color_history_1);
		// The five buttons show history slots 0 to 4, most recent first.
		updateColorHistoryButton(colorHistoryButton1, picker,
				colorHistory.get(0));
		final RoundedColorButton colorHistoryButton2 = (RoundedColorButton) items
				.findViewById(R.id.color_history_2);
		updateColorHistoryButton(colorHistoryButton2, picker,
				colorHistory.get(1));
		final RoundedColorButton colorHistoryButton3 = (RoundedColorButton) items
				.findViewById(R.id.color_history_3);
		updateColorHistoryButton(colorHistoryButton3, picker,
				colorHistory.get(2));
		final RoundedColorButton colorHistoryButton4 = (RoundedColorButton) items
				.findViewById(R.id.color_history_4);
		updateColorHistoryButton(colorHistoryButton4, picker,
				colorHistory.get(3));
		final RoundedColorButton colorHistoryButton5 = (RoundedColorButton) items
				.findViewById(R.id.color_history_5);
		updateColorHistoryButton(colorHistoryButton5, picker,
				colorHistory.get(4));

		// Looks up the first and last history buttons again to give the ends of the row their own
		// directions.
		RoundedColorButton ch1 = (RoundedColorButton) items
				.findViewById(R.id.color_history_1);
		ch1.setDirection(2);

		RoundedColorButton ch2 = (RoundedColorButton) items
				.findViewById(R.id.color_history_5);
		ch2.setDirection(4);

		final RelativeLayout swatchContainer = (RelativeLayout)items
				.findViewById(R.id.swatch_container);
		// The swatch view is rebuilt from SwatchManager's current swatch; every swatch action
		// below repeats this clear-and-add so the view follows the change.
		swatchContainer.removeAllViews();
		Swatch swatch = SwatchManager.getCurrentSwatch();
		swatchContainer.addView(swatch.getLayout(ColorsDialog.activity, picker, swatchContainer));
		
		final Button addColor = (Button)items.findViewById(R.id.swatch_add);
		addColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swatch entries are stored opaque, matching the history.
				SwatchManager.addColor(getOpaqueColor(listener.getColor()));
				swatchContainer.removeAllViews();
				Swatch swatch = SwatchManager.getCurrentSwatch();
				swatchContainer.addView(swatch.getLayout(ColorsDialog.activity, picker, swatchContainer));
			}
		});
		Button swatchOps = (Button)items.findViewById(R.id.swatch_menu);
		swatchOps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final CharSequence[] items = { "Save Swatch", "Load Swatch", "Create Swatch From Project", "Clear Swatch"};

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ColorsDialog.activity);
				builder.setTitle("Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0: {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										ColorsDialog.activity);
								final EditText input = new EditText(context);
								alert.setView(input);
								alert.setMessage("Enter a Name:");
								alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String value = input.getText().toString().trim();

										String temp = value;
										// Appends the extension only if missing: "Sunset" becomes
										// "Sunset.swatch", "Sunset.swatch" is kept as is.
										String tempName = temp + (temp.endsWith(".swatch") ? "" : ".swatch");

										FileOutputStream fo = FileManager.getFileOutputStream("Swatches", tempName);
										try {
											// A write failure is only printed; the user gets no
											// message.
											SwatchManager.getCurrentSwatch().save(fo);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								});

								alert.setCancelable(false);
								alert.show();
								break;
							}
							case 1:
								// The swatch view is refreshed when the load dialog closes, since
								// a different swatch may now be current.
								SwatchDialog.show(ColorsDialog.activity, new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface arg0) {
										swatchContainer.removeAllViews();
										Swatch swatch = SwatchManager.getCurrentSwatch();
										swatchContainer.addView(swatch.getLayout(ColorsDialog.activity, picker, swatchContainer));
									}
								});
								break;
							case 2: {
								SwatchManager.createSwatchFromProject();
								swatchContainer.removeAllViews();
								Swatch swatch = SwatchManager.getCurrentSwatch();
								swatchContainer.addView(swatch.getLayout(ColorsDialog.activity, picker, swatchContainer));
								break;
							}
							case 3: {
								SwatchManager.clear();
								swatchContainer.removeAllViews();
								Swatch swatch2 = SwatchManager.getCurrentSwatch();
								swatchContainer.addView(swatch2.getLayout(ColorsDialog.activity, picker, swatchContainer));
								break;
							}
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		alertBuilder.setView(items);
		
		alertBuilder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alertBuilder.setCancelable(true);
		final AlertDialog alert = alertBuilder.create();
		// Runs however the dialog closes: Close button, back key or the eyedropper.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				// persist the picked color for brush and background
				if(ColorsDialog.type == BRUSH){
					SharedPreferences.Editor edit = prefs.edit();
					// Brush brightness is stored inverted while background brightness is stored as
					// is: a picker brightness of 0.25 saves 0.75 here.
					edit.putFloat("PREF_BRIGHT", 1f - picker.getBrightness());
					edit.putFloat("PREF_SATURATION", picker.getSaturation());
					edit.putFloat("PREF_HUE", picker.getHue());
					// Scales the 0..255 paint alpha to a fraction, so 204 is saved as 0.8.
					edit.putFloat("PREF_ALPHA", PaintManager.alpha / 255f);
					edit.putInt("PREF_COLOR", PaintManager.color);
					edit.commit();
					Container.handler.sendEmptyMessage(99);
				}
				else if(ColorsDialog.type == BACKGROUND){
					SharedPreferences.Editor edit = prefs.edit();
					edit.putFloat("PREF_LAYER_BRIGHT", picker.getBrightness());
					edit.putFloat("PREF_LAYER_SATURATION", picker.getSaturation());
					edit.putFloat("PREF_LAYER_HUE", picker.getHue());
					edit.putInt("PREF_LAYER_COLOR", listener.getColor());
					edit.commit();
				}
				// The listener is told before the history is saved.
				listener.onDismiss();
				saveColorHistory();
			}
		});
		
		final Button eyedropper = (Button)items.findViewById(R.id.eyedropper);
		eyedropper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismissing runs the dismiss listener above, so the current color is persisted
				// before the eyedropper message is handled.
				Container.handler.sendEmptyMessage(105);
				alert.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Hides a button for an empty (0) slot; otherwise shows the color and, on click, loads it into
	 * the picker, whose callbacks then sync everything else.
	 */
	private static void updateColorHistoryButton(RoundedColorButton button,
			final SquareColorPicker picker, final int color) {
		if (color == 0) {
			button.setVisibility(View.GONE);
		} else {
			button.setBackgroundColor(color);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					picker.update(color);
				}
			});
		}
	}

	/**
	 * Always rebuilds exactly five slots from preferences; missing keys read as 0 (empty), and
	 * stored colors are forced opaque.
	 */
	protected static void loadColorHistory() {
		colorHistory.clear();
		for (int i = 0; i < 5; i++) {
			int stored = prefs.getInt(PREF_COLOR_HISTORY + i, 0);
			colorHistory.add(stored == 0 ? 0 : getOpaqueColor(stored));
		}
	}

	/**
	 * Pushes the opening color to the front unless it already heads the list, so reopening and
	 * closing without a change adds no duplicate. After a push the list holds six entries and all
	 * six are written, while loadColorHistory reads back only the first five, so the oldest drops
	 * off on the next open.
	 */
	protected static void saveColorHistory() {
		if (!colorHistory.isEmpty()) {
			if (colorHistory.get(0) != prevColor) {
				colorHistory.add(0, prevColor);
			}
		}
		SharedPreferences.Editor edit = ColorsDialog.prefs.edit();
		for (int i = 0; i < colorHistory.size(); i++) {
			edit.putInt(PREF_COLOR_HISTORY + i, colorHistory.get(i));
		}
		edit.commit();
	}

	/**
	 * Keeps the RGB channels and sets alpha to 255: 0x80FF0000 becomes 0xFFFF0000.
	 */
	private static int getOpaqueColor(int color) {
		return Color.argb(255, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	/**
	 * Callback set the dialog uses to read and write the edited color and alpha. colorChanged
	 * fires on a committed picker change, opacityChanged when the fade bar is released, and
	 * onDismiss when the dialog closes, after preferences are written and before the history is
	 * saved.
	 */
	public static interface OnColorsChangeListener {
		public int getColor();
		public void setColor(int color);
		public int getAlpha();
		public void setAlpha(int alpha);
		
		public void colorChanged(int color);
		public void opacityChanged(int alpha);
		public void onDismiss();
	}
}
