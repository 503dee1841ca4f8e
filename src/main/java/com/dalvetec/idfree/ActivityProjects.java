/*
 * Lists the user's saved drawing projects as a grid of preview tiles, lets the user group them
 * into folders, and opens a chosen project in the main editing activity. The on-disk project
 * directories and a projects.json order file are merged by loadOrder into galleryObjects. refresh
 * copies the level being viewed, either the top level or the open folder, into list, which the
 * grid adapter shares. Every change to grouping or order goes back to disk through saveOrder. The
 * fields inFolder and selectedFolder pick the visible level, edit and selectedProjects drive tile
 * dimming, and preview, previewProject and oldPreviewThumb track the enlarged card that show
 * builds and hide collapses. A slideshow panel above the grid drives the top bar, bottom bar and
 * floating button as it is pulled.
 */
package com.dalvetec.idfree;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.design.CanvasView;
import com.dalvetec.design.ImageRetriever;
import com.dalvetec.design.NewProjectManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SaveManager;
import com.dalvetec.design.ShareManager;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.design.ui.SlideshowView;
import com.dalvetec.infinitestudio.AppRater;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.image.ImageCache;
import com.dalvetec.infinitestudio.image.ImageFetcher;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.BoomerangInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.Sketchbook;
import com.dalvetec.infinitestudio.ui.FloatingButtonDrawable;
import com.dalvetec.infinitestudio.ui.RevealFrameLayout;
import com.dalvetec.infinitestudio.ui.SupportAnimator;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TouchView;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.ui.ViewAnimationUtils;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivityProjects extends FragmentActivity {

    /**
     * Directory name handed to ImageCacheParams, so grid thumbnails get their own cache under this
     * name.
     */
    private static final String IMAGE_CACHE_DIR = "project_thumbs";
    /**
     * Number of grid columns; 0 means showGallery computes it once from the screen width divided
     * by the thumbnail size, and any other value is kept as set.
     */
    public int columns = 0;

    /**
     * True until the slideshow's first global layout, which makes that first pass show the
     * slideshow; openMain also clears it.
     */
    private boolean starting = true;
    private Resources res;
    /**
     * Top-level model in display order: Project and ProjectFolder objects as saved in
     * projects.json plus any unsaved directories found on disk.
     */
    private List<GalleryObject> galleryObjects = new ArrayList<GalleryObject>();
    /**
     * Rows the grid is showing right now, either galleryObjects filtered by exists() or the open
     * folder's projects; the adapter holds this same instance, so it is only ever cleared and
     * refilled by refresh, never reassigned.
     */
    private List<GalleryObject> list = new ArrayList<GalleryObject>();
    private GridAdapter2 gridAdapter = new GridAdapter2(list);

    private ImageFetcher mImageFetcher;

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private int darkMutedColor;
    private int vibrantColor;
    private int mutedColor;
    private TextView title;
    boolean error = false;
    private RecyclerView grid;
    private float gridScrollY;
    private TextView emptyText;

    /**
     * Panel above the grid; its pull callbacks fade the bars and morph the floating button, and it
     * is paused while previews animate or tiles are dragged.
     */
    private SlideshowView slideshow;

    private int page = 0;
    /**
     * Inner tile view that was last nudged during a drag, kept so its translation and scale can be
     * reset when the pointer moves on or the drop ends.
     */
    private View prevChild;
    /**
     * Grid child index (not adapter position) of the tile under the pointer, or -1; converted to
     * an adapter position on drop.
     */
    private int prevChildIndex = -1;
    /**
     * Both interpolators shape the nudge of the hovered tile during a drag: boomer gives the
     * sideways shift, accel the shrink.
     */
    private Interpolator boomer = new BoomerangInterpolator();
    private Interpolator accel = new AccelInterpolator(4);

    /**
     * When true the grid shows selectedFolder.projects instead of the top level; refresh, drag
     * handling, grouping and deletion all branch on it.
     */
    private boolean inFolder = false;

    private ProjectFolder selectedFolder;
    private ImageView editGroup;
    /**
     * Edit mode flag; only edit(boolean) changes it, and it also resets selectedProjects.
     */
    private boolean edit = false;
    private List<GalleryObject> selectedProjects = new ArrayList<GalleryObject>();
    /**
     * Set when a drag begins or the pointer leaves its starting tile; on drop it decides between
     * moving or merging items and simply entering edit mode with the tile selected.
     */
    private boolean reorder = false;
    private View editOptions;

    /**
     * Floating button view; its click either opens the online gallery or shows the slideshow, and
     * edit mode hides it in favour of editOptions.
     */
    private ImageView newProject;
    private FloatingButtonDrawable fab;
    /**
     * Its x/y position is the centre used for the circular reveal in show.
     */
    private TouchView touchView;

    /**
     * Wrapper holding the enlarged card while a project preview is open; previewContainer has a
     * child only while this is showing.
     */
    private View preview;
    private ViewGroup previewContainer;
    private View smokeScreen;
    /**
     * Grid tile the open preview grew from; hide animates back to its bounds and makes it visible
     * again.
     */
    private View oldPreviewThumb;
    /**
     * Project shown in the preview; bindViewHolder uses it to decode the full-size preview, and
     * the adapter keeps that project's grid tile invisible.
     */
    private GalleryObject previewProject;

    /**
     * FIFO of work for loadImage, run one at a time with activeRunner as the single busy slot.
     */
    private Queue<Runnable> runners = new LinkedList<Runnable>();
    private Runnable activeRunner;

    /**
     * Keys of projects.json: {"projects": [ {"project": dirName}, {"name": folderName,
     * "project-folder": [ {"project": dirName}, ... ]} ]}.
     */
    public static final String JSON_PROJECTS = "projects";
    public static final String JSON_PROJECT = "project";
    public static final String JSON_PROJECT_FOLDER = "project-folder";
    public static final String JSON_NAME = "name";
    public static OnClickListener listener;
    public static OnLongClickListener longListener;

    /**
     * Deletes the old extra directory on external storage off the UI thread; being a static nested
     * class it keeps no reference to the activity while it runs.
     */
    private static class CleanExtraFolderTask extends AsyncTask<Void, Void, Void> {

        public CleanExtraFolderTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileManager.deleteRecursive(new File(Environment.getExternalStorageDirectory() + File.separator + FileManager.getOldExtraPath()));
            return null;
        }
    }

    /**
     * Set-up order matters: the UI style and FileManager are initialised before the cleanup task
     * and showGallery, which both use FileManager paths, and ThemeManager before the layout is
     * built, since showGallery reads its colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideNavigationBar();

        UIManager.ui = new SimpleUI();

        FileManager.init(this, "Design");

        new CleanExtraFolderTask().execute();

        ThemeManager.init(this);

        setContentView(R.layout.activity_projects);

        showGallery();

        AppRater.launch(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Persists the current order whenever the activity leaves the foreground; JSON and I/O
     * failures are only printed, so pausing never throws.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            saveOrder();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Any exception from restoring saved view state is swallowed, leaving the freshly built
     * gallery in place.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch(Exception e) {}
    }

    /**
     * Rebuilds galleryObjects from disk, which creates new ProjectFolder objects, so an open
     * folder must be swapped for its new counterpart or the folder view closed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadOrder();
        if(inFolder && selectedFolder != null) {
            ProjectFolder f = findFolder(selectedFolder);
            if(f != null) {
                selectedFolder = f;
            } else {
                hideFolder();
            }
        }
        refresh();

        hideNavigationBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void hideNavigationBar() {}

    /**
     * Matches folders by content, not identity: returns the first top-level folder that shares at
     * least one project name with old. Example: old holds "A","B"; a reloaded folder holding
     * "B","C" matches. Returns null when none shares a name.
     */
    private ProjectFolder findFolder(ProjectFolder old) {
        for(GalleryObject o : galleryObjects) {
            if(o instanceof ProjectFolder) {
                for(GalleryObject p : ((ProjectFolder)o).projects) {
                    for(GalleryObject q : old.projects) {
                        if(p.getName().compareTo(q.getName()) == 0) {
                            return (ProjectFolder)o;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Swallows key-down for these keys so that only onKeyUp reacts to back; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Back unwinds one layer at a time: an open preview is collapsed first, then edit mode is
     * left, then the open folder is closed, and only at the top level does the activity finish.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if(previewContainer.getChildCount() > 0) {
                    hide(true, null);
                } else if(edit) {
                    edit(false);
                    gridAdapter.notifyDataSetChanged();
                } else if(inFolder) {
                    hideFolder();
                } else {
                    this.finish();
                }

                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    public void launchExitOptions() {}

    public boolean back() {
        return true;
    }

    /**
     * Every non-cancelled result, whatever its request code (10 gallery, 11 camera, 13 clipboard),
     * starts a new project from the returned intent and opens the editor.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode != RESULT_CANCELED) {

            ActivityMain.shareIn = data;

            CanvasView.bounds = null;

            // Passing true creates the directory at once; if "Project" and "Project 1" exist the
            // new name is "Project 2".
            String newProject = ActivityMain.getNewProjectName("Project", true);
            Main.prefs.edit().putString("PREF_PROJECT_NAME", newProject).commit();
            Main.projectName = newProject;

            // The new project is added to the open folder.
            if(inFolder && selectedFolder != null) {
                ProjectFolder f = selectedFolder;
                Project project = new Project(Main.projectName);
                f.projects.add(0, project);
            }

            Sketchbook.images.clear();

            openMain();
        }
    }

    /**
     * Builds the entire screen, wires every button, sets up the grid and its drag handling, then
     * loads the order; with no projects at all it goes straight to the editor, otherwise it
     * resumes a leftover temp project if one exists.
     */
    public void showGallery() {
        res = getResources();
        darkMutedColor = ThemeManager.getBackgroundColor();
        mutedColor = ThemeManager.getForegroundColor();
        vibrantColor = -1;

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getApplicationContext(), IMAGE_CACHE_DIR);
        // Lets the thumbnail memory cache take a quarter of the memory the cache parameters allow.
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        // Shares the same fetcher, and so the same cache, with SaveManager.
        SaveManager.imageFetcher = mImageFetcher;

        touchView = (TouchView)findViewById(R.id.touch_view);

        View root = findViewById(R.id.root);
        root.setBackgroundColor(darkMutedColor);
        // Returning true makes the root consume touches that no child handled.
        root.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        previewContainer = (ViewGroup)findViewById(R.id.preview_container);

        smokeScreen = findViewById(R.id.smoke_screen);
        // Tapping the dimmed backdrop behind an open preview collapses it with animation.
        smokeScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityProjects.this.hide(true, null);
            }
        });

        title = (TextView) findViewById(R.id.title);

        final View topBar = findViewById(R.id.top_bar);
        final View bottomBar = findViewById(R.id.bottom_bar);
        final View splashOverlay = findViewById(R.id.splash_overlay);

        grid = (RecyclerView)findViewById(R.id.grid);
        grid.setHasFixedSize(true);

        // Upward offset for the floating button at full pull, equal to fab_margin minus
        // fab_button_offset, negated because negative translationY moves up.
        final float endY = -(res.getDimension(R.dimen.fab_margin) - res.getDimension(R.dimen.fab_button_offset));

        slideshow = (SlideshowView)findViewById(R.id.slideshow_view_1);
        slideshow.setSlideshowListener(new SlideshowView.SlideshowListener() {
            @Override
            public void onPullDown(float value) {
                float a = 1 - 2 * value;
                if(a < 0) {
                    a = 0;
                }

                if(a > 1) {
                    a = 1;
                }

                topBar.setAlpha(a);
                if(a == 0) {
                    topBar.setVisibility(View.GONE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                }
                // Bottom bar and splash alpha is 0.75 + 4*(value - 0.75) clamped: zero up to value
                // 0.5625, 0.5 at 0.6875, fully opaque from 0.8125.
                a = .75f + 4 * (value - .75f);
                if(a < 0) {
                    a = 0;
                }

                if(a > 1) {
                    a = 1;
                }

                bottomBar.setAlpha(a);
                if(a == 0) {
                    bottomBar.setVisibility(View.GONE);
                } else {
                    bottomBar.setVisibility(View.VISIBLE);
                }

                splashOverlay.setAlpha(a);
                if(a == 0) {
                    splashOverlay.setVisibility(View.GONE);
                } else {
                    splashOverlay.setVisibility(View.VISIBLE);
                }

                int c = ThemeManager.getFABButtonColor();
                int ic = ThemeManager.getFABIconColor();
                // Scale is (|value - 0.5|*2)^0.2: 1 at either end, 0 at the midpoint, about 0.87
                // at 0.75, so the button shrinks to nothing as it swaps icons.
                float s = (float)Math.pow(Math.abs(value - .5f) * 2, .2f);

                // Past halfway the button turns dark with a white upload icon and rises by endY*s;
                // below halfway it shows the add icon in theme colours at its resting place.
                if(value > .5f) {
                    c = Colors.DARK;
                    ic = Colors.WHITE;
                    if(newProject.getVisibility() == View.GONE) {
                        newProject.setVisibility(View.VISIBLE);
                    }
                    newProject.setImageResource(R.drawable.uploads);

                    int[] loc = new int[2];
                    newProject.getLocationOnScreen(loc);

                    float newY = endY*s;
                    newProject.setTranslationY(newY);
                } else {
                    newProject.setImageResource(R.drawable.add);
                    newProject.setTranslationY(0);
                }

                newProject.setScaleX(s);
                newProject.setScaleY(s);
                newProject.setColorFilter(ic);
                fab.setColor(c);
            }

            // Thumbnail loading is paused while the panel is being pulled and resumed when the
            // pull stops.
            @Override
            public void onStart() {
                mImageFetcher.setPauseWork(true);
            }

            @Override
            public void onStop() {
                mImageFetcher.setPauseWork(false);

                // Snaps both bars to their end state so no half-faded bar is left after the pull
                // settles.
                if(ActivityProjects.this.slideshow.isShowing()) {
                    topBar.setAlpha(0);
                    bottomBar.setAlpha(1);
                    topBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    topBar.setAlpha(1);
                    bottomBar.setAlpha(0);
                    bottomBar.setVisibility(View.GONE);
                    topBar.setVisibility(View.VISIBLE);
                }
            }

        });
        // The listener stays registered, so on every layout it re-shows the slideshow while it is
        // showing, and on the very first layout it shows it regardless.
        slideshow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(starting || slideshow.isShowing()) {
                    slideshow.show();
                }
                starting = false;
            }
        });
        // Stops the slideshow's parent from stealing its drag gestures.
        slideshow.getParent().requestDisallowInterceptTouchEvent(true);

        TextView artistText = (TextView)findViewById(R.id.artist_text);
        slideshow.setNameView(artistText);

        bottomBar.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);

        // Created here but also used inside onPullDown; both fab and newProject are assigned later
        // in this method, before any pull callback can arrive.
        fab = new FloatingButtonDrawable();
        View newBlank = findViewById(R.id.new_blank_button);
        UIManager.setPressAction(newBlank);

        // The blank-project button goes through NewProjectManager's dialog; its confirm callback
        // clears the temp directory, marks that the editor should load a project, and files the
        // new project at the front of the open folder.
        newBlank.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                NewProjectManager.show(ActivityProjects.this, null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileManager.delete(FileManager.getProjectsPath(), "temp");

                        ActivityMain.loadProject = true;

                        if(inFolder && selectedFolder != null) {
                            ProjectFolder f = selectedFolder;
                            // Uses whatever name Main.projectName holds at the time of the
                            // callback.
                            Project project = new Project(Main.projectName);
                            f.projects.add(0, project);
                        }

                        openMain();
                    }
                });
            }
        });

        View newImage = findViewById(R.id.new_photo_button);
        UIManager.setPressAction(newImage);
        // Offers image sources for a new project; each choice stores an extra file path under
        // FILE_PATH before launching, and results return through onActivityResult.
        newImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                FileManager.delete(FileManager.getProjectsPath(), "temp");

                // Passing false only picks a free name without creating its directory.
                final String newProjectName = getNewProjectName("Project", false);

                final List<MenuOption> options = new ArrayList<MenuOption>();

                final CustomDialog d2 = new CustomDialog(ActivityProjects.this);

                options.add(new MenuOption(Strings.get(R.string.gallery), 1, R.drawable.gallery) {
                    @Override
                    public void onClicked() {
                        d2.dismiss();
                        String extra = FileManager.getNewExtraPath(newProjectName);
                        Main.prefs.edit().putString("FILE_PATH", extra).commit();

                        Intent intent = new Intent();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 10);
                    }
                });
                options.add(new MenuOption(Strings.get(R.string.camera), 2, R.drawable.camera_2) {
                    @Override
                    public void onClicked() {
                        d2.dismiss();
                        String extra = FileManager.getNewExtraPath(newProjectName);
                        Main.prefs.edit().putString("FILE_PATH", extra).commit();

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(extra)));

                        startActivityForResult(intent, 11);
                    }
                });

                options.add(new MenuOption(Strings.get(R.string.search), 3, R.drawable.search) {
                    @Override
                    public void onClicked() {
                        d2.dismiss();
                        ImageRetriever.launchGoogleSearch(ActivityProjects.this, newProjectName);
                    }
                });

                // The clipboard source is offered only when PurchaseManager.hasEssentials() is
                // true.
                if(PurchaseManager.hasEssentials()) {
                    options.add(new MenuOption(Strings.get(R.string.clipboard), 2, R.drawable.clipboard) {
                        @Override
                        public void onClicked() {
                            d2.dismiss();
                            String extra = FileManager.getNewExtraPath(newProjectName);
                            Main.prefs.edit().putString("FILE_PATH", extra).commit();

                            Intent intent = new Intent(ActivityProjects.this, ActivityClipboard.class);
                            startActivityForResult(intent, 13);
                        }
                    });
                }

                d2.show();
                d2.setOptions(options);
            }
        });

        newProject = (ImageView)findViewById(R.id.new_project);
        UIManager.setPressAction(newProject);
        newProject.setBackgroundDrawable(fab);
        // The same button either opens the online gallery, when the slideshow is showing, or first
        // shows the slideshow.
        newProject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(slideshow.isShowing()) {
                    Intent intent = new Intent(ActivityProjects.this, ActivityOnlineGallery.class);
                    startActivity(intent);
                } else {
                    slideshow.show();
                }
            }
        });

        editOptions = (View) findViewById(R.id.projects_edit_options);
        ImageView editAccept = (ImageView) findViewById(R.id.projects_edit_accept);
        UIManager.setPressAction(editAccept);
        editAccept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(false);
                gridAdapter.notifyDataSetChanged();
            }
        });
        ImageView editDelete = (ImageView) findViewById(R.id.projects_edit_delete);
        UIManager.setPressAction(editDelete);
        // Deletes every selected item after confirmation; inside a folder each item is also taken
        // out of the folder's list, then edit mode ends, which clears the selection.
        editDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog d = new CustomDialog(ActivityProjects.this);
                d.show();
                d.setMessage(Strings.get(R.string.prompt_delete_projects));
                d.setPositiveButton(Strings.get(R.string.yes), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(inFolder) {
                            for(GalleryObject o : selectedProjects) {
                                selectedFolder.projects.remove(o);
                                o.delete();
                            }
                        } else {
                            for(GalleryObject o : selectedProjects) {
                                o.delete();
                            }
                        }

                        edit(false);
                        gridAdapter.notifyDataSetChanged();
                    }
                });
                d.setNegativeButton(Strings.get(R.string.no), new OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });
            }
        });
        editGroup = (ImageView) findViewById(R.id.projects_edit_group);
        UIManager.setPressAction(editGroup);
        // Group and ungroup share one button. At the top level the selection is merged into a
        // folder; inside a folder the selected items are moved back out to the top level.
        editGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v2) {
                // If the selection already contains a folder, the first one found absorbs the
                // rest: projects are appended and other folders' contents are flattened into it,
                // so a folder never holds another folder.
                if(!inFolder) {
                    ProjectFolder folder = null;
                    for(GalleryObject o : selectedProjects) {
                        if(o instanceof ProjectFolder) {
                            folder = (ProjectFolder)o;
                            break;
                        }
                    }

                    if(folder != null) {
                        List<GalleryObject> l = galleryObjects;
                        for(GalleryObject o : selectedProjects) {
                            if(folder != o) {
                                l.remove(o);
                                if(o instanceof Project) {
                                    folder.projects.add(o);
                                } else {
                                    ProjectFolder f = (ProjectFolder)o;
                                    for( GalleryObject os : f.projects) {
                                        folder.projects.add(os);
                                    }
                                }
                            }
                        }
                        try {
                            saveOrder();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        edit(false);
                        refresh();
                        return;
                    }


                    // Without a selected folder the user is asked for a name, defaulting to a free
                    // "Project" name, for a new folder.
                    final CustomDialog d = new CustomDialog(ActivityProjects.this);
                    d.show();
                    View v = getLayoutInflater().inflate(R.layout.edit_text, null);
                    String newProjectName = getNewProjectName("Project", false);
                    final EditText edit = (EditText)v.findViewById(R.id.edit_name);
                    edit.setText(newProjectName);
                    edit.selectAll();
                    d.setView(v);
                    d.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            List<GalleryObject> l = galleryObjects;

                            String folderName = edit.getText().toString().trim();
                            ProjectFolder folder = new ProjectFolder();
                            folder.name = folderName;
                            // The new folder takes the place of the first selected item
                            int index = l.size();
                            for(GalleryObject o : selectedProjects) {
                                index = Math.min(index, l.indexOf(o));
                            }
                            // indexOf gives -1 for an object not in the top level, which would
                            // drive the minimum below zero; clamping keeps the insert at the
                            // front.
                            if(index < 0) {
                                index = 0;
                            }
                            // The folder is inserted before the selected items are removed, so it
                            // lands where the first of them was and the removals then close the
                            // gaps around it.
                            l.add(index, folder);

                            for(GalleryObject o : selectedProjects) {
                                l.remove(o);
                                if(o instanceof Project) {
                                    folder.projects.add(o);
                                } else {
                                    ProjectFolder f = (ProjectFolder)o;
                                    for( GalleryObject os : f.projects) {
                                        folder.projects.add(os);
                                    }
                                }
                            }
                            try {
                                saveOrder();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            edit(false);
                            refresh();
                        }
                    });
                    d.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                } else {
                    // Ungrouping inserts each selected item at the folder's own index, pushing the
                    // folder right, so items end up before the folder in reverse selection order;
                    // selecting A then B with the folder at 3 gives B, A, folder.
                    List<GalleryObject> l = selectedFolder.projects;

                    int index = galleryObjects.indexOf(selectedFolder);

                    for(GalleryObject o : selectedProjects) {
                        l.remove(o);
                        if(o instanceof Project) {
                            galleryObjects.add(index, o);
                        } else {
                            ProjectFolder f = (ProjectFolder)o;
                            for(GalleryObject os : f.projects) {
                                galleryObjects.add(index, os);
                            }
                        }
                    }
                    edit(false);
                    hideFolder();
                    try {
                        saveOrder();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        int titleCoverSize = (int) getResources().getDimension(R.dimen.title_cover_size);
        View titleCover = findViewById(R.id.title_bar);

        // Integer division by the thumbnail size; a 1080 px screen with 300 px thumbnails gives 3
        // columns.
        if(columns == 0) {
            int w = (int) getResources().getDimension(R.dimen.image_thumbnail_size);
            columns = Camera.screen_w / (w);
        }

        GridLayoutManager manager = new GridLayoutManager(this, columns);
        grid.setLayoutManager(manager);
        grid.setBackgroundColor(ThemeManager.getBackgroundColor());

        // Adds up vertical scroll deltas into gridScrollY.
        grid.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                gridScrollY += dy;
            }

        });

        FileManager.clearCache();

        // Handles dragged tiles: hovering nudges the target tile, and a drop either moves the
        // dragged item before or after the target or merges the two into a folder.
        grid.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View gridView, DragEvent event) {
                // Edits the model list, not the adapter's copy; refresh after the drop copies the
                // result back to the grid.
                List<GalleryObject> list = galleryObjects;
                if(inFolder) {
                    list = selectedFolder.projects;
                }

                // Local state is the dragged tile view passed to startDrag by the adapter's touch
                // handler.
                View v = (View)event.getLocalState();
                Object obj = event.getLocalState();
                int colWidth = v.getWidth();

                // Horizontal position within one column; with 300 px columns, an X of 750 gives
                // 150, the centre of the third column.
                float x = event.getX() % colWidth;

                int prevIndex = grid.indexOfChild(v);

                switch(event.getAction()) {
                    // The original tile is hidden while its shadow moves, and any earlier hover
                    // target is forgotten.
                    case DragEvent.ACTION_DRAG_STARTED:
                        slideshow.pause();
                        v.setVisibility(View.INVISIBLE);
                        reorder = true;
                        prevChild = null;
                        prevChildIndex = -1;
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        slideshow.play();
                        v.setVisibility(View.VISIBLE);
                        break;
                    // Child indices count from the first visible tile, so shifting prevChildIndex
                    // by the dragged view's child-to-position offset yields adapter positions;
                    // with the first visible position 6, the dragged tile as child 1 (position 7)
                    // and the target as child 3, the target becomes 3 - 1 + 7 = 9.
                    case DragEvent.ACTION_DROP:
                        LinearLayoutManager layout = (LinearLayoutManager)grid.getLayoutManager();
                        int in = layout.getPosition(v);

                        prevChildIndex = prevChildIndex - prevIndex + in;
                        prevIndex = in;

                        GalleryObject dragObject = list.get(prevIndex);
                        // Without reorder, the drag never left its own tile, so the drop acts like
                        // a long press and selects the item in edit mode.
                        if(reorder) {
                            int targetIndex = prevChildIndex;
                            if(targetIndex >= 0 && targetIndex < list.size()) {
                                int newIndex = targetIndex;
                                if(prevIndex == newIndex) {
                                    break;
                                }
                                GalleryObject obj2 = list.get(newIndex);
                                // Removing the dragged item first shifts later items left; moving
                                // from 2 towards 5 puts the old item 5 at index 4.
                                if(newIndex > prevIndex) {
                                    newIndex--;
                                }

                                // Near a tile's edge the dragged item is moved; over its centre both are merged into a folder
                                int w = colWidth;
                                float p = x / w;
                                // p is the fraction across the target tile. At the top level 0 to
                                // 0.35 drops before it, 0.65 to 1 after it, and the middle merges;
                                // in a folder min is 0.5, so the two ranges meet and only p
                                // exactly 0.5 reaches the merge branch.
                                float min = .35f;
                                if(inFolder) {
                                    min = .5f;
                                }
                                if (p < min) {
                                    obj = list.remove(prevIndex);
                                    list.add(newIndex, (GalleryObject) obj);
                                    gridAdapter.notifyDataSetChanged();
                                } else if (p > 1 - min) {
                                    obj = list.remove(prevIndex);
                                    list.add(newIndex + 1, (GalleryObject) obj);
                                    gridAdapter.notifyDataSetChanged();
                                } else {
                                    // Project on project makes a new folder at the target's place
                                    // holding target then dragged; project on folder appends to
                                    // it; folder on project makes a new folder of the target
                                    // followed by the old folder's contents; folder on folder
                                    // moves the contents into the target.
                                    if(dragObject instanceof Project) {
                                        if(obj2 instanceof Project) {
                                            list.remove(dragObject);
                                            int index = list.indexOf(obj2);
                                            list.remove(obj2);
                                            ProjectFolder folder = new ProjectFolder();
                                            folder.projects.add((Project)obj2);
                                            folder.projects.add((Project)dragObject);
                                            list.add(index, folder);

                                            gridAdapter.notifyDataSetChanged();
                                        } else {
                                            list.remove(dragObject);
                                            ProjectFolder folder = (ProjectFolder)obj2;
                                            folder.projects.add((Project)dragObject);
                                            gridAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        if(obj2 instanceof Project) {
                                            list.remove(dragObject);
                                            int index = list.indexOf(obj2);
                                            list.remove(obj2);
                                            ProjectFolder folder = new ProjectFolder();
                                            folder.projects.add((Project) obj2);
                                            ProjectFolder oldFolder = (ProjectFolder) dragObject;
                                            for (GalleryObject project : oldFolder.projects) {
                                                folder.projects.add(project);
                                            }

                                            list.add(index, folder);

                                            gridAdapter.notifyDataSetChanged();
                                        } else {
                                            list.remove(dragObject);
                                            ProjectFolder folder = (ProjectFolder) obj2;
                                            ProjectFolder oldFolder = (ProjectFolder) dragObject;
                                            for (GalleryObject project : oldFolder.projects) {
                                                folder.projects.add(project);
                                            }
                                            gridAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }

                            // Clears the hover nudge on the last target before the list is
                            // rebound.
                            if(prevChild != null) {
                                prevChild.setRotationY(0);
                                prevChild.setTranslationX(0);
                                prevChild.setScaleX(1);
                                prevChild.setScaleY(1);
                            }

                            try {
                                saveOrder();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            refresh();
                        } else {
                            edit(true);
                            selectProject(dragObject);
                        }

                        break;
                    // Hit-tests the pointer against each child's bounds in grid coordinates; index
                    // stays -1 when the pointer is in a gap or outside all tiles.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        int index = -1;
                        for(int i = 0; i < grid.getChildCount(); i++) {
                            View view = grid.getChildAt(i);
                            if(view != null) {
                                Rect bounds  = new Rect(view.getLeft(), view.getTop(), view.getLeft() + view.getWidth(), view.getTop() + view.getHeight());
                                if(bounds.contains((int)event.getX(), (int)event.getY())) {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        // Latches reorder once the pointer is over any child other than the
                        // starting one, including a gap, and keeps it set for the rest of the
                        // drag.
                        if(!reorder) {
                            reorder = prevIndex != index;
                        }

                        if(reorder) {
                            if(index >= 0 && index < grid.getChildCount()) {
                                View origChild = grid.getChildAt(index);
                                View child = origChild.findViewById(R.id.tile);
                                if(prevChild != null && child != prevChild) {
                                    prevChild.setRotationY(0);
                                    prevChild.setTranslationX(0);
                                    prevChild.setScaleX(1);
                                    prevChild.setScaleY(1);
                                }
                                prevChild = child;
                                prevChildIndex = index;
                                // The tile under the pointer slides away from it and shrinks a
                                // little, hinting an insert before or after; the dragged tile
                                // itself is never nudged.
                                if(origChild != v) {
                                    int w = colWidth;
                                    float p = x / w;
                                    float min = .35f;
                                    if(inFolder) {
                                        min = .5f;
                                    }
                                    if (p < min) {
                                        float f = boomer.interpolate(1, p, min);
                                        // Shift is w * f * 0.2, so f of 1 moves the tile a fifth
                                        // of a column right; scale .9 + .1*(1 - s) runs from 1 at
                                        // s = 0 down to 0.9 at s = 1.
                                        child.setTranslationX(w * f * .2f);

                                        float s = accel.interpolate(1, p, min);

                                        child.setScaleX(.9f + .1f * (1 - s));
                                        child.setScaleY(.9f + .1f * (1 - s));
                                    } else if (p > 1 - min) {
                                        // Mirror of the left edge using 1 - p, with f clamped to
                                        // [0,1] and the shift going left.
                                        float f = boomer.interpolate(1, 1 - p, min);
                                        if (f < 0) {
                                            f = 0;
                                        }
                                        if (f > 1) {
                                            f = 1;
                                        }
                                        child.setTranslationX(w * -f * .2f);
                                        float s = accel.interpolate(1, 1 - p, min);
                                        child.setScaleX(.9f + .1f * (1 - s));
                                        child.setScaleY(.9f + .1f * (1 - s));
                                    } else {
                                        child.setRotationY(0);
                                        child.setTranslationX(0);
                                        child.setScaleX(.9f);
                                        child.setScaleY(.9f);
                                    }
                                }
                            } else {
                                if(prevChild != null) {
                                    prevChild.setRotationY(0);
                                    prevChild.setTranslationX(0);
                                    prevChild.setScaleX(1);
                                    prevChild.setScaleY(1);
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }

                // Returning true for every event keeps this listener receiving the rest of the
                // drag, including the drop.
                return true;
            }
        });

        emptyText = (TextView)findViewById(R.id.empty_text);

        // The adapter must be attached before loadOrder and refresh fill the shared list.
        grid.setAdapter(gridAdapter);

        loadOrder();
        refresh();

        // With no projects there is nothing to pick, so the editor opens straight away.
        if(galleryObjects.isEmpty()) {
            openMain();
        } else {
            loadTemp();
        }

        edit(false);
    }

    /**
     * Opens the editor when a leftover temp project exists; returns whether it did.
     */
    private boolean loadTemp() {
        if(hasTemp()) {
            openMain();
            return true;
        }

        return false;
    }

    /**
     * True only when a "temp" directory under the projects path exists and lists a file named
     * exactly project.json.
     */
    public static boolean hasTemp() {
        if(FileManager.directoryExists(FileManager.getProjectsPath(), "temp")) {
            File temp = new File(FileManager.getFilePath(FileManager.getProjectsPath(), "temp"));
            String[] names = temp.list();
            if(names != null) {
                for(String s : names) {
                    if(s.compareTo("project.json") == 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets the editor's load flag, saves the order, drops any preview without animation and hides
     * the slideshow before starting ActivityMain with flags that clear the existing activities of
     * the task.
     */
    protected void openMain() {
        ActivityMain.loadProject = true;
        try {
            saveOrder();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        hide(false, null);

        if(slideshow != null) {
            slideshow.hide();
        }
        starting = false;
        Intent intent = new Intent(ActivityProjects.this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Refills the shared display list from the current level. Inside a folder no existence check
     * is done, and an empty folder closes itself, which calls refresh again for the top level.
     */
    private void refresh() {
        list.clear();
        if(inFolder) {
            for(GalleryObject o : selectedFolder.projects) {
                list.add(o);
            }
            if(list.isEmpty()) {
                hideFolder();
            }
        } else {
            // Top-level items failing exists() are collected first and removed afterwards, so
            // galleryObjects is not changed while it is iterated; a Project's delete() itself
            // calls refresh again, and a folder's delete() also saves the order.
            List<GalleryObject> removals = new ArrayList<GalleryObject>();
            for(GalleryObject o : galleryObjects) {
                if(o.exists()) {
                    list.add(o);
                } else {
                    removals.add(o);
                }
            }

            for(GalleryObject o : removals) {
                galleryObjects.remove(o);
                o.delete();
            }
        }

        gridAdapter.notifyDataSetChanged();

        // Shows the placeholder text only when the grid has no rows.
        emptyText.setVisibility(gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns a Project for each non-empty directory under the projects path in the order
     * FileManager lists them; the "temp" directory is skipped and empty directories are deleted on
     * the way.
     */
    private ArrayList<Project> getProjects() {
        List<String> files = FileManager.getDirectories(FileManager.getProjectsPath());

        ArrayList<Project> projects = new ArrayList<Project>();
        for(String s : files) {
            if(s.compareTo("temp") != 0) {
                String[] fs = FileManager.getFiles(FileManager.getProjectsPath() + File.separator + s, false);
                if(fs.length > 0) {
                    Project project = new Project(s);
                    projects.add(project);
                } else {
                    FileManager.delete(FileManager.getProjectsPath(), s);
                }
            }
        }
        return projects;
    }

    public interface AsyncTaskListener {
        public void doInBackground();

        public void onPostExecute();
    }

    /**
     * Runs a listener's doInBackground on a worker thread and its onPostExecute on the UI thread
     * afterwards; being static it holds no reference to the activity.
     */
    private static class Tasker extends AsyncTask<Void, Void, Void> {
        AsyncTaskListener task;

        public Tasker(AsyncTaskListener task) {
            this.task = task;
        }

        @Override
        protected Void doInBackground(Void... params) {
            task.doInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            task.onPostExecute();
        }

    }

    /**
     * Serial work queue: a non-null runner is appended, and if nothing is active the head is
     * dequeued and run synchronously on the caller's thread. Passing the active runner frees the
     * slot and appends it again; with A active and [B] queued, loadImage(A) leaves [A] queued and
     * runs B. Passing null only starts the next runner when idle.
     */
    public void loadImage(Runnable runner) {
        if(runner == activeRunner) {
            activeRunner = null;
        }
        if(runner != null) {
            runners.add(runner);
        }
        if(!runners.isEmpty() && activeRunner == null) {
            activeRunner = runners.remove();
            activeRunner.run();
        }
    }

    /**
     * Shared contract for the two kinds of grid item; it is an inner class, so implementations
     * reach the activity's lists, adapter and dialogs directly.
     */
    public abstract class GalleryObject {

        public abstract void bindViewHolder(ViewHolder holder);

        public abstract void open();

        public abstract void export();

        public abstract void duplicate();

        public abstract void delete();

        public abstract void deletePrompt();

        public abstract void rename(String name);

        public abstract String getName();

        public abstract JSONObject toJSON() throws JSONException;

        public abstract boolean exists();

    }

    /**
     * A project is identified by its directory name under the projects path, which is also the
     * name shown on its tile.
     */
    public class Project extends GalleryObject {
        String location;
        /**
         * Checked once in the constructor; rename or later saves do not update it.
         */
        boolean hasFullPreview;
        /**
         * Last-modified time of project.json, which File.lastModified reports as 0 when the file
         * is missing.
         */
        long modified;

        public Project(String location) {
            this.location = location;

            File file = new File(FileManager.getFilePath(FileManager.getProjectsPath() + File.separator + location, "project.json"));

            hasFullPreview = FileManager.fileExists(FileManager.getProjectsPath() + File.separator + location, "preview_full");

            modified = file.lastModified();
        }

        /**
         * Binds the single-project form of the shared card layout: the folder mosaic is hidden and
         * the preview image shown.
         */
        @Override
        public void bindViewHolder(final ViewHolder holder) {
            final View view = holder.getView();

            final View finalView = view;

            View previewContainer = view.findViewById(R.id.preview_container);

            view.findViewById(R.id.background).setBackgroundColor(mutedColor);

            TextView nameText = (TextView)view.findViewById(R.id.small_name);
            nameText.setText(location);


            ImageView hintIcon = (ImageView) view.findViewById(R.id.hint_type);
            hintIcon.setImageResource(R.drawable.image);

            holder.container.setVisibility(View.GONE);
            previewContainer.setVisibility(View.VISIBLE);
            // Only the project currently enlarged, and only when it has a full-size preview, has
            // that decoded synchronously here; every other tile loads its preview through the
            // fetcher.
            if(hasFullPreview && previewProject == this) {

                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(getLocation() + "_full"));

            } else {
                mImageFetcher.loadImage(new ImageFetcher.OnGetBitmapListener() {
                    @Override
                    public Bitmap getBitmap() {
                        return getPreviewThumb();
                    }

                    @Override
                    public String toString() {
                        // Returns the preview path, the same path that rename, delete and
                        // duplicate pass to purge.
                        return getLocation();
                    }
                }, holder.imageView);
            }

            final TypefaceTextView textView = holder.textView;

            holder.textView.setText(location);
            // Tapping the title opens the preview unless this project is already the one enlarged.
            holder.textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(previewProject != Project.this) {
                        show(finalView, Project.this, true);
                    }
                }
            });
            // A long press on either name label opens the same rename dialog; the tile text is set
            // to the new name before rename validates it.
            holder.textView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final CustomDialog cd = new CustomDialog(ActivityProjects.this);
                    cd.show();
                    View vw = getLayoutInflater().inflate(R.layout.rename, null);
                    final EditText edit = (EditText)vw.findViewById(R.id.edit_name);
                    edit.setText(getName());
                    edit.selectAll();
                    cd.setView(vw);
                    cd.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = edit.getText().toString();

                            textView.setText(newName);
                            rename(newName);

                            cd.dismiss();
                        }
                    });
                    cd.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cd.dismiss();
                        }
                    });
                    return true;
                }
            });
            nameText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final CustomDialog cd = new CustomDialog(ActivityProjects.this);
                    cd.show();
                    View vw = getLayoutInflater().inflate(R.layout.rename, null);
                    final EditText edit = (EditText)vw.findViewById(R.id.edit_name);
                    edit.setText(getName());
                    edit.selectAll();
                    cd.setView(vw);
                    cd.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = edit.getText().toString();

                            textView.setText(newName);
                            rename(newName);

                            cd.dismiss();
                        }
                    });
                    cd.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cd.dismiss();
                        }
                    });
                    return true;
                }
            });

            // Any running animation is cancelled first so it cannot overwrite the scale and alpha
            // set next.
            if(view.getAnimation() != null) {
                view.getAnimation().cancel();
            }

            // In edit mode unselected tiles shrink to 90% and fade to quarter alpha, leaving
            // selected ones at full size; outside edit mode isProjectSelected is false, so every
            // tile is full.
            if(edit && !isProjectSelected(this)) {
                view.setScaleX(.9f);
                view.setScaleY(.9f);
                view.setAlpha(1/4f);
            } else {
                view.setScaleX(1);
                view.setScaleY(1);
                view.setAlpha(1);
            }
        }

        /**
         * Decodes the preview file on the calling thread; BitmapFactory yields null when the file
         * is missing or undecodable.
         */
        public Bitmap getPreviewThumb() {
            Bitmap b = BitmapFactory.decodeFile(getLocation());

            return b;
        }

        /**
         * NewProjectManager.isValid returns an error message or null; only null lets the rename
         * happen.
         */
        @Override
        public void rename(String newName) {

            String message = NewProjectManager.isValid(newName);

            if(message != null) {
                CustomDialog d2 = new CustomDialog(ActivityProjects.this);
                d2.show();
                d2.setMessage(message);
                d2.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                // Purge uses the old preview path, so it must run before location is overwritten.
                mImageFetcher.purge(getLocation());
                FileManager.rename(FileManager.getProjectsPath(), location, newName);
                location = newName;

                gridAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Records this project as current in the default preferences and ActivityMain, and deletes
         * the temp directory that hasTemp looks for before the editor opens.
         */
        @Override
        public void open() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityProjects.this);
            prefs.edit().putString("PREF_PROJECT_NAME", location).commit();
            ActivityMain.projectName = location;
            FileManager.delete(FileManager.getProjectsPath(), "temp");

            openMain();
        }

        /**
         * Removes the project from whichever level is shown, drops its cached thumbnail, deletes
         * its directory, then rebuilds the grid and closes any preview at once.
         */
        @Override
        public void delete() {
            if(inFolder) {
                selectedFolder.projects.remove(this);
            } else {
                galleryObjects.remove(this);
            }
            mImageFetcher.purge(getLocation());
            FileManager.delete(FileManager.getProjectsPath(), location);
            refresh();
            hide(false, null);
        }

        @Override
        public void deletePrompt() {
            final CustomDialog d = new CustomDialog(ActivityProjects.this);
            d.show();
            d.setMessage(Strings.get(R.string.prompt_delete_project));
            d.setPositiveButton(Strings.get(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete();
                }
            });
            d.setNegativeButton(Strings.get(R.string.no), new OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
        }

        @Override
        public void export() {
        }

        /**
         * Copies the project into a fresh directory named from its own name with any trailing
         * number stripped: duplicating "Sketch 2" while "Sketch" exists and "Sketch 1" does not
         * gives "Sketch 1". A failed copy removes the new directory and adds nothing.
         */
        @Override
        public void duplicate() {
            String newProject = getNewProjectName(location, true);

            FileManager.createDirectory(FileManager.getProjectsPath(), newProject);

            File src = new File(FileManager.getFilePath(FileManager.getProjectsPath(), location));
            File dst = new File(FileManager.getFilePath(FileManager.getProjectsPath(), newProject));
            try {
                FileManager.copyDirectory(src, dst);
            } catch (IOException e) {
                e.printStackTrace();
                FileManager.delete(FileManager.getProjectsPath(), newProject);
                return;
            }
            Main.prefs.edit().putString("PREF_PROJECT_NAME", newProject).commit();
            Main.projectName = newProject;

            // Drops any cached thumbnail stored under the new preview path before the new tile
            // binds.
            mImageFetcher.purge(FileManager.getFilePath(FileManager.getProjectsPath(), newProject + File.separator + "preview"));

            Project project = new Project(newProject);

            // The copy becomes the current project and is placed first in the level being shown.
            if(inFolder) {
                selectedFolder.projects.add(0, project);
            } else {
                galleryObjects.add(0, project);
            }

            refresh();
        }

        @Override
        public String getName() {
            return location;
        }

        public String getLocation() {
            return FileManager.getFilePath(FileManager.getProjectsPath(), location + File.separator + "preview");
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(JSON_PROJECT, getName());
            return json;
        }

        /**
         * A directory counts as a project only if it holds at least one file whose name starts
         * with "layer".
         */
        @Override
        public boolean exists() {
            String[] files = FileManager.getFiles(FileManager.getProjectsPath() + File.separator + location, false);

            for(String s : files) {
                if(s.startsWith("layer")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Caches the card's subviews; projects and folders both bind into the same project_card layout
     * and toggle which part is visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ViewGroup container;
        public TypefaceTextView textView;
        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            container = (ViewGroup)view.findViewById(R.id.container);
            imageView = (ImageView)view.findViewById(R.id.preview);
            textView = (TypefaceTextView)view.findViewById(R.id.name);
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Adapter over the shared display list; each row delegates binding to its item and then
     * attaches click, touch and long-click handling for selection and dragging.
     */
    private class GridAdapter2 extends RecyclerView.Adapter<ViewHolder> {

        private List<GalleryObject> list;

        private View longpressView;
        private float downX;
        private float downY;

        public GridAdapter2(List<GalleryObject> files) {
            this.list = files;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.project_card, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final GalleryObject o = list.get(position);

            o.bindViewHolder(holder);

            final View v = holder.getView();

            // The tile of the project being previewed stays invisible and is remembered as the
            // view hide animates back to, even after rebinding.
            if(previewProject == o) {
                oldPreviewThumb = v;
                v.setVisibility(View.INVISIBLE);
            }

            UIManager.setPressAction(v);

            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles selection; otherwise a folder opens and a project
                    // is enlarged.
                    if(edit) {
                        selectOrUnselectProject(o);
                    } else if(o instanceof ProjectFolder) {
                        o.open();
                    } else {
                        show(v, (Project) o, true);
                    }
                }
            });
            // Long press then move more than 50 px starts a platform drag; long press then release
            // without that move enters edit mode with this item selected. Returning false lets
            // click and long-click detection run as normal.
            v.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if(action == MotionEvent.ACTION_DOWN) {
                        reorder = false;
                        longpressView = null;
                        downX = event.getX();
                        downY = event.getY();
                    } else if(action == MotionEvent.ACTION_MOVE) {
                        // A long press followed by a move starts dragging the tile
                        if(longpressView == v && UsefulMethods.dist(downX, downY, event.getX(), event.getY()) > 50) {
                            reorder = true;
                            // The tile view is passed as local state so the drag listener can find
                            // and hide it; the clip data carries an empty text.
                            v.startDrag(ClipData.newPlainText("name", ""), new View.DragShadowBuilder(v), v, 0);
                            longpressView = null;
                        }
                    } else {
                        if(action == MotionEvent.ACTION_UP && longpressView != null) {
                            reorder = false;
                            edit(true);
                            selectProject(o);
                        }
                        longpressView = null;
                    }

                    return false;
                }
            });

            // Only records the long press; the touch handler decides what it leads to. Returning
            // true keeps a click from firing after it.
            v.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longpressView = v;
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }
    }

    /**
     * Exists only as an entry in projects.json, with no directory of its own; its name is a label,
     * "Folder" by default.
     */
    public class ProjectFolder extends GalleryObject {
        String name = "Folder";

        /**
         * Every member must be a Project: bindViewHolder casts each one, and the grouping and
         * merge code flattens folders before adding.
         */
        List<GalleryObject> projects = new ArrayList<GalleryObject>();

        public ProjectFolder() {}

        /**
         * Draws a square mosaic of member previews with ceil(sqrt(n)) rows and columns: 5 projects
         * give a 3 x 3 grid with 4 empty cells, and an empty folder gets no rows.
         */
        @Override
        public void bindViewHolder(final ViewHolder viewHolder) {
            final View view = viewHolder.getView();
            View previewContainer = view.findViewById(R.id.preview_container);

            view.findViewById(R.id.background).setBackgroundColor(mutedColor);

            // Removing old rows first matters because recycled holders keep the mosaic from their
            // previous bind.
            viewHolder.container.setVisibility(View.VISIBLE);
            previewContainer.setVisibility(View.GONE);

            viewHolder.container.removeAllViews();

            int m = ActivityProjects.this.getResources().getDimensionPixelSize(R.dimen.margin_small);
            int cols = (int)Math.ceil(Math.sqrt(projects.size()));

            TextView nameText = (TextView)view.findViewById(R.id.small_name);
            nameText.setText(name);
            ImageView hintIcon = (ImageView) view.findViewById(R.id.hint_type);
            hintIcon.setImageResource(R.drawable.folder);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1,
                    Main.res.getDisplayMetrics());


            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            thumbParams.weight = 1;
            thumbParams.setMargins(m,m,m,m);


            List<Project> list = new ArrayList<Project>();

            for(GalleryObject object : projects) {
                list.add((Project) object);
            }

            for(int r = 0; r < cols; r++) {

                LinearLayout row = new LinearLayout(ActivityProjects.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(rowParams);

                for(int c = 0; c < cols; c++) {

                    ImageView imageView = new ImageView(ActivityProjects.this);
                    imageView.setLayoutParams(thumbParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setPadding(margin, margin, margin, margin);

                    // Members fill the grid row by row; cells left after the last member stay
                    // blank.
                    if(!list.isEmpty()) {
                        final Project project = list.remove(0);
                        mImageFetcher.loadImage(new ImageFetcher.OnGetBitmapListener() {
                            @Override
                            public Bitmap getBitmap() {
                                return project.getPreviewThumb();
                            }

                            @Override
                            public String toString() {
                                return project.getLocation();
                            }
                        }, imageView);
                    }

                    row.addView(imageView);
                }

                viewHolder.container.addView(row);
            }

            viewHolder.textView.setText(name);
            viewHolder.textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    open();
                }
            });
            viewHolder.textView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final CustomDialog cd = new CustomDialog(ActivityProjects.this);
                    cd.show();
                    View vw = getLayoutInflater().inflate(R.layout.rename, null);
                    final EditText edit = (EditText)vw.findViewById(R.id.edit_name);
                    edit.setText(getName());
                    edit.selectAll();
                    cd.setView(vw);
                    cd.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = edit.getText().toString();
                            rename(newName);
                            cd.dismiss();
                        }
                    });
                    cd.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cd.dismiss();
                        }
                    });
                    return true;
                }
            });

            nameText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final CustomDialog cd = new CustomDialog(ActivityProjects.this);
                    cd.show();
                    View vw = getLayoutInflater().inflate(R.layout.rename, null);
                    final EditText edit = (EditText)vw.findViewById(R.id.edit_name);
                    edit.setText(getName());
                    edit.selectAll();
                    cd.setView(vw);
                    cd.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = edit.getText().toString();
                            rename(newName);
                            cd.dismiss();
                        }
                    });
                    cd.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cd.dismiss();
                        }
                    });
                    return true;
                }
            });

            if(view.getAnimation() != null) {
                view.getAnimation().cancel();
            }

            if(edit && !isProjectSelected(this)) {
                view.setScaleX(.9f);
                view.setScaleY(.9f);
                view.setAlpha(1/4f);
            } else {
                view.setScaleX(1);
                view.setScaleY(1);
                view.setAlpha(1);
            }
        }

        /**
         * Opening a folder switches the grid to its contents rather than launching the editor.
         */
        @Override
        public void open() {
            showFolder(this);
        }

        @Override
        public void export() {
        }

        @Override
        public void duplicate() {}

        /**
         * Deletes every member project from disk, removes the folder from the top level, saves the
         * order and refreshes.
         */
        @Override
        public void delete() {
            for(GalleryObject o : projects) {
                o.delete();
            }
            galleryObjects.remove(this);
            try {
                saveOrder();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            refresh();
        }

        @Override
        public void deletePrompt() {
            final CustomDialog d = new CustomDialog(ActivityProjects.this);
            d.show();
            d.setMessage(Strings.get(R.string.prompt_delete_folder_projects));
            d.setPositiveButton(Strings.get(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete();
                }
            });
            d.setNegativeButton(Strings.get(R.string.no), new OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
        }

        /**
         * Only the label changes, with no validation, since no directory is involved; it is
         * written to disk on the next saveOrder.
         */
        @Override
        public void rename(String newName) {
            name = newName;
            gridAdapter.notifyDataSetChanged();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            JSONArray json = new JSONArray();
            for(GalleryObject p : projects) {
                json.put(p.toJSON());
            }
            JSONObject folderJSON = new JSONObject();
            folderJSON.put(JSON_NAME, getName());
            folderJSON.put(JSON_PROJECT_FOLDER, json);
            return folderJSON;
        }

        /**
         * An empty folder counts as missing, so refresh drops it from the top level.
         */
        @Override
        public boolean exists() {
            return !projects.isEmpty();
        }

    }

    /**
     * State is switched before refresh so the grid fills with the folder's projects; tapping the
     * title then returns to the top level, and the group button turns into ungroup.
     */
    public void showFolder(ProjectFolder folder) {
        selectedFolder = folder;

        inFolder = true;
        refresh();

        title.setText(Strings.get(R.string.projects) + " | " + folder.name);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inFolder) {
                    hideFolder();
                }
            }
        });
        editGroup.setImageResource(R.drawable.ungroup);
        title.setAlpha(1);
        title.setVisibility(View.VISIBLE);
    }

    /**
     * Flags are cleared before refresh so the top level is what gets shown again.
     */
    public void hideFolder() {
        inFolder = false;

        selectedFolder = null;

        refresh();

        title.setText(Strings.get(R.string.projects));
        title.setOnClickListener(null);
        editGroup.setImageResource(R.drawable.folder);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JSON_PROJECTS, getProjectsJSON());

        return json;
    }

    /**
     * Projects and folders are serialised in galleryObjects order, which is exactly the order
     * loadOrder restores.
     */
    private JSONArray getProjectsJSON() throws JSONException {
        JSONArray array = new JSONArray();
        for(Object o : galleryObjects) {
            GalleryObject og = (GalleryObject) o;
            array.put(og.toJSON());
        }
        return array;
    }

    /**
     * An empty gallery writes nothing, leaving any existing file untouched. Closing the writer
     * also closes the stream; if opening the stream throws, there is nothing to close and the
     * exception propagates.
     */
    private void saveOrder() throws JSONException, IOException {
        if(galleryObjects == null || galleryObjects.isEmpty()) {
            return;
        }

        JSONObject json = toJSON();

        OutputStream out;
        Writer writer = null;
        try {
            out = FileManager.getFileOutputStream(FileManager.getProjectsPath(), "projects.json");
            writer = new OutputStreamWriter(out);
            writer.write(json.toString());
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Rebuilds the top-level order. Directories on disk are the source of truth; the saved JSON
     * only supplies order and grouping, and any new directories go to the front.
     */
    private void loadOrder() {
        List<Project> list = getProjects();
        // This local list shadows the field, so the field keeps its old content until the final
        // assembly below.
        List<GalleryObject> galleryObjects = new ArrayList<GalleryObject>();

        try {
            InputStream in = FileManager.getFile(FileManager.getProjectsPath(), "projects.json");
            // Without a saved file, the directory scan alone fixes the order.
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder jsonString = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        jsonString.append(line);
                    }
                } finally {
                    reader.close();
                }

                JSONObject json = (JSONObject)new JSONTokener(jsonString.toString()).nextValue();
                JSONArray array = json.getJSONArray(JSON_PROJECTS);
                for(int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if(object.has(JSON_PROJECT_FOLDER)) {
                        ProjectFolder folder = new ProjectFolder();
                        folder.name = object.getString(JSON_NAME);

                        JSONArray projects = object.getJSONArray(JSON_PROJECT_FOLDER);
                        for(int j = 0; j < projects.length(); j++) {
                            JSONObject folderObject = projects.getJSONObject(j);
                            Project project = new Project(folderObject.getString(JSON_PROJECT));
                            folder.projects.add(project);
                        }
                        galleryObjects.add(folder);
                    } else {
                        Project project = new Project(object.getString(JSON_PROJECT));
                        galleryObjects.add(project);
                    }
                }

                // Saved top-level projects whose directory is gone are dropped, and folders lose
                // missing members; a folder left empty stays here and is removed later by refresh.
                List<GalleryObject> removals = new ArrayList<GalleryObject>();
                for(GalleryObject o : galleryObjects) {
                    boolean found = false;
                    if(o instanceof ProjectFolder) {
                        ProjectFolder folder = (ProjectFolder)o;
                        List<GalleryObject> removals2 = new ArrayList<GalleryObject>();
                        for(GalleryObject p : folder.projects) {
                            found = false;
                            for(Object obj : list) {
                                GalleryObject og = (GalleryObject) obj;
                                if(p.getName().compareTo(og.getName()) == 0) {
                                    found = true;
                                    break;
                                }
                            }
                            if(!found) {
                                removals2.add(p);
                            }
                        }

                        for(GalleryObject p : removals2) {
                            folder.projects.remove(p);
                        }
                    } else {
                        for(Object obj : list) {
                            GalleryObject og = (GalleryObject) obj;
                            if(o.getName().compareTo(og.getName()) == 0) {
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            removals.add(o);
                        }
                    }
                }
                for(GalleryObject o : removals) {
                    galleryObjects.remove(o);
                }

                // Projects already placed by the saved order are taken out of the unsorted list
                List<GalleryObject> objects = new ArrayList<GalleryObject>();
                for(GalleryObject o : list) {
                    objects.add(o);
                }
                for(GalleryObject o : galleryObjects) {
                    if(o instanceof ProjectFolder) {
                        ProjectFolder folder = (ProjectFolder)o;
                        for(GalleryObject p : folder.projects) {
                            for(Object obj : objects) {
                                GalleryObject og = (GalleryObject) obj;
                                if(p.getName().compareTo(og.getName()) == 0) {
                                    list.remove(obj);
                                    break;
                                }
                            }
                        }
                    } else {
                        for(Object obj : objects) {
                            GalleryObject og = (GalleryObject) obj;
                            if(o.getName().compareTo(og.getName()) == 0) {
                                list.remove(obj);
                                break;
                            }
                        }
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Unsaved directories come first, then the saved order. Example: directories A, B, C with
        // saved [C, folder{A}] gives [B, C, folder{A}].
        this.galleryObjects.clear();
        for(GalleryObject o : list) {
            this.galleryObjects.add(o);
        }
        for(GalleryObject o : galleryObjects) {
            this.galleryObjects.add(o);
        }
    }

    /**
     * Strips a trailing numeric word, then returns the first of base, "base 1", "base 2", ... with
     * no directory under the projects path, creating it when asked; with "Project" and "Project 1"
     * taken, "Project 3" yields "Project 2".
     */
    public static String getNewProjectName(String base, boolean createDirectory) {
        String[] ss = base.split(" ");
        // A one-word base is never stripped, so "7" stays "7".
        if(ss.length > 1) {
            try {
                Integer.parseInt(ss[ss.length-1]);
                // This cuts the last space and the number after it.
                // For example, "Project 3" becomes "Project".
                base = base.substring(0, base.lastIndexOf(" "));
            } catch(Exception e) {}
        }
        base = base.trim();
        boolean done = false;
        for(int i = 0; !done; i++) {
            String filename;
            if(i > 0) {
                filename = base + " " + i;
            } else {
                filename = base;
            }
            if(!FileManager.directoryExists(FileManager.getProjectsPath(), filename)) {
                if(createDirectory) {
                    FileManager.createDirectory(FileManager.getProjectsPath(), filename);
                }
                return filename;
            }
        }
        return "";
    }

    /**
     * Enlarges a project into an overlay card filling previewContainer, with duplicate, share,
     * delete, ungroup and open actions, and reveals it with a circular animation when animate is
     * true.
     */
    public void show(final View v, final Project project, final boolean animate) {
        slideshow.pause();

        oldPreviewThumb = v;
        // Set before binding so bindViewHolder sees this project as the one enlarged and uses its
        // full-size preview.
        previewProject = project;
        smokeScreen.setVisibility(View.VISIBLE);

        previewContainer.removeAllViews();

        final View view = getLayoutInflater().inflate(R.layout.project_card, null);
        project.bindViewHolder(new ViewHolder(view));
        RevealFrameLayout popupContainer = new RevealFrameLayout(this);
        popupContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The wrapper consumes every touch so taps on the card never fall through to the grid
        // below.
        popupContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        popupContainer.addView(view);
        preview = popupContainer;

        // The source tile is hidden so the card appears to grow out of it.
        v.setVisibility(View.INVISIBLE);
        previewContainer.addView(preview);

        final int screenW = previewContainer.getWidth();
        final int screenH = previewContainer.getHeight();

        int m = Math.min(screenW, screenH);

        int[] oldLoc = new int[2];
        v.getLocationOnScreen(oldLoc);

        final int oldX = oldLoc[0];
        final int oldY = oldLoc[1];

        int[] newLoc = new int[2];
        previewContainer.getLocationOnScreen(newLoc);

        int newW = screenW;
        int newH = screenH;

        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        preview.setLayoutParams(params);

        View background = preview.findViewById(R.id.background);
        background.setBackgroundColor(Color.TRANSPARENT);

        final View options = preview.findViewById(R.id.options_bar);
        View name = preview.findViewById(R.id.name_bar);

        ImageView hintIcon = (ImageView) preview.findViewById(R.id.top_hint_type);
        hintIcon.setColorFilter(Color.WHITE);
        hintIcon.setImageResource(R.drawable.image);

        options.setVisibility(View.VISIBLE);
        name.setVisibility(View.VISIBLE);

        ImageView duplicate = (ImageView)preview.findViewById(R.id.duplicate);
        UIManager.setPressAction(duplicate);
        // Duplicate first collapses the card without animation and only then copies the project,
        // from the end callback of hide.
        duplicate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityProjects.this.hide(false, new OnClickListener() {
                    @Override
                    public void onClick(View v2) {
                        project.duplicate();
                    }
                });
            }
        });
        ImageView duplicateImage = (ImageView)preview.findViewById(R.id.duplicate_image);
        ImageView share = (ImageView)preview.findViewById(R.id.share);
        UIManager.setPressAction(share);
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareManager.launchShareOptions(ActivityProjects.this, project.location);
            }
        });
        ImageView shareImage = (ImageView)preview.findViewById(R.id.share_image);
        View shareTile = (View) preview.findViewById(R.id.share_tile);

        // Sharing is offered only when the project had a full-size preview at construction.
        if(project.hasFullPreview) {
            shareTile.setVisibility(View.VISIBLE);
        } else {
            shareTile.setVisibility(View.GONE);
        }

        ImageView delete = (ImageView)preview.findViewById(R.id.delete);
        UIManager.setPressAction(delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                project.deletePrompt();
            }
        });
        ImageView deleteImage = (ImageView)preview.findViewById(R.id.delete_image);

        View ungroupTile = (View)preview.findViewById(R.id.ungroup_tile);
        ImageView ungroup = (ImageView)preview.findViewById(R.id.ungroup);
        if(inFolder) {
            ungroupTile.setVisibility(View.VISIBLE);
            UIManager.setPressAction(ungroup);
            // Moves the project out of the open folder to just after the folder at the top level;
            // if that empties the folder, the folder is removed and the view returns to the top
            // level.
            ungroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityProjects.this.hide(false, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    int index = selectedFolder.projects.indexOf(project);
                    GalleryObject object = selectedFolder.projects.get(index);
                    selectedFolder.projects.remove(object);

                    int folderIndex = galleryObjects.indexOf(selectedFolder);
                    galleryObjects.add(folderIndex+1, object);
                    if(selectedFolder.projects.isEmpty()) {
                        galleryObjects.remove(selectedFolder);
                        hideFolder();
                    }

                    refresh();
                }
            });
        } else {
            ungroupTile.setVisibility(View.GONE);
        }

        ImageView ungroupImage = (ImageView)preview.findViewById(R.id.ungroup_image);

        ImageView previewThumb = (ImageView)preview.findViewById(R.id.preview);
        UIManager.setPressAction(previewThumb);

        previewThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Tapping the large preview opens the project in the editor.
        previewThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                project.open();
            }
        });

        final View smallNameBar = preview.findViewById(R.id.small_name_bar);
        smallNameBar.setVisibility(View.GONE);
        final TextView nameText = (TextView)preview.findViewById(R.id.name);
        nameText.setTextColor(Color.WHITE);

        BitmapFactory.decodeFile(project.getLocation());
        duplicateImage.setColorFilter(-1);
        shareImage.setColorFilter(-1);
        deleteImage.setColorFilter(-1);
        ungroupImage.setColorFilter(-1);
        view.setBackgroundColor(0xFF888888);

        float x = touchView.getX();
        float y = touchView.getY();

        // r is the largest distance from the touch view's position to a corner of the container,
        // so the reveal covers the whole card; it starts at 0.8*r, keeping the effect short.
        float dx = Math.max(UsefulMethods.dist(x, y, 0, 0), UsefulMethods.dist(x, y, newW, 0));
        float dy = Math.max(UsefulMethods.dist(x, y, 0, newH), UsefulMethods.dist(x, y, newW, newH));

        float r = Math.max(dx, dy);

        float start = r*.8f;
        float end = r;

        // During the 360 ms reveal both thumbnail loading and the slideshow are paused and then
        // resumed at its end.
        if(animate) {
            SupportAnimator animator1 = ViewAnimationUtils.createCircularReveal(view, (int)x, (int)y, start, end);
            animator1.setInterpolator(new DecelerateInterpolator(2f));
            animator1.setDuration(360);
            animator1.addListener(new SupportAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart() {
                    mImageFetcher.setPauseWork(true);
                    slideshow.pause();
                }

                @Override
                public void onAnimationEnd() {
                    slideshow.play();
                    mImageFetcher.setPauseWork(false);
                }

                @Override
                public void onAnimationCancel() {}

                @Override
                public void onAnimationRepeat() {}
            });

            animator1.start();
        }
    }

    /**
     * Shrinks the card back onto the tile it came from by interpolating size and position; when no
     * preview is open it only clears the references, and the listener is not called.
     */
    public void hide(boolean animate, final OnClickListener listener) {
        if(slideshow != null) {
            slideshow.pause();
        }
        final View v = oldPreviewThumb;
        if(v != null && preview != null) {
            smokeScreen.setVisibility(View.GONE);

            int[] newLoc = new int[2];
            v.getLocationOnScreen(newLoc);

            final int newW = v.getWidth();
            final int newH = v.getHeight();

            final int newX = newLoc[0];
            final int newY = newLoc[1];

            int[] oldLoc = new int[2];
            preview.getLocationOnScreen(oldLoc);

            final int oldW = preview.getWidth();
            final int oldH = preview.getHeight();

            final int oldX = oldLoc[0];
            final int oldY = oldLoc[1];

            final ViewGroup.LayoutParams params = preview.getLayoutParams();

            ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1f);
            // A duration of 0 still runs through the animator, so the end callback, and with it
            // the listener, fires in both modes.
            animator.setDuration(animate ? 80 : 0);
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Linear blend from card to tile; at f = 0.5 a 1000 px card shrinking to a 300
                    // px tile is 650 px wide.
                    float f = (Float) animation.getAnimatedValue();
                    float newHeight = oldH + (newH - oldH) * f;
                    float newWidth = oldW + (newW - oldW) * f;

                    float newTX = (oldX + (newX - oldX) * f);
                    float newTY = (oldY + (newY - oldY) * f);

                    params.height = (int)newHeight;
                    params.width = (int)newWidth;


                    preview.setLayoutParams(params);
                    preview.setTranslationX(newTX);
                    preview.setTranslationY(newTY);
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mImageFetcher.setPauseWork(true);
                }

                // The listener runs first, while the tile is still passed in, then the tile
                // reappears and the preview state is cleared.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(listener != null) {
                        listener.onClick(v);
                    }
                    v.setVisibility(View.VISIBLE);
                    previewContainer.removeAllViews();
                    oldPreviewThumb = null;
                    previewProject = null;
                    slideshow.play();
                    mImageFetcher.setPauseWork(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            animator.start();

            // Options and the large name bar are hidden right away so only the image shrinks,
            // cropped like a grid tile.
            View options = preview.findViewById(R.id.options_bar);
            View name = preview.findViewById(R.id.name_bar);
            options.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            ImageView previewThumb = (ImageView) preview.findViewById(R.id.preview);
            previewThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            previewThumb.setPadding(0, 0, 0, 0);

            View smallNameBar = preview.findViewById(R.id.small_name_bar);
            smallNameBar.setVisibility(View.VISIBLE);
        } else {
            oldPreviewThumb = null;
            preview = null;
        }
    }

    /**
     * Adds only in edit mode and never twice; it does not notify the adapter.
     */
    public void selectProject(GalleryObject o) {
        if(edit && !isProjectSelected(o)) {
            selectedProjects.add(o);
        }
    }

    /**
     * Toggles the item and rebinds just its row, found by its index in the displayed list, so its
     * dimming updates.
     */
    public void selectOrUnselectProject(GalleryObject o) {
        if(edit) {
            if(isProjectSelected(o)) {
                unselectProject(o);
            } else {
                selectedProjects.add(o);
            }
            gridAdapter.notifyItemChanged(gridAdapter.list.indexOf(o));
        }
    }

    public void unselectProject(GalleryObject o) {
        if(edit) {
            selectedProjects.remove(o);
        }
    }

    /**
     * Outside edit mode nothing counts as selected, whatever selectedProjects still holds.
     */
    public boolean isProjectSelected(GalleryObject o) {
        if(!edit) {
            return false;
        }
        return selectedProjects.contains(o);
    }

    /**
     * Every call clears the selection, even edit(true) while already editing; the pop-in animation
     * plays only on an actual change of mode. The floating button and the edit bar swap
     * visibility, and all tiles rebind to apply the dimming.
     */
    public void edit(boolean b) {
        boolean editing = edit;
        edit = b;
        selectedProjects.clear();

        if(edit) {
            if(!editing) {
                editOptions.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_in_buttons));
            }
            newProject.setVisibility(View.GONE);
            editOptions.setVisibility(View.VISIBLE);
        } else {
            if(editing) {
                newProject.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_in_buttons));
            }
            newProject.setVisibility(View.VISIBLE);
            editOptions.setVisibility(View.GONE);
        }

        gridAdapter.notifyDataSetChanged();
    }

}
