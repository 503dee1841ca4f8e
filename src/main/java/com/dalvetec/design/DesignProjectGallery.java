/*
 * Runs the design app's project gallery: it wires the new-project buttons, opens a chosen project
 * with a transition animation and hands control to the main screen. A blank project opens the main
 * screen with no project. A photo project first asks the user for an image source. Each source
 * except search stores a target path under FILE_PATH in the shared preferences and starts another
 * activity for a result. handleResult resets shared canvas and sketchbook state for a new named
 * project before opening the main screen. open either grows the tapped thumbnail to fill the
 * container while fading the gallery, or just fades the gallery, and calls finish when the
 * animation ends.
 */
package com.dalvetec.design;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityClipboard;
import com.dalvetec.infinitestudio.sketchbook.Sketchbook;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DesignProjectGallery extends ProjectGallery {

    @Override
    protected void setupNewProjectOptions() {
        // The blank-project button only shows the new-project prompt; the work happens in the
        // click listener passed to it.
        View newBlankButton = container.findViewById(R.id.new_blank_button);
        UIManager.setPressAction(newBlankButton);
        newBlankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewProjectManager.show(activity, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any leftover temp entry under the projects path is deleted before the
                        // main screen opens with no project.
                        FileManager.delete(FileManager.getProjectsPath(), "temp");
                        openMain(null);
                    }
                });
            }
        });

        View newPhotoButton = container.findViewById(R.id.new_photo_button);
        UIManager.setPressAction(newPhotoButton);
        newPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The temp entry is deleted as soon as the button is pressed, before any source is
                // chosen; cancelling the dialog still leaves it deleted.
                FileManager.delete(FileManager.getProjectsPath(), "temp");
                List<MenuOption> options = new ArrayList<>();
                CustomDialog dialog = new CustomDialog(activity);

                options.add(new MenuOption(Strings.get(R.string.gallery), 1, R.drawable.gallery) {
                    @Override
                    public void onClicked() {
                        dialog.dismiss();
                        // A fresh path is created under the temp extra area, and commit() writes
                        // it to the preferences synchronously, so FILE_PATH is already stored when
                        // the picker activity starts.
                        String inFileName = FileManager.getNewExtraPath("temp");
                        Main.prefs.edit().putString("FILE_PATH", inFileName).commit();
                        // Only images can be picked, and the output extra carries a FileProvider
                        // URI for the target file under the app's provider authority.
                        Intent photoPickerIntent = new Intent();
                        //ONLY IMAGES SUPPORTED
                        photoPickerIntent.putExtra("output", FileProvider.getUriForFile(
                                activity, "com.dalvetec.idfree.provider", new File(inFileName)));
                        photoPickerIntent.setType("image/*");
                        // Above API 19 the document picker is requested; older versions use
                        // ACTION_GET_CONTENT.
                        if(Build.VERSION.SDK_INT > 19){
                            photoPickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                        }else{
                            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        }
                        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        photoPickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        // If no activity handles ACTION_OPEN_DOCUMENT, the same intent is sent
                        // again with ACTION_GET_CONTENT.
                        try {
                            // Request codes tell the results apart: 10 for gallery, 11 for camera
                            // and 13 for clipboard.
                            activity.startActivityForResult(photoPickerIntent, 10);
                        } catch (ActivityNotFoundException ex) {
                            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                            activity.startActivityForResult(photoPickerIntent, 10);
                        }
                    }
                });
                options.add(new MenuOption(Strings.get(R.string.camera), 2, R.drawable.camera_2) {
                    @Override
                    public void onClicked() {
                        dialog.dismiss();
                        String inFileName = FileManager.getNewExtraPath("temp");
                        Main.prefs.edit().putString("FILE_PATH", inFileName).commit();
                        // The camera writes its capture to the URI passed in the output extra,
                        // which points at the path just stored in FILE_PATH.
                        Intent photoPickerIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        photoPickerIntent.putExtra("output", FileProvider.getUriForFile(
                                activity, "com.dalvetec.idfree.provider", new File(inFileName)));
                        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivityForResult(photoPickerIntent, 11);
                    }
                });
                options.add(new MenuOption(Strings.get(R.string.search), 3, R.drawable.search) {
                    @Override
                    public void onClicked() {
                        dialog.dismiss();
                        // Search does not touch FILE_PATH here; it passes "temp" to
                        // ImageRetriever.
                        ImageRetriever.launchGoogleSearch(activity, "temp");
                    }
                });
                // The clipboard source is offered only when the essentials purchase is present.
                if (PurchaseManager.hasEssentials()) {
                    options.add(new MenuOption(Strings.get(R.string.clipboard), 2, R.drawable.clipboard) {
                        @Override
                        public void onClicked() {
                            dialog.dismiss();
                            String inFileName = FileManager.getNewExtraPath("temp");
                            Main.prefs.edit().putString("FILE_PATH", inFileName).commit();
                            Intent intent = new Intent(activity, ActivityClipboard.class);
                            activity.startActivityForResult(intent, 13);
                        }
                    });
                }

                dialog.show();
                // The options are handed to the dialog after show() has been called on it.
                dialog.setOptions(options);
            }
        });
    }

    @Override
    protected Project getProject(String name) {
        return new DesignProject(name);
    }

    @Override
    protected void open(final Project project) {

        Main.handler.sendEmptyMessage(235);

        // The gallery is found by its tag. Without it, finish runs at once with no animation.
        final View scrollView = container.findViewWithTag("TAG_GALLERY");
        if (scrollView == null) {
            finish();
            return;
        }

        // If either the preview row or its thumbnail reference is missing, both are cleared and
        // only a 120 ms fade of the gallery runs.
        if (oldPreviewThumb == null || preview == null) {
            oldPreviewThumb = null;
            preview = null;
            //Just fade the gallery out
            ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1f);
            animator.setDuration(120);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    // The value goes from 0 to 1, so the gallery alpha goes from 1 to 0.
                    float fraction = (float) valueAnimator.getAnimatedValue();
                    scrollView.setAlpha(1f - fraction);
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            animator.start();

            return;
        }


        // The container's screen position is read only to work out the translation; the start
        // offset is zero because the thumbnail starts where it already is.
        int[] location = new int[2];
        container.getLocationOnScreen(location);
        final int originX = 0;
        final int originY = 0;
        // The thumbnail's target size is the whole container.
        final int newW = container.getWidth();
        final int newH = container.getHeight();

        int[] previewLocation = new int[2];
        final ImageView previewThumb = preview.findViewById(R.id.preview);
        previewThumb.getLocationOnScreen(previewLocation);
        final int oldW = previewThumb.getWidth();
        final int oldH = previewThumb.getHeight();
        // These translations move the thumbnail's top-left corner to the container's top-left.
        // For example, a thumbnail at (300, 500) in a container at (0, 0) gets (-300, -500).
        final int newX = location[0] - previewLocation[0];
        final int newY = location[1] - previewLocation[1];

        // The same LayoutParams object is changed and re-applied on every frame, so the thumbnail
        // is laid out again at each size.
        final ViewGroup.LayoutParams params = previewThumb.getLayoutParams();

        // The gallery stays fully opaque for the first 80% of the animation and fades out over the
        // last 20%.
        final float centerAnimate = 0.80f;

        ValueAnimator scroll = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1f);
        scroll.setDuration(320);
        scroll.setInterpolator(new DecelerateInterpolator(2f));
        scroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float fraction = (float) valueAnimator.getAnimatedValue();
                // Size and offset are linear blends. For example, oldW 200, newW 1000 at fraction
                // 0.5 gives a width of 600.
                float h = oldH + (newH - oldH) * fraction;
                float w = oldW + (newW - oldW) * fraction;
                float x = originX + (newX - originX) * fraction;
                float y = originY + (newY - originY) * fraction;

                params.height = (int) h;
                params.width = (int) w;
                previewThumb.setLayoutParams(params);

                previewThumb.setTranslationX(0 + x);
                previewThumb.setTranslationY(0 + y);

                // Example: at fraction 0.9, (0.9 - 0.8) / 0.2 = 0.5, so the gallery alpha is
                // 0.5.
                float alphaFraction = fraction < centerAnimate ? 0 : (fraction - centerAnimate) * 1f / (1f - centerAnimate);
                scrollView.setAlpha(1f - alphaFraction);

            }
        });
        scroll.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Finishing happens only after the grow animation completes.
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        scroll.start();


    }

    @Override
    protected void backup(Project project) {
        // Backup does nothing for design projects.
        ;
    }

    @Override
    protected boolean supportsGoogleDrive() {
        // Google Drive is turned off for this gallery.
        return false;
    }

    @Override
    protected void share(Project project) {
        // Sharing is delegated to ShareManager by project name.
        ShareManager.launchShareOptions(activity, project.getName());
    }

    public void handleResult(Intent data) {
        // The incoming intent is parked in a static field on ActivityMain and the static canvas
        // bounds are cleared, so the next main screen starts from this data.
        ActivityMain.shareIn = data;
        CanvasView.bounds = null;
        String name = getNewProjectName(true);
        // The new name is written to the preferences and to Main.projectName before the
        // sketchbook's images are cleared and the main screen opens.
        Main.prefs.edit().putString("PREF_PROJECT_NAME", name).commit();
        Main.projectName = name;
        Sketchbook.images.clear();
        openMain(null);
    }

    /**
     * Opening a DesignProject shows the main screen with this project and then posts message 2 to
     * the shared handler.
     */
    public class DesignProject extends Project {

        DesignProject(String name) {
            super(name);
        }

        @Override
        protected void finishOpening() {
            openMain(this);
            Main.handler.sendEmptyMessage(2);
        }

    }

}
