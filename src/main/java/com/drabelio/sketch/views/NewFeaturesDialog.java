/*
 * Fills a caller-supplied LinearLayout with a changelog: one TextView per version heading or
 * feature note, newest version first. The single static method builds each view in turn, styles it
 * the same way, and appends it, so the order of the blocks is the order on screen. Two entries are
 * not fixed text: the HD Saving note shows a size derived from the static screen dimensions in
 * Camera, and the Web Search note picks its wording from the Main.amazon flag. Both are read at
 * call time, so they must be set before create runs.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.idfree.Main;
import com.drabelio.sketch.Camera;

import custom.utils.UsefulMethods;

/**
 * Declares no fields. The one method is static and keeps no state between calls, so callers use
 * NewFeaturesDialog.create(...) and never need an instance.
 */
public class NewFeaturesDialog {
    /**
     * Appends to featureList and never clears it, so calling this twice on the same layout shows
     * every entry twice. A null featureList throws NullPointerException at the first addView.
     * Every view is built from context, so each entry's default text appearance comes from that
     * context's theme. Adding views to a layout that is already on screen must happen on the
     * thread that owns that layout, as with any Android view.
     */
    public static void create(Context context, LinearLayout featureList){

        // One variable is reassigned for every entry. Each earlier view is already held by
        // featureList through addView, so pointing title at a new TextView leaves the earlier ones
        // on screen.
        TextView title = new TextView(context);

        title = new TextView(context);
        title.setText("Version 2.3: ");
        // setPadding takes raw pixels. A density factor of 2 makes these 20 pixels about 10 dp of
        // margin, so the padding looks tighter on denser screens.
        title.setPadding(20, 20, 20, 20);
        // COMPLEX_UNIT_PT is 1/72 inch computed from the display's xdpi, so 8 pt is about 0.11
        // inch on any screen. Unlike SP it ignores the user's font-scale setting. Text size and
        // padding therefore scale differently across devices.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        // LinearLayout places children in insertion order, and the blocks run from 2.3 down to
        // 1.6, so the newest version appears at the top. A new version's header and entries belong
        // just above this block.
        featureList.addView(title);

        title = new TextView(context);
        // Adjacent string literals joined with + become one compile-time constant. Each fragment
        // must carry its own boundary space: "an " + "internet" gives "an internet", while
        // dropping the space would give "aninternet".
        title.setText("PSD Export - You can now export to PSD. It will preserve all of your layers. This requires an " +
                "internet connection.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("New Color Manager - The new color manager is much more powerful, offering a color history," +
                " the ability to define RGB or HSB values, a mixer, and the ability to create, save and load" +
                " swatches.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // The free and full versions are mentioned only in the text. Nothing in this method checks
        // which edition is running, so every user sees this entry.
        title.setText("JPEG Export for Free Version - To help open up the app and to promote sharing content, free" +
                " users can now export in the JPEG format. The full version lets you save PNG or PSD images and" +
                " supports HD saving.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // Version headers use the same padding and text size as feature entries, so only their
        // "Version" wording tells them apart. A different look for headers would need its own
        // settings here, repeated at every header block.
        title.setText("Version 2.2: ");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Recover Past Sessions - I have added the ability to recover past sessions if a project gets" +
                " messed up. This will load the project from a previous save point.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Version 2.1: ");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Redesigned Pen - I have redesigned the pen to make it easier to construct a path. It offers a" +
                " relative menu system around the head of the path or when selecting a previously set point." +
                " This new pen automatically smooths the path for you. You can delete a point or toggle" +
                " between a smooth curve and sharp corner by pressing on a previously set point.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Define Image Size - You can now define the size of the image when first creating a project " +
                "or by clicking on the grid icon at the bottom of the layers bar.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Text Bar - You can now define the alignment, the text size, the font and certain styles when adding text. " +
                "Next, I will be adding support for text along a path.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Layers Tab - Added a tab on the top-right of the screen to quickly open layers.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // Under this header, the introduction, the feature notes and the closing thank-you are all
        // plain entries. Grouping exists only in the order of the views, not in any nesting.
        title.setText("Version 2.0: ");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("This is a major update. I have completely restructured the application according to user" +
                " feedback. Please read all of the changes and" +
                " let me know what you think or if you find any bugs. Hope you enjoy the new changes.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // This literal contains non-ASCII characters, an en dash and, in later entries, a curly
        // apostrophe. The source must be compiled with an encoding that matches the file, or those
        // characters come out garbled on screen.
        title.setText("Project Manager – When you open up the application, instead of automatically opening the last" +
                " project, you will now be brought to a project manager. Here you will be able to choose to continue" +
                " your last project, start a new one, or open an old one. You can also duplicate or delete projects," +
                " edit settings or open up the Help Center. This new activity is designed to help separate project" +
                " management from the painting experience in a more intuitive way and make it easier to start new projects." +
                " Projects created before this update will need to be converted to the new format. This format is" +
                " designed to be much more flexible, allowing you to have very large projects.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Redesigned Menu – The menu system has been completely overhauled to help you get what" +
                " you need faster. If you press on the menu button at the bottom of the screen, the menu will wrap" +
                " around your finger and you can sweep to the menu item you need. For example, if you want to undo an" +
                " action: simply press on the menu and swipe your finger to the left of the screen and lift your finger." +
                " This allows you to get to nearly any feature of the application in only one swipe.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Redesigned Layer Bar – The Layer Bar has also been completely redesigned for easier layer" +
                " management. You can now open up the layers with the sweep of your finger and all of the options" +
                " are available on each of the layer thumbnails. Check out the Help Center for a detailed description" +
                " of the layer thumbs and how to use them.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Grid Guide – Located at the bottom of the new Layer Bar, there is an option to set a grid. This" +
                " allows you to set a width and height for the grid’s cells. This is excellent for quick alignments.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Coming Soon List – I have added a new Coming Soon feature list in the Settings, giving users a " +
                "preview of what I am planning for future updates.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Crosshairs and Snapping – I have moved Snapping to the Brush Options menu and also added a new " +
                "crosshairs option , which displays the current Y-Axis and X-Axis relative to your cursor’s position." +
                " This can also help with aligning points when working with the pen tools.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // Folder names and steps here are display text only. No path is built or checked in this
        // method, so a change to the real folder layout elsewhere won't change this entry.
        title.setText("Image and SVG Importing – You can now start a new project from blank, an image, or an SVG document." +
                " In order to open SVG documents, place them in the SVG folder under the Infinite Design Folder in your file" +
                " system. Pressing on Import SVG will load up the SVG document and allow you to edit the path data. I am" +
                " still stabalizing this feature. SVG is a pretty robust format which offers many various features that are not" +
                " supported in this framework yet.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Lock Bottom Buttons – I have added a preference in the Settings allowing you to keep the bottom" +
                " controls from hiding whenever you are drawing.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("New Help Center – At the top right of the Project Manager, you can access the Help Center." +
                " This goes over most of the basics of the application. If you cannot find the answers you are looking for" +
                " there then please email me. You can find my email in the Settings.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Redesigned Styles – I have redesigned both styles and the Style Manager. You can now have a" +
                " fill and a stroke when drawing a path. A style is a two-layer paint applied to the path. There are" +
                " five different types of styles: stroke no fill, fill no stroke, stroke then fill, fill then stroke," +
                " or stroke then stroke. Each style can be used for different purposes. Each tool saves and loads the last" +
                " style that they used. You can feel free to create your own styles.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Added Swatches – At the bottom of the Color Wheel, I have added a new swatch bar. It displays the" +
                " current swatch being used by the project. You can add new colors to the swatch, save and load swatches, " +
                "replace full colors of the project with a new color, or create a swatch from pre-existing colors in the " +
                "project. This is a pretty robust and flexible implementation of swatches. I hope you enjoy.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Redesigned Shape Alignment – When adding shapes, I have improved the relative alignment feature," +
                " making it easier to line up rectangles or nest circles.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Major Glitches Fixed – There was a major glitch where large projects could not be re-opened and " +
                "where some parts of a design would get screwed up when zooming in and out. I have created a new file" +
                " format to handle extremely large projects, and I have fixed the other glitch as well.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Lasso Select – I have added new selection options, letting you add and remove paths as well as" +
                " lasso a group of paths to work with. The lasso will retrieve any paths that are inside or that" +
                " intersect the lassoed region.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("New Edit Options – I have added a slew of new edit options to make object editing much more" +
                " robust. You can now transform, duplicate, flip, or move an object up and down the current layer’s" +
                " object stack. By selecting one type of object, you are also given special editing capabilities." +
                " You can change the image, change the text, or edit a path.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // Very long entries are single TextViews. Their line wrapping comes from the view's width
        // inside featureList, not from any break in the text.
        title.setText("New Tools – Lastly, I have redesigned the Constructor, added a Line Pen, a Smart Pen, and three new Shape Tools." +
                " The Line Pen is similar to the regular pen except it lays out lines instead of curves. The Smart Pen lets you" +
                " draw out your shape freely, and it will walk the shape afterward and attempt to interpret and simplify the path" +
                " for you. The three Shape Tools use any shapes you have created. They are the Shape Roller, the Shape Sprayer, " +
                "and the Shape Warper. The Shape Roller stamps the shape at a defined interval along a path. The Shape Sprayer" +
                " lets you stamp shapes at varying distances and sizes along a path. The Shape Warper takes a shape and warps" +
                " it along the spine of a path.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("I want to thank you again for all your support. You guys have been great! Let me know if you have" +
                " any new problems with the new update.");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        // The size computation that follows adds no view. It can sit between this header and the
        // HD Saving entry without changing what is shown in between.
        title = new TextView(context);
        title.setText("Version 1.9.5: ");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        // Neither variable has an initial value. Each branch of the if assigns both, which
        // satisfies Java's definite-assignment rule for their use in the text below. A branch that
        // skipped one would not compile.
        int w;
        int h;
        // Only a strictly wider screen takes the first branch. Equal sides, including both being
        // zero before Camera has been given a size, take the else branch with h fixed at 10000.
        if (Camera.screen_w > Camera.screen_h){
            // The longer screen side's dimension is fixed at 10000. The helper below supplies the
            // other one from the two screen sides.
            w = 10000;
            // Arguments go in as (longer side, 10000, shorter side). A 1280x800 landscape screen
            // gives w = 10000 and h = getAdjustedValue(1280, 10000, 800).
            h = UsefulMethods.getAdjustedValue(Camera.screen_w, w, Camera.screen_h);
        } else{
            // The portrait case mirrors the branch above, with the roles of w and h swapped.
            h = 10000;
            // An 800x1280 portrait screen calls getAdjustedValue(1280, 10000, 800), the same
            // arguments as the landscape case. Rotating the device therefore swaps which of w and
            // h holds the result but never changes the number.
            w = UsefulMethods.getAdjustedValue(Camera.screen_h, h, Camera.screen_w);
        }

        // From here on, some blocks call setPadding before setText. Both only set properties
        // before the view is attached, so their order makes no difference.
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        // The ints w and h are joined into the text as plain decimal digits with no grouping
        // separator. The entry reads "10000 x " followed by the computed value, or the two swapped
        // on a portrait screen.
        title.setText("HD Saving - When saving as a PNG, you can now save upward of " + w + " x " + h + " without any pixellation! No" +
                " other program on the market lets you save images even close to this large.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Basic Text Support - You can now add text to your designs. This feature is fairly basic, but I will" +
                " be adding to it over the next few updates to make it more robust.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Redesigned Basic Edit Options - I have removed the recolor icon from the Edit Menu. After selecting" +
                " a stroke, you can now change the attributes of the stroke with the bottom controls. You can recolor the" +
                " stroke by using the Color Wheel, Shade Wheel, or the Eyedropper. You can also change the style of the stroke" +
                " by pressing on the Style Button. If the stroke is a stroked path and not a filled path, you can also" +
                " change the size of the stroke with the Size control. Using the bottom controls for post-editing will" +
                " decrease the menu options in the menu bar and should make editing more fluid.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Point Options - When editing a path or using the Pen Tool, you can now click on a point to see " +
                "a set of available options which can be done to that point. There are two possible options: Delete and " +
                "Convert. The Delete button looks like an X and it will remove the point from the path. The Convert button " +
                "looks like a curve with a handle bar on top. If you press on it and drag out, you will convert the corner to " +
                "a curve. If you tap on the Convert button, the corner or curve will turn to a sharp corner. Dragging outward" +
                " will allow you to change the control points on both sides of the point simultaneously.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Closing or Opening a Set Path - You can now close an open path or open a closed path when editing" +
                " it, simply by linking or unlinking the head and tail of the path.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setText("Version 1.9: ");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        // "Full Version" is text only. Upload access isn't tested here, so every edition shows
        // this same entry.
        title.setText("Inspire Stream - I have integrated Inspire Stream into Infinite Design. Inspire Stream " +
                "allows you to search and browse images from popular websites such as Google Images, 500px, Flickr, " +
                "Picasa, Photobucket, Instagram, and DeviantArt. You can create your own galleries of images that " +
                "inspire you to be used as reference images, upload your designs (only in the Full Version), " +
                "and view uploaded images in an animated gallery.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        // The parentheses around the conditional are required because + binds tighter than ?:.
        // Without them, the concatenated string would become the condition, which Java rejects
        // because the condition must be boolean. Main.amazon is read on each call, so the wording
        // follows the flag's value at that moment.
        title.setText("Web Search - You can now search for images all across the web through "+
                (Main.amazon ? "Google Images" : "Inspire Stream."));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Stamps - I had temporarily taken out Stamps as I was redesigning the user" +
                " interface, but they can now be found under Images. Stamps are like images but they" +
                " also save your path and paint data, allowing you to reuse complex patterns and shapes.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Connective Snapping - Added three types of Connective Snapping to Guides. " +
                "These are excellent for connecting paths together and creating clean outlines." +
                " You can now snap to pre-existing paths as if they were guides. You can snap to the" +
                " end points of paths, snap to the control points of a path, or snap to an arbitrary" +
                " point along a path. Please note that this feature only works on paths that are on" +
                " the same layer which you are currently working on. Also, since it has to consider all" +
                " paths on the layer, this operation can become heavy on complex layers so it's best to" +
                " use this feature on simple layers.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Changed setting the pen path to the canvas from longpressing to pressing the" +
                " head of the path. Just press inside the circle at the head of the path to set the" +
                " path to the canvas.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        // A single short literal needs no concatenation, but it gets the same padding and size as
        // every other entry so the list stays uniform.
        title.setText("Dot Support for the Simple brush.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Added a Two-Finger Rotation Lock and Use Current Brush setting for" +
                " the Eraser in the Settings.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        // This header begins the 1.8 entries. Its blocks set text before padding, unlike the
        // blocks just above, with the same result.
        title.setText("Version 1.8: ");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("The Path Selection feature has been simplified and now allows you to " +
                "edit path data.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("You can now view, and import SVG documents in Infinite Design. This " +
                "feature works for most documents, but I am still error-checking it. " +
                "Let me know if you have troubles with it.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("The Paint Manager has been moved to a button beside the Color Button" +
                " on the bottom left. This will display your current style settings and allow" +
                " you to access it easier.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("The Strict Poly and Strict Line brushes have been combined into a new Pen brush. " +
                "This allows you to edit a path while constructing it simultaneously. You can also undo" +
                " while constructing the path. Connect the head and tail of the path in order to close it." +
                " When you are finished, hold down on the head of the path in order to set it on the canvas" +
                " and to start a new one.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Guides have been completely overhauled and redesigned. " +
                "There is an elliptical guide and a linear guide.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Moved Shapes to the menu bar for easier access and better usability.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Added two new attributes to the Tapered brush. You can now define the" +
                " initial size and add calligraphy pinching to it.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Consolidated brushes into a visual brush picker.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        title = new TextView(context);
        // The 1.7 and 1.6 blocks are not separated by blank lines. That changes nothing on screen,
        // since each entry is still its own TextView appended in order.
        title.setText("Version 1.7:");
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);


        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("New Help System - Long press on any of the menu items to see a " +
                "description of what they do.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("New Layer Bar - A dedicated layer bar to easily navigate between layers.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("HD Image Saving - You can now save the image in an high-resolution format.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);

        // This header begins the oldest group. Because it is appended near the end, it appears at
        // the bottom of featureList.
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Version 1.6:");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Online Gallery (Full Version) - You can now look at user uploaded content" +
                " for inspiration by clicking on the View Online Gallery option in the Share menu.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Share (Full Version) - You can now share between applications such as" +
                " Facebook, Instagram and Pixlr-o-matic and share back into Infinite Design.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        featureList.addView(title);
        // Application names in this entry are text only. No intent or share action is wired up
        // here, so the entry is not clickable.
        title = new TextView(context);
        title.setPadding(20, 20, 20, 20);
        title.setText("Export your image to Infinite Painter to add natural looking strokes" +
                " and blending. Just click on Save and then Export to Painter.");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        // This is the last view appended and the method returns nothing. LinearLayout does not
        // scroll, so if the entries run past the screen, scrolling must come from whatever
        // contains featureList.
        featureList.addView(title);
    }
}
