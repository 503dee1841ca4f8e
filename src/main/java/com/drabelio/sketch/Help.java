/*
 * Shows a help dialog built from the help_dialog layout. For WELCOME it appends a fixed sequence
 * of pictures and paragraphs into the layout's help_linear container. For TEXT, or any other id,
 * nothing is added, and the dialog shows only the inflated layout. The dialog can be cancelled and
 * has a Close button.
 */
package com.drabelio.sketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetec.idfree.R;

public class Help {
	
	/**
	 * Ids understood by show; TEXT is -1 and its case adds no views.
	 */
	public static final int WELCOME=0;
	public static final int TEXT=-1;

	/**
	 * The activity supplies the dialog builder, the inflater and the context for every created
	 * view; an id other than the two constants passes through the switch untouched.
	 */
	public static void show( Activity activity , int id ){
		AlertDialog.Builder alert = new AlertDialog.Builder( activity);
		
		// Inflated with no parent, so the root's layout attributes from XML are not applied; the
		// view becomes the whole dialog body through setView below.
		RelativeLayout items = ((RelativeLayout) activity.getLayoutInflater().inflate(R.layout.help_dialog, null));
		
		Context context = activity.getBaseContext();
		
		// Every WELCOME view is appended here, and the order of the addView calls is the order on
		// screen from top to bottom.
		LinearLayout linear = (LinearLayout) items.findViewById(R.id.help_linear);
		// Full width with wrapped height; only the heading uses it, so that its centered gravity
		// centers the text across the whole row instead of inside a text-wide box.
		LinearLayout.LayoutParams center = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		switch( id ){
			case WELCOME:{
				
				ImageView iv0 = new ImageView(context);
				// setPadding takes raw pixels, so the 20 on each side is not scaled for screen
				// density.
				iv0.setPadding(20, 20, 20, 20);
				iv0.setImageResource(R.drawable.icon);
				// FIT_CENTER scales the picture to fit the view while keeping its aspect ratio and
				// centers it.
				iv0.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv0);
				
				TextView tv00 = new TextView(context);
				tv00.setPadding(20, 20, 20, 20);
				tv00.setText("Welcome to Infinite Design. " +
						"Before you get started, let's go over some of the basics. " +
						"First off, you can access this tutorial and other help by pressing the Help button in the top right corner of the start screen. " +
						"This screen displays a list of your projects.");
				// Body paragraphs use medium grey (100,100,100) at 8 points; the heading below
				// uses a darker grey and 10 points.
				tv00.setTextColor(Color.rgb(100, 100, 100));
				// COMPLEX_UNIT_PT sizes text in points (1/72 inch), so its physical size stays the
				// same across screen densities.
				tv00.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv00);
				
				TextView tv0 = new TextView(context);
				tv0.setPadding(20, 20, 20, 20);
				tv0.setText("-THE BASICS-");
				tv0.setTextColor(Color.rgb(60, 60, 60));
				tv0.setTextSize( TypedValue.COMPLEX_UNIT_PT, 10 );
				tv0.setGravity(Gravity.CENTER);
				// A null typeface with BOLD selects the bold style of the default font family.
				tv0.setTypeface(null, Typeface.BOLD);
				// Only the heading is added with explicit layout params; the other views get the
				// container's default params.
				linear.addView(tv0,center);
				
				ImageView iv01 = new ImageView(context);
				iv01.setPadding(20, 20, 20, 20);
				iv01.setImageResource(R.drawable.paint);
				iv01.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv01);
				
				TextView tv01 = new TextView(context);
				tv01.setPadding(20, 20, 20, 20);
				tv01.setText("Painting is pretty intuitive. Just place your finger on the screen and move it around.");
				tv01.setTextColor(Color.rgb(100, 100, 100));
				tv01.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv01);
				
				ImageView iv1 = new ImageView(context);
				iv1.setPadding(20, 20, 20, 20);
				iv1.setImageResource(R.drawable.arc_menu);
				iv1.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv1);
				
				TextView tv1 = new TextView(context);
				tv1.setPadding(20, 20, 20, 20);
				tv1.setText("You can access the menu options either by pressing on the Menu key on your device or by pressing the menu button located at the bottom-center of the screen. " +
						"When you place your finger on the menu button, the menu will then fan out around your finger. " +
						"The menu is intuitively designed to let you get to what you need with a swipe of your finger." +
						" For example, if you want to undo a previous stroke, " +
						"you can place your finger on the menu key and swipe to the left. This action-oriented design is one of the " +
						"main features which separate Infinite Design from other design apps.");
				tv1.setTextColor(Color.rgb(100, 100, 100));
				tv1.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv1);

				ImageView iv2 = new ImageView(context);
				iv2.setPadding(20, 20, 20, 20);
				iv2.setImageResource(R.drawable.bottom_buttons);
				iv2.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv2);

				TextView tv2 = new TextView(context);
				tv2.setPadding(20, 20, 20, 20);
				tv2.setText("One of the first things you will notice is the two dedicated controls located at the bottom of the screen. "+
						"These two controls are designed to make painting on the go much easier. "+
						"You will become very familiar with these controls since they provide some of the vital functionality of this application. "+
						"We will start with the left one. The left control contains two buttons. If you press the button to the far left, " +
						"it will open the Color Wheel.");
				tv2.setTextColor(Color.rgb(100, 100, 100));
				tv2.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv2);
				
				ImageView iv3 = new ImageView(context);
				iv3.setPadding(20, 20, 20, 20);
				iv3.setImageResource(R.drawable.colorwheel);
				iv3.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv3);
				
				// Two pictures in a row are shown before the paragraph that explains both of them.
				ImageView iv4 = new ImageView(context);
				iv4.setPadding(20, 20, 20, 20);
				iv4.setImageResource(R.drawable.shade);
				iv4.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv4);
				
				TextView tv4 = new TextView(context);
				tv4.setPadding(20, 20, 20, 20);
				tv4.setText("Besides launching the Color Wheel, " +
						"you can also sweep out of the color button to open a Shade Wheel."+
						" By doing so, you can quickly change the shade of the color and add highlighting and shadowing.");
				tv4.setTextColor(Color.rgb(100, 100, 100));
				tv4.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv4);
				
				ImageView iv5 = new ImageView(context);
				iv5.setPadding(20, 20, 20, 20);
				iv5.setImageResource(R.drawable.eyedropper2);
				iv5.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv5);
				
				TextView tv5 = new TextView(context);
				tv5.setPadding(20, 20, 20, 20);
				tv5.setText("Sweep out even further and your finger will turn into a Color Picker. The Color Picker wraps a circle around "+
						"your finger, allowing you to see which color you are hovering over. "+
						"Find a desired color and lift your finger to select it.");
				tv5.setTextColor(Color.rgb(100, 100, 100));
				tv5.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv5);

				// This paragraph has no picture before it; the brushes picture that follows
				// belongs to the next paragraph.
				TextView tv6 = new TextView(context);
				tv6.setPadding(20, 20, 20, 20);
				tv6.setText("Beside the large button, there is a smaller button. This button displays the current paint style you are using. "+
						"By pressing this button, you will open up the Style Dialog. There you can add special effects and other attributes such as "+
						"cap-style or whether a stroke is filled in or not.");
				tv6.setTextColor(Color.rgb(100, 100, 100));
				tv6.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv6);

				ImageView iv6 = new ImageView(context);
				iv6.setPadding(20, 20, 20, 20);
				iv6.setImageResource(R.drawable.brushes);
				iv6.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv6);
				
				TextView tv7 = new TextView(context);
				tv7.setPadding(20, 20, 20, 20);
				tv7.setText("Similar to the color button, there is a button on the right side of the screen. " +
						"This is the brush button. By pressing on it, you will open up the Brush Manager. " +
						"Here you can pick the brush you want to use and adjust its settings.");
				tv7.setTextColor(Color.rgb(100, 100, 100));
				tv7.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv7);

				ImageView iv7 = new ImageView(context);
				iv7.setPadding(20, 20, 20, 20);
				iv7.setImageResource(R.drawable.size_sweep);
				iv7.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv7);
				
				TextView tv8 = new TextView(context);
				tv8.setPadding(20, 20, 20, 20);
				tv8.setText("You can change the size of the brush by sweeping out of the brush button.");
				tv8.setTextColor(Color.rgb(100, 100, 100));
				tv8.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv8);

				ImageView iv8 = new ImageView(context);
				iv8.setPadding(20, 20, 20, 20);
				iv8.setImageResource(R.drawable.navigation);
				iv8.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv8);

				TextView tv9 = new TextView(context);
				tv9.setPadding(20, 20, 20, 20);
				tv9.setText("Navigation is also pretty intuitive. You can pinch your fingers to zoom in or out or move both fingers simultaneously to pan.");
				tv9.setTextColor(Color.rgb(100, 100, 100));
				tv9.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv9);
				
				// The closing paragraph is followed by one final picture, which ends the WELCOME
				// sequence.
				TextView tv10 = new TextView(context);
				tv10.setPadding(20, 20, 20, 20);
				tv10.setText("That covers all the basics. " +
						"There are a lot of other features available in this application. " +
						"Please take a look at the Help Center to help you get started. " +
						"If you have any questions, comments, or suggestions, my email and website can be found in the Settings. " +
						"Thank you for your time, and I hope you enjoy!");
				tv10.setTextColor(Color.rgb(100, 100, 100));
				tv10.setTextSize( TypedValue.COMPLEX_UNIT_PT, 8 );
				linear.addView(tv10);

				ImageView iv9 = new ImageView(context);
				iv9.setPadding(20, 20, 20, 20);
				iv9.setImageResource(R.drawable.sig);
				iv9.setScaleType(ScaleType.FIT_CENTER);
				linear.addView(iv9);

				break;				
			}
			// No views are added, so the dialog shows whatever the layout file itself contains.
			case TEXT:{

				break;
			}
		}
		
		// The view must be attached to the builder before show() creates the dialog.
		alert.setView( items );

        // Lets the back key dismiss the dialog in addition to the Close button.
        alert.setCancelable(true);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// Closes the dialog; the listener needs no other work.
        			dialog.dismiss();         
        		}
        });

        // Builds the dialog from the builder's settings and shows it at once.
        alert.show();
	}

}
