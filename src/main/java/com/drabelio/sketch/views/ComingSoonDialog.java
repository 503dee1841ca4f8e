/*
 * Fills a caller-supplied LinearLayout with a column of TextViews: one introductory paragraph
 * followed by one view per planned feature, each entry written as a title, a dash and a
 * description. It creates no dialog itself; the caller owns the layout and decides how it is
 * shown. Every view gets the same 20-pixel padding and 8-point text. Views are appended in code
 * order, so moving a block moves that entry on screen.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds only a static helper and keeps no state, so create can be called with any Context and
 * nothing is cached between calls.
 */
public class ComingSoonDialog {
	
	/**
	 * Appends 17 views after any children linear already has and removes none, so calling it twice
	 * on the same layout shows the whole list twice.
	 */
	public static void create(Context context,LinearLayout linear){
		
		TextView textView = new TextView(context);
		
		// Each entry needs its own new TextView because a view can have only one parent; passing
		// the same instance to addView a second time would throw IllegalStateException.
		textView = new TextView(context);
		// Padding is in raw pixels (left, top, right, bottom), so unlike the text size below it
		// does not scale with screen density.
		textView.setPadding(20, 20, 20, 20);
		textView.setText("This section is designed to inform you on where my thoughts currently are and to share some features I am planning for future updates. I appreciate your patience and your continual support. If you have any other feature requests which are not on this list, please email me them, and I will consider them.");
		// COMPLEX_UNIT_PT measures in points, 1/72 of an inch, so 8 gives text about 0.11 inch
		// tall on any screen; switching the unit to sp would also follow the user's font-scale
		// setting.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		// addView without an index appends to the end, which is what keeps the introduction first.
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		// From here on each block is one feature; the title is plain text inside the same string,
		// so it gets no separate styling from its description.
		textView.setText("Text On Path - I am planning on adding the ability to warp text along a path.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Globalization - I would like to support more languages. I will probably start off with simple translations using Google Translate and rely on user feedback to polish such translations. If you are interested in having a translation for your language, please email me.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Dropbox, Google Drive, or Box Support - I would like to add support for one or more cloud services, helping to create a smoother transition between working on your computer and your mobile device. In order to do this, I will probably use a standard SVG document to be edited between the two.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Pressure - Add pressure support for the Tapered, Shape Sprayer, Shape Warper, and Shape Roller tools. Pressure tracking becomes a little cumbersome when trying to make all strokes re-editable, but it is a feature I am planning for some brushes to have.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Value-defined Transformation Bar - While transforming a path or layer, I'd like to add a top bar that gives you the ability to put in distinct values for position, angle of rotation, and scale. This will give more control to the user over positioning objects within the document.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Alignment - This would let you choose multiple objects and align them or distribute them evenly.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);

		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Gradient Effect - Among blur, emboss, and the other style effects, I'd like to also add support for gradients. I am planning on supporting both linear and radial gradients.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Pattern Effect - Patterns are repeated textures used in filling a path. This is another style effect I am planning on supporting.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Simplify Paths - The ability to simplify a path. This will analyze a path and attempt to maintain the structure of the path while decreasing the path segments which make up the path.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Liquid Path - Possibly a set of brushes (pull, push, move, pinch, bloat, swirl, smooth, sharpen), which would take a path and be able to cut the path dynamically and treat it almost like clay.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Redesign Eraser and Knife - Have the Eraser and Knife actually cut the paths instead of using masking.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);

		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Boolean Operations - Take two paths and apply a boolean operation like intersect, union or difference.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Paint Bucket Tool - A flood fill tool, letting you fill in an enclosed area with the selected color.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Vectorize Images - This will convert bitmap images into vector paths.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		textView.setText("Export Formats - I'd like to increase the formats which you can export in (PNG Layers, PDF, PSD...etc)");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
		
		textView = new TextView(context);
		textView.setPadding(20, 20, 20, 20);
		// This is the final entry; a new feature is added by copying a five-line block with the
		// same padding and size so the list stays uniform.
		textView.setText("Sharing - Maybe have an online place for users to share Shapes, Swatches, Styles, and Stamps they have created with other users.");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		linear.addView(textView);
	}

}
