/*
 * Builds the settings screen from shared preferences and static state held in ThemeManager,
 * Strings and BetaTesting, and writes each change straight back. refresh() does all lookups and
 * listener wiring. It runs from onCreate, from onResume and after the account button, so views are
 * re-bound on every pass. Each toggle and spinner gets its listener before its stored value is
 * applied, so applying that value may write the same value back. Changes that alter the whole
 * layout, namely language, theme and UI scale, call recreate() and raise ThemeManager.refresh.
 * getMainContent and getTitleText are ActivityMaster hooks that return the layout and the title
 * text.
 */
package com.dalvetec.idfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dalvetec.design.ShareManager;
import com.dalvetec.design.tools.FillBooleanTool;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.account.LoginActivity;
import com.dalvetec.infinitestudio.account.UserFunctions;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.activities.ActivityWeb;
import com.dalvetec.infinitestudio.settings.ColorPickerSetup;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.ui.ThemeButton;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

public class ActivitySettings extends ActivityMaster{

	/**
	 * Default shared preferences, assigned in onCreate before the first refresh. Every listener
	 * below writes through it with commit().
	 */
	private SharedPreferences prefs;
	/**
	 * Null until refresh runs; refreshColorWheel returns early while it is unset.
	 */
	private ImageView colorWheel;

	/**
	 * Preference key used both to read and to write the back-disable toggle's state.
	 */
	public static final String PREF_DISABLE_BACK = "PREF_DISABLE_BACK";

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.settings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(ActivitySettings.this);

		refresh();
	}
	
	private void refresh(){
		
		// The stylus card is only ever made visible here, never hidden, so once PREF_USED_STYLUS
		// is set it stays shown.
		if (prefs.getBoolean("PREF_USED_STYLUS", false)) {
			CardView stylus = (CardView) findViewById(R.id.settings_stylus_card);
			stylus.setCardBackgroundColor(ThemeManager.getForegroundColor());
			stylus.setVisibility(View.VISIBLE);
		}
		// The force-English option appears only when the current language is not English.
		if (!Strings.isEnglish) {
			CardView translation = (CardView) findViewById(R.id.settings_translation_card);
			translation.setCardBackgroundColor(ThemeManager.getForegroundColor());
			translation.setVisibility(View.VISIBLE);
			RoundToggleButton forceEnglishToggle = (RoundToggleButton) findViewById(R.id.force_english_toggle);
			forceEnglishToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a real change is stored and triggers recreate, so syncing the toggle
					// from Strings.forceEnglish below never restarts the activity.
					if (isChecked != Strings.forceEnglish) {
						Strings.forceEnglish = isChecked;
						prefs.edit().putBoolean("PREF_FORCE_ENGLISH_2", isChecked).commit();
						recreate();
						ThemeManager.refresh = true;
					}
				}
			});
			forceEnglishToggle.setChecked(Strings.forceEnglish);
		}

		// The version label is rebuilt on every refresh. The title bar is cleared before it is
		// added so repeated refreshes don't stack labels.
		TypefaceTextView versionText = new TypefaceTextView(this);
		versionText.setTextColor(ThemeManager.getTopBarIconColor());
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Concatenating with "" gives the text "null" when versionName is null instead of
			// throwing.
			String versionStr = pInfo.versionName+"";
			if(BetaTesting.isTestVersion){
				versionStr += " Beta";
			}
			versionText.setText(versionStr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setTypeface(TypefaceManager.getTypeface(this, "roboto.ttf"));
		// getDimension returns pixels, while setTextSize(float) takes sp, so dividing by
		// scaledDensity converts back; for example, 28 px at scaledDensity 2 gives 14 sp.
		versionText.setTextSize(getResources().getDimension(R.dimen.text_size_small) / getResources().getDisplayMetrics().scaledDensity);
		// -2 is WRAP_CONTENT for both width and height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params.setMargins(0, 0, (int)getResources().getDimension(R.dimen.margin_large), 0);
		ViewGroup titleBar = (ViewGroup)findViewById(R.id.title_bar_content);
		titleBar.removeAllViews();
		titleBar.addView(versionText, params);

		((TextView)findViewById(R.id.copyright_text)).setTextColor(ThemeManager.getTopBarIconColor());

		((CardView)findViewById(R.id.settings_account_card)).setCardBackgroundColor(ThemeManager.getForegroundColor());
		((CardView)findViewById(R.id.settings_interface_card)).setCardBackgroundColor(ThemeManager.getForegroundColor());
		((CardView)findViewById(R.id.settings_workflow_card)).setCardBackgroundColor(ThemeManager.getForegroundColor());
		((CardView)findViewById(R.id.settings_hardware_card)).setCardBackgroundColor(ThemeManager.getForegroundColor());
		((CardView)findViewById(R.id.settings_about_card)).setCardBackgroundColor(ThemeManager.getForegroundColor());

		// Account details are read fresh on each refresh, so coming back from LoginActivity shows
		// the new name through onResume.
		final AccountInfo accountInfo = new AccountInfo(this);
		final UserFunctions userFunctions = new UserFunctions();
		TextView userNameText = (TextView) findViewById(R.id.user_name_text);
		userNameText.setText(accountInfo.getName());
		TextView userEmailText = (TextView) findViewById(R.id.user_email_text);
		userEmailText.setText(accountInfo.getEmail());

		final Button accountMoreButton = (Button) findViewById(R.id.account_more_button);
		accountMoreButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(userFunctions.isUserLoggedIn(ActivitySettings.this)) {
					userFunctions.logoutUser(ActivitySettings.this);
				} else {
					Intent intent = new Intent(ActivitySettings.this, LoginActivity.class);
					startActivity(intent);
				}
				// Refreshing right away updates the button after a logout. After starting
				// LoginActivity, onResume refreshes again on return.
				refresh();
			}
		});
		// Logged out, the name is replaced with the not-signed-in text and the button is tinted
		// blue. Logged in, it is tinted red; both tints use a MULTIPLY filter on the button
		// background.
		if(!userFunctions.isUserLoggedIn(this)) {
			userNameText.setText(Strings.get(R.string.not_signed_in));
			accountMoreButton.setText(Strings.get(R.string.log_in));
			accountMoreButton.getBackground().setColorFilter(getResources().getColor(R.color.holo_blue), PorterDuff.Mode.MULTIPLY);
		}else{
			accountMoreButton.setText(Strings.get(R.string.log_out));
			accountMoreButton.getBackground().setColorFilter(getResources().getColor(R.color.holo_red), PorterDuff.Mode.MULTIPLY);
		}

		colorWheel = (ImageView)findViewById(R.id.color_wheel);
		colorWheel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(ActivitySettings.this, ColorPickerSetup.class);
				startActivity(intent);
			}
		});
		UIManager.setPressAction(colorWheel);

		// The preview is tinted with the theme's icon color; refreshColorWheel then picks its
		// image from the stored picker type.
		colorWheel.setColorFilter(ThemeManager.getIconColor());
		
		refreshColorWheel();

		setupThemes();

		//Setup toggles
		RoundToggleButton rotateToggle = (RoundToggleButton)findViewById(R.id.rotate_toggle);
		rotateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("PREF_ROTATE_CANVAS", isChecked).commit();
			}

		});
		// Canvas rotation defaults to on when never set, while back-disable below defaults to off.
		rotateToggle.setChecked(prefs.getBoolean("PREF_ROTATE_CANVAS", true));
		
		//Setup toggles
		RoundToggleButton disableBackToggle = (RoundToggleButton)findViewById(R.id.disable_back_toggle);
		disableBackToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(PREF_DISABLE_BACK, isChecked).commit();
			}

		});
		disableBackToggle.setChecked(prefs.getBoolean(PREF_DISABLE_BACK, false));
		
		//Setup double tap spinner
		final Spinner doubleTapSpinner = (Spinner)findViewById(R.id.double_tap_spinner);
		SpinnerIconAdapter doubleTapAdapter = new SpinnerIconAdapter(this, getResources().getStringArray(R.array.doubleTapArray));
		doubleTapSpinner.setAdapter(doubleTapAdapter);
		// Each spinner stores the selected position, an index into its string array, as an int.
		// Reordering an array therefore changes the meaning of values already saved.
		doubleTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putInt("PREF_DOUBLE_TAP_MODE", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		// The stored index restores the selection; an unset key selects the first entry.
		doubleTapSpinner.setSelection(prefs.getInt("PREF_DOUBLE_TAP_MODE", 0));
		
		//Setup long press spinner
		final Spinner longPressSpinner = (Spinner)findViewById(R.id.long_press_spinner);
		SpinnerIconAdapter longPressAdapter = new SpinnerIconAdapter(this, getResources().getStringArray(R.array.longpressArray));
		longPressSpinner.setAdapter(longPressAdapter);
		// Same index scheme as the double tap spinner, stored under its own key; the volume,
		// finger and stylus button spinners below follow it too.
		longPressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putInt("PREF_LONGPRESS_MODE", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		longPressSpinner.setSelection(prefs.getInt("PREF_LONGPRESS_MODE", 0));
		
		//Setup volume spinner
		final Spinner volumeSpinner = (Spinner)findViewById(R.id.volume_spinner);
		SpinnerIconAdapter volumeAdapter = new SpinnerIconAdapter(this, getResources().getStringArray(R.array.volumeArray));
		volumeSpinner.setAdapter(volumeAdapter);
		volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putInt("PREF_VOLUME_MODE", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		volumeSpinner.setSelection(prefs.getInt("PREF_VOLUME_MODE", 0));
		
		//Setup finger spinner
		final Spinner fingerSpinner = (Spinner)findViewById(R.id.finger_spinner);
		SpinnerIconAdapter fingerAdapter = new SpinnerIconAdapter(this, getResources().getStringArray(R.array.fingerArray));
		fingerSpinner.setAdapter(fingerAdapter);
		fingerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putInt("PREF_FINGER_MODE", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		fingerSpinner.setSelection(prefs.getInt("PREF_FINGER_MODE", 0));
		
		//Setup btn1 spinner
		final Spinner stylusBtn1Spinner = (Spinner)findViewById(R.id.stylus_button_1_spinner);
		SpinnerIconAdapter stylusBtn1Adapter = new SpinnerIconAdapter(this, getResources().getStringArray(R.array.stylusButton1Array));
		stylusBtn1Spinner.setAdapter(stylusBtn1Adapter);
		stylusBtn1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putInt("PREF_STYLUS_BUTTON_1_MODE", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		stylusBtn1Spinner.setSelection(prefs.getInt("PREF_STYLUS_BUTTON_1_MODE", 0));
		
		//Setup btn2 spinner
		final Spinner stylusBtn2Spinner = (Spinner)findViewById(R.id.stylus_button_2_spinner);
		SpinnerIconAdapter stylusBtn2Adapter = new SpinnerIconAdapter(this, getResources().getStringArray(R.array.stylusButton2Array));
		stylusBtn2Spinner.setAdapter(stylusBtn2Adapter);
		stylusBtn2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				prefs.edit().putInt("PREF_STYLUS_BUTTON_2_MODE", position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		stylusBtn2Spinner.setSelection(prefs.getInt("PREF_STYLUS_BUTTON_2_MODE", 0));

		final View uploadPolicyButton = findViewById(R.id.about_upload_policy_button);
		UIManager.setPressAction(uploadPolicyButton);
		uploadPolicyButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ShareManager.showUploadPolicy(ActivitySettings.this, null);
			}
		});
		final View aboutLicenses = findViewById(R.id.about_licenses_button);
		UIManager.setPressAction(aboutLicenses);
		aboutLicenses.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(ActivitySettings.this, ActivityWeb.class);
				// Opens the third-party licenses page in ActivityWeb, passing the address in the
				// WEBSITE_KEY extra.
				intent.putExtra("WEBSITE_KEY", "https://www.brushworks.example/painter/PainterThirdPartyLicenses.html");
				startActivity(intent);
			}

		});
		
		final TextView uiScaleText = (TextView)findViewById(R.id.ui_scale_seek_value);
		final CustomSeekBar uiScaleSlider = (CustomSeekBar)findViewById(R.id.ui_scale_seek);
		// Twenty steps. With the middle pivot, the center step 10 maps to a scale of 0.975.
		uiScaleSlider.setMax(20);
		uiScaleSlider.setMiddlePivot(true);
		UIManager.setSliderControl(this, uiScaleSlider, new UI.OnDisplayProgressValue() {
			@Override
			public String getDisplayValue(float value) {
				// Maps slider steps to 0.85 + 0.25 * step / 20, a range of 0.85 to 1.10; for
				// example, step 4 shows 0.90.
				float spacingScale = .85f + (.25f * ((value/uiScaleSlider.getMax())));
				return "" + String.format("%.2f", spacingScale);
			}
		}, new SeekBar.OnSeekBarChangeListener() {
			// Holds the progress at the start of a drag, so releasing without a net change does
			// not recreate the activity.
			int start;
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (start != seekBar.getProgress()) {
					recreate();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				start = seekBar.getProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The float cast matters, because integer division would turn every step below 20
				// into 0 and pin the scale at 0.85.
				final float spacingScale = .85f + (.25f * ((progress/(float)uiScaleSlider.getMax())));
				// Only user drags rescale the UI; the programmatic setProgress below just updates
				// the label.
				if(fromUser) {
					ThemeManager.rescaleUI(ActivitySettings.this, spacingScale);
					ThemeManager.refresh = true;
				}
				uiScaleText.setText("" + String.format("%.2f", spacingScale));
			}

		});
		// Inverts the slider mapping. For example, uiScale 0.90 gives 0.05 / 0.25 = 0.2, and
		// round(0.2 * 20) = 4; rounding absorbs float error such as 3.9999.
		final double scale = (ThemeManager.uiScale - .85) / .25;
		uiScaleSlider.setProgress((int)Math.round(scale * (double)uiScaleSlider.getMax()));

		final Switch hideNavigationBarToggle = (Switch) findViewById(R.id.hide_navigation_bar_toggle);
		// The switch drives ThemeManager's fullscreen mode directly; no preference is written
		// here.
		hideNavigationBarToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeManager.setFullscreenMode(ActivitySettings.this, isChecked);
			}
		});
		hideNavigationBarToggle.setChecked(ThemeManager.fullscreenMode);

		setupTestingOptions();
	}

	private void setupTestingOptions(){
		CardView testingCard = (CardView) findViewById(R.id.settings_testing_card);
		testingCard.setCardBackgroundColor(ThemeManager.getForegroundColor());
		// The testing card shows only in test builds. The testing table's visibility is changed
		// only inside the toggle's listener.
		testingCard.setVisibility(BetaTesting.isTestVersion ? View.VISIBLE : View.GONE);
		final View testingTable = findViewById(R.id.testing_table);

		RoundToggleButton betaTesting = (RoundToggleButton)findViewById(R.id.beta_testing_toggle);
		betaTesting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new flag is set and persisted before the table is shown or hidden.
				// BetaTesting.init then runs again with the updated state.
				BetaTesting.setBetaTesting(isChecked);
				prefs.edit().putBoolean("PREF_BETA_TESTING", isChecked).commit();
				if (isChecked) {
					testingTable.setVisibility(View.VISIBLE);
				} else {
					testingTable.setVisibility(View.GONE);
				}
				BetaTesting.init(ActivitySettings.this);
			}
		});
		betaTesting.setChecked(BetaTesting.isBetaTesting());

		RoundToggleButton betaShapeDetection = (RoundToggleButton)findViewById(R.id.beta_shape_detection_toggle);
		betaShapeDetection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The shape detection and debug fill flags live only in static fields and are not
				// written to preferences here.
				BetaTesting.shapeDetection = isChecked;
			}
		});
		betaShapeDetection.setChecked(BetaTesting.shapeDetection);

		RoundToggleButton betaDebugFill = (RoundToggleButton)findViewById(R.id.beta_debug_fill_toggle);
		betaDebugFill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FillBooleanTool.debug = isChecked;
			}
		});
		betaDebugFill.setChecked(FillBooleanTool.debug);
	}

	/**
	 * Binds three fixed themes to their buttons. A click applies the button's theme, recreates the
	 * screen so it redraws in that theme and raises ThemeManager.refresh.
	 */
	protected void setupThemes(){
		final ThemeButton theme1 = (ThemeButton) findViewById(R.id.theme_1);
		theme1.setTheme(ThemeManager.getLightNeutralTheme());
		theme1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ThemeManager.setTheme(ActivitySettings.this, theme1.getTheme());
				recreate();
				ThemeManager.refresh = true;
			}
		});

		final ThemeButton theme2 = (ThemeButton) findViewById(R.id.theme_2);
		theme2.setTheme(ThemeManager.getDarkNeutralTheme());
		theme2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ThemeManager.setTheme(ActivitySettings.this, theme2.getTheme());
				recreate();
				ThemeManager.refresh = true;
			}
		});

		final ThemeButton theme3 = (ThemeButton) findViewById(R.id.theme_3);
		theme3.setTheme(ThemeManager.getAccentTheme());
		theme3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ThemeManager.setTheme(ActivitySettings.this, theme3.getTheme());
				recreate();
				ThemeManager.refresh = true;
			}
		});
	}

	protected void refreshColorWheel(){
		if(colorWheel==null)
			return;

		// An unset key defaults to type 2, the circle-square picker. A value outside 0 to 5
		// matches no case and leaves the previous image in place.
		int type = prefs.getInt("PREF_COLOR_PICKER_TYPE", 2);
		switch(type){
		case 0:
			colorWheel.setImageResource(R.drawable.color_picker_square_bottom);
			break;
		case 1:
			colorWheel.setImageResource(R.drawable.color_picker_square_left);
			break;
		case 2:
			colorWheel.setImageResource(R.drawable.color_picker_circle_square);
			break;
		case 3:
			colorWheel.setImageResource(R.drawable.color_picker_circle_diamond);
			break;
		case 4:
			colorWheel.setImageResource(R.drawable.color_picker_circle_triangle);
			break;
		case 5:
			colorWheel.setImageResource(R.drawable.color_picker_arcs);
			break;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// refresh also runs here, so on first launch it runs twice. On later resumes it picks up
		// changes made in ColorPickerSetup or LoginActivity.
		refresh();
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_settings;
	}
}
