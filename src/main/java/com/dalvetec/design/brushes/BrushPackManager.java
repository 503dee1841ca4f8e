/*
 * Static controller for a brush picker panel: show binds the favourite, add and settings buttons,
 * builds a row of five brush folders once, selects the folder that holds the renderer's current
 * brush and fills the presets area with that folder's list. All state is static and shared across
 * calls, so show must run before any other method, since they use activity, packs and the views it
 * stores. The index selected points both into packs and to the child at the same position in the
 * brushes container, which is why folder views are added in pack order. Folder clicks, favourite
 * toggles and brush card clicks all go through refreshPresets, which rebuilds the list and moves
 * the folder highlight.
 */
package com.dalvetec.design.brushes;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.design.brushes.brushfolders.ArtisticFolder;
import com.dalvetec.design.brushes.brushfolders.Brush;
import com.dalvetec.design.brushes.brushfolders.BrushFolder;
import com.dalvetec.design.brushes.brushfolders.BrushHistory;
import com.dalvetec.design.brushes.brushfolders.DashFolder;
import com.dalvetec.design.brushes.brushfolders.InkFolder;
import com.dalvetec.design.brushes.brushfolders.SketchFolder;
import com.dalvetec.design.brushes.brushfolders.TechnoFolder;
import com.dalvetec.design.ui.DesignGraphicsRenderer;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;

import org.json.JSONException;

public class BrushPackManager {

    /**
     * Kept between show calls, so folders are loaded only when the array is first built or
     * rebuilt.
     */
    private static BrushFolder[] packs;
    private static Activity activity;

    private static float offset;

    private static ImageView newBrush;

    private static ViewGroup brushes;
    private static ViewGroup brushPresets;
    private static ViewGroup brushSettings;
    /**
     * Index of the shown folder; prevSelected is the folder that currently carries the highlight,
     * so refreshPresets knows which header to restore.
     */
    private static int selected = 0;
    private static int prevSelected = 0;
    /**
     * Caller's listener, handed to each rebuilt preset list, fired by the add button and fired
     * with a null view after a brush card click.
     */
    private static View.OnClickListener listener;

    public static void show(Activity activity, View view, View.OnClickListener listener) {
        BrushPackManager.activity = activity;
        offset = activity.getResources().getDimension(R.dimen.button_size);
        BrushPackManager.listener = listener;
        final ImageView favorites = (ImageView) view.findViewById(R.id.brush_favorite);
        favorites.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(favorites);
        favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles favourite state: a brush already in history is removed by itself,
                // otherwise the value from getBrush() is added.
                Brush brush = packs[selected].getSelectedBrush();
                if(brush != null) {
                    if (BrushHistory.has(brush)) {
                        BrushHistory.remove(brush);
                    } else {
                        BrushHistory.add(brush.getBrush());
                    }
                }
                // Passing true also pushes the folder's selected brush to the renderer if its id
                // differs from the current brush type.
                refreshPresets(true);
                updateFavoritesIcon(favorites);
                try {
                    // Favourites are saved through pack 0. On a save error the user is told, and the
                    // toggle stays in memory.
                    packs[0].save();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BrushPackManager.activity, "Could not save favourites", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(BrushPackManager.activity, "Could not save favourites", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView add = (ImageView) view.findViewById(R.id.brush_add);
        add.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(BrushPackManager.activity, "Not implemented", Toast.LENGTH_LONG).show();
                listener.onClick(view);
            }
        });
        ImageView settings = (ImageView) view.findViewById(R.id.settings);
        settings.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupBrushSettings();
                brushSettings.setVisibility(View.VISIBLE);
            }
        });
        brushSettings = (ViewGroup) view.findViewById(R.id.brush_settings_container);
        brushSettings.setBackgroundColor(ThemeManager.getForegroundColor());
        brushes = (ViewGroup) view.findViewById(R.id.brushes2);
        // Folders are rebuilt on first use or when the container has no children, for example
        // after a fresh layout; otherwise the loaded packs and existing views are reused.
        if(packs == null || brushes.getChildCount() == 0) {
            packs = new BrushFolder[]{
                    new InkFolder(activity),
                    new DashFolder(activity),
                    new ArtisticFolder(activity),
                    new SketchFolder(activity),
                    new TechnoFolder(activity)};
            for (int i = 0; i < packs.length; i++) {
                final BrushFolder bf = packs[i];
                try {
                    // A load error is only logged; the folder still gets a view with whatever
                    // brushes it holds.
                    bf.load();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the first folder is empty on the first build, the panel starts on folder 1.
                // This runs before folder 0's view is made, so folder 0 is not drawn as selected:
                // selected 0 with no brushes becomes 1.
                if(i == 0 && selected == 0 && bf.brushes.isEmpty()) selected = 1;
                // Final copy of the loop index for use inside the click listener.
                final int i2 = i;
                View folder = bf.getView(activity, selected == i, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The old index is saved first so refreshPresets can fade its header back
                        // while highlighting the new one.
                        prevSelected = selected;
                        selected = i2;
                        refreshPresets(true);
                        Brush brush = packs[selected].getSelectedBrush();
                        if (brush != null) {
                            DesignGraphicsRenderer.setBrushType(brush.getId());
                            BrushTypes.brushName = brush.getName();
                        }
                        updateFavoritesIcon(favorites);
                        // Posts the same empty message to the main handler that a brush card click
                        // sends.
                        Main.handler.sendEmptyMessage(2);
                    }
                });
                // Initial colours are set at once, without animation, with the selected folder
                // drawn highlighted.
                updateBrushFolderView(folder, i == selected, false);
                brushes.addView(folder);
            }
        }
        // Syncs the highlight index so the refresh below does not animate unless the search that
        // follows moves selected to another folder.
        prevSelected = selected;
        brushPresets = (ViewGroup) view.findViewById(R.id.brush_presets);
        brushPresets.setVisibility(View.VISIBLE);
        // The renderer's current brush is looked up. If the shown folder lacks it, the first
        // folder that has it becomes selected; if none has it, selected stays as it was and set is
        // still called on that folder.
        DesignBrush designBrush = DesignGraphicsRenderer.brushTypes.getBrush(DesignGraphicsRenderer.getBrushType(), 0);
        if(designBrush != null) {
            if(!packs[selected].has(designBrush)) {
                for (int i = 0; i < packs.length; i++) {
                    if (packs[i].has(designBrush)) {
                        selected = i;
                        break;
                    }
                }
            }
            packs[selected].set(designBrush);
        }
        refreshPresets(false);
        updateFavoritesIcon(favorites);
    }

    private static void updateFavoritesIcon(ImageView favorites)
    {
        Brush brush = packs[selected].getSelectedBrush();
        boolean brushIsFavorite = brush != null && BrushHistory.has(brush);
        if (brushIsFavorite)
        {
            // A fixed colour marks a favourite; any other brush, or no selection, gets the theme
            // icon colour.
            favorites.setColorFilter(0xFFFF5177);
        }
        else
        {
            favorites.setColorFilter(ThemeManager.getIconColor());
        }
    }

    /**
     * The list rebuild is posted to the presets view, so it runs later on the UI thread. The
     * header recolouring and the renderer update below happen at once, before the new list
     * appears.
     */
    private static void refreshPresets(boolean brush) {
        brushPresets.post(new Runnable() {
            @Override
            public void run() {
                // Each refresh inflates a new list with no parent and replaces the old one, so no
                // list view is reused.
                View list = activity.getLayoutInflater().inflate(R.layout.fragment_list, null);
                BrushFolder bf = packs[selected];
                bf.refresh();
                bf.refreshView(list, listener);
                brushPresets.removeAllViews();
                brushPresets.addView(list);
            }
        });
        // Headers are animated only when the selection moved; re-selecting the same folder leaves
        // colours alone.
        if(prevSelected != selected) {
            updateBrushFolderView(brushes.getChildAt(prevSelected), false, true);
            updateBrushFolderView(brushes.getChildAt(selected), true, true);
        }
        // Reset so a later call with the same selection does not recolour again.
        prevSelected = selected;
        if(brush) {
            Brush b = packs[selected].getSelectedBrush();
            if(b != null) {
                // The brush type and name are set only when the id differs, so a repeat refresh
                // leaves the renderer unchanged.
                if (DesignGraphicsRenderer.getBrushType() != b.getId()) {
                    DesignGraphicsRenderer.setBrushType(b.getId());
                    BrushTypes.brushName = b.getName();
                }
            }
        }
    }

    /**
     * When reverse is true the header gets the selected scheme: icon-colour background with
     * foreground-colour icon and text. When false it gets the normal theme colours. With animation
     * it blends between the same pairs over 400 ms with a decelerating curve, and the fraction is
     * flipped when reverse is true so the blend runs the other way.
     */
    private static void updateBrushFolderView(View v, final boolean reverse, boolean animation) {
        final View items = v.findViewById(R.id.folder_items);
        final ImageView picon = (ImageView) v.findViewById(R.id.brush_folder_icon);
        final TextView text = (TextView) v.findViewById(R.id.brush_folder_text);
        final int fromColor1 = ThemeManager.getForegroundColor();
        final int toColor1 = ThemeManager.getIconColor();
        final int fromColor2 = ThemeManager.getIconColor();
        final int toColor2 = ThemeManager.getForegroundColor();
        if (animation) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
            colorAnimation.setDuration(400);
            colorAnimation.setInterpolator(new DecelerateInterpolator(2f));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float fraction = (Float) animator.getAnimatedValue();
                    if (reverse)
                    {
                        fraction = 1 - fraction;
                    }
                    items.setBackgroundColor(ColorUtils.interpolate(toColor1, fromColor1, fraction));
                    picon.setColorFilter(ColorUtils.interpolate(toColor2, fromColor2, fraction));
                    text.setTextColor(ColorUtils.interpolate(toColor2, fromColor2, fraction));
                }
            });
            colorAnimation.start();
        } else {
            if(reverse) {
                items.setBackgroundColor(toColor1);
                picon.setColorFilter(toColor2);
                text.setTextColor(toColor2);
            } else {
                items.setBackgroundColor(fromColor1);
                picon.setColorFilter(fromColor2);
                text.setTextColor(fromColor2);
            }
        }
    }

    /**
     * Rebinds the buttons each time the panel opens. The settings container is emptied before the
     * renderer's brush adds its controls, so opening the panel twice does not stack two sets.
     */
    private static void setupBrushSettings() {
        ImageView cancel = (ImageView) brushSettings.findViewById(R.id.scratch_cancel_button);
        cancel.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the panel without calling save.
                brushSettings.setVisibility(View.GONE);
            }
        });
        ImageView accept = (ImageView) brushSettings.findViewById(R.id.scratch_accept_button);
        accept.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If saving fails, the user is told and the panel stays open.
                    DesignGraphicsRenderer.brush.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Could not save brush settings", Toast.LENGTH_LONG).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Could not save brush settings", Toast.LENGTH_LONG).show();
                    return;
                }
                brushSettings.setVisibility(View.GONE);
            }
        });
        ViewGroup settings = (ViewGroup) brushSettings.findViewById(R.id.settings_container);
        settings.removeAllViews();
        DesignGraphicsRenderer.brush.addBrushSettings(activity, brushSettings, settings);
    }

    /**
     * Supplies the brush cards of one folder. The adapter list comes from getBrushes(), but
     * getView reads folder.brushes by position, so both must list brushes in the same order.
     */
    public static class BrushAdapter extends ArrayAdapter<Brush> {

        public BrushFolder folder;

        public BrushAdapter(Context context, BrushFolder folder) {
            super(context, R.layout.brush_card, folder.getBrushes());
            this.folder = folder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Brush brush = folder.brushes.get(position);
            // A recycled view is kept, and refreshView below runs every time, so it rebinds the
            // click action and the selected state for this position.
            if(convertView == null) {
                convertView = brush.getView(activity);
            }
            brush.refreshView(activity, convertView, null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the choice in the folder first, because the next lines read it back
                    // through getSelectedBrush().
                    folder.selected = position;
                    DesignGraphicsRenderer.addStroke = true;
                    DesignGraphicsRenderer.setBrushType(folder.getSelectedBrush().getId());
                    BrushTypes.brushName = folder.getSelectedBrush().getName();
                    Main.handler.sendEmptyMessage(2);
                    // The caller's listener gets a null view here, so it must not rely on the view
                    // argument.
                    if(BrushPackManager.listener != null) BrushPackManager.listener.onClick(null);
                }
            }, folder.selected == position);
            return convertView;
        }
    }
}
