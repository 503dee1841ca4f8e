/*
 * Shows a full-width image slideshow that pans each picture vertically, cross-fades to the next
 * one, and can be dragged, tapped or flung between full-screen height and a small collapsed
 * height. The constructor fades in the last cached picture and starts a background fetch of a JSON
 * list of entries. Once the list is parsed, changeImage downloads the next entry's image to disk,
 * and the finished task hands the bitmap to fadeIn. draw advances all animation state by a fixed
 * step per frame and keeps redrawing itself until pause is called. Height changes go through the
 * layout params, and progress is reported to a SlideshowListener.
 */
package com.dalvetec.design.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.dalvetec.idfree.ActivityOnlineGallery;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.image.ImageCache;
import com.dalvetec.infinitestudio.image.Utils;
import com.dalvetec.infinitestudio.interpolators.AccelDecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives gesture callbacks from its own detector, and the values those callbacks return decide
 * whether onTouchEvent also runs its drag-resize code.
 */
public class SlideshowView extends View implements GestureDetector.OnGestureListener {

	private static final String PREF_SLIDESHOW_LAST = "PREF_SLIDESHOW_LAST";
	/**
	 * Entries parsed from the fetched list, cycled through by index, which stays below the list
	 * size once the list is non-empty.
	 */
	private List<ActivityOnlineGallery.PainterBean> showcases = new ArrayList<ActivityOnlineGallery.PainterBean>();
	/**
	 * Non-null while a download runs; changeImage starts no new download until the task's
	 * onPostExecute clears it.
	 */
	private AsyncTask<String, Void, Bitmap> changingTask;
	private int index = 0;
	private BitmapDrawable image;
	private int imageW, imageH;
	/**
	 * Pan position of the current image, kept between -1 and 0; direction gives the sign of each
	 * frame's step.
	 */
	private float scroll = 0;
	private float direction = -1; //-1 or 1
	
	/**
	 * Image being faded in over the current one, null when no fade runs; its scroll bounces
	 * between -1 and 0 instead of asking for a new image.
	 */
	private BitmapDrawable newImage;
	private int newImageW, newImageH;
	private float newScroll = 0;
	private float newDirection = -1; //-1 or 1
	/**
	 * Opacity of newImage, raised by 0.01 per frame, so a fade lasts about 100 frames.
	 */
	private float fadeIn = 0;
	
	private boolean showing = true;
	private Interpolator interp = new AccelDecelInterpolator(4);
	private boolean pause = false;	
	

	/**
	 * Screen size in pixels; maxHeight is the expanded height and the top end of the pull-down
	 * fraction.
	 */
	private int maxHeight, maxWidth;
	/**
	 * Finger position and view height at ACTION_DOWN; a move sets the height to startHeight plus
	 * the finger's travel.
	 */
	private float downY;
	private int startHeight;
	private ValueAnimator animator;
	private SlideshowListener listener;
	private GestureDetectorCompat mDetector;
	private TextView nameView;
	private SharedPreferences prefs;
	
    /**
     * Fling limits in pixels and pixels per second; both must be exceeded for a vertical fling to
     * expand or collapse the view.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	public SlideshowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        maxHeight = dm.heightPixels;
        maxWidth = dm.widthPixels;
        
		mDetector = new GestureDetectorCompat(context,this);

		//start with the last shown image
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The path is saved by RetrieveImageTask after each successful decode; a missing file
		// decodes to null and is skipped.
		String loc = prefs.getString(PREF_SLIDESHOW_LAST, null);
		if (loc != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(loc);
			if (bitmap != null) {
				fadeIn(bitmap);
			}
		}
        
        index = 0;
		new getShowcaseTask().execute();
	}

	@Override
	public void draw(Canvas canvas) {
		int highlight = Colors.DARK;
		int w = getWidth(), h = getHeight();
		if (image != null) {
			// Cover scaling picks the larger of the width fit and the height fit so the image
			// fills the view. For a 1000x2000 image in a 1080x600 view, s is 1.08, the scaled
			// height 2160 exceeds 600, and dh is -1560, giving startScroll 624 and maxScroll
			// -1248.
			float s = (float)w / imageW;
			if (imageH * s < h) s = (float)h / imageH;
			float dh = h - imageH * s;
			float startScroll = -dh * 0.4f;
			float maxScroll = dh * 0.8f;
			// Each frame moves the pan by 0.001, so going from 0 to -1 takes about 1000 frames.
			// The next download starts once scroll leaves the range from -1 to 0.
			scroll = scroll + direction * 0.001f;
			// In the example above, an interpolated value of 0 gives a translate of 624 and a
			// value of 1 gives -624.
			float translate = startScroll + interp.interpolate(1, Math.abs(scroll),1) * maxScroll;
			// Wrapping jumps scroll to the opposite end, so a pan with direction -1 restarts at 0
			// and one with direction 1 restarts at -1, and each wrap asks for the next image.
			if (scroll < -1f) {
				scroll = 0f;
				changeImage();
			} else if (scroll > 0f) {
				scroll = -1f;
				changeImage();
			}
			float cx = w / 2f, cy = h / 2f;
			float iw = imageW * s, ih = imageH * s;
			image.setBounds((int)(cx - iw / 2f),(int)(cy - ih / 2f),(int)(cx + iw / 2f),(int)(cy + ih / 2f));
			canvas.save();
			canvas.translate(0, translate);
			image.draw(canvas);
			canvas.restore();
		} else {
			// Without an image, the view is filled with a flat dark colour until the first bitmap
			// arrives.
			canvas.drawColor(highlight);
		}
		
		if (newImage != null) {
			float s = (float)w / newImageW;
			if (newImageH * s < h) s = (float)h / newImageH;
			float dh = h - newImageH * s;
			float startScroll = -dh * 0.4f;
			float maxScroll = dh * 0.8f;
			newScroll = newScroll + newDirection * 0.001f;
			float alpha = (0.5f - newScroll) / 0.5f;
			alpha = Math.abs(alpha);
			float translate = startScroll + interp.interpolate(1, Math.abs(newScroll),1) * maxScroll;
			// Unlike the current image, the fading image reverses direction at either end instead
			// of requesting a change.
			if (newScroll > 0) {
				newScroll = 0f;
				newDirection *= -1f;
			}
			if (newScroll < -1f) {
				newScroll = -1f;
				newDirection *= -1f;
			}
			fadeIn = fadeIn + 0.01f;
			if (fadeIn > 1f) {
				fadeIn = 1f;
			}
			float cx = w / 2f, cy = h / 2f;
			float iw = newImageW * s, ih = newImageH * s;
			newImage.setBounds((int)(cx - iw / 2f),(int)(cy - ih / 2f),(int)(cx + iw / 2f),(int)(cy + ih / 2f));
			newImage.setAlpha((int)(fadeIn * 255));
			canvas.save();
			canvas.translate(0, translate);
			newImage.draw(canvas);
			canvas.restore();
			// Once fully opaque, the new image becomes the current one and keeps its pan position
			// and direction, so the motion continues without a jump.
			if (fadeIn >= 1f) {
				image = newImage;
				imageW = newImageW;
				imageH = newImageH;
				scroll = newScroll;
				direction = newDirection;
				
				fadeIn = 0f;
				newImage = null;
			}
		}
		
		// The shorter the view is relative to Camera.screen_h, the darker the overlay. At half
		// that height alpha is 0.5 and the overlay alpha is 120; at full height it is 100, and at
		// zero height it is 140.
		float alpha = (float)h / Camera.screen_h;
		if (alpha > 1f) alpha = 1f;
		canvas.drawColor(Color.argb((int)((1f - alpha) * 40 + 100), 0, 0, 0));
		
		// Each draw requests the next frame. All steps are per frame, so the animation speed
		// follows the frame rate.
		if (!pause) invalidate();
	}
	
	private void changeImage() {
		// Does nothing while a download runs or before the list arrives. The artist name is set
		// when the download starts, before the picture fades in. With three entries, index goes 0,
		// 1, 2, 0.
		if (changingTask == null && !showcases.isEmpty()) {
			ActivityOnlineGallery.PainterBean showcase = showcases.get(index);
			changingTask = new RetrieveImageTask().execute(showcase.getImageUrl());
			index++;
            index %= showcases.size();
            if (nameView != null) nameView.setText(showcase.artist);
		}
	}
	
	/**
	 * Replaces the current image at once, with no fade, and keeps the current pan position.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			image = new BitmapDrawable(getResources(),bitmap);
			imageW = bitmap.getWidth();
			imageH = bitmap.getHeight();
			
			postInvalidate();
		}
	}
	
	/**
	 * Starts a cross-fade to the bitmap and restarts any fade already in progress. The new pan
	 * runs opposite to the current one: with direction -1, newDirection is 1 and newScroll starts
	 * at -1.
	 */
	public void fadeIn(Bitmap bitmap) {
		if (bitmap != null) {
			fadeIn = 0f;
			newImage = new BitmapDrawable(getResources(), bitmap);
			newImageW = bitmap.getWidth();
			newImageH = bitmap.getHeight();
			newDirection = -direction;
			if (newDirection < 0f) newScroll = 0f;
			else newScroll = -1f;
			
			postInvalidate();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Gestures the detector consumes (taps and qualifying flings) end here. onDown and
        // onScroll return false, so ACTION_DOWN and move events reach the drag code below.
        if (mDetector.onTouchEvent(event)) {
        	return true;
        }
		
		int action = event.getAction();
		ViewGroup.LayoutParams params = getLayoutParams();
		// MATCH_PARENT is a negative constant, so it is replaced by the screen height before being
		// used as a number.
		if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) params.height = maxHeight;
		int minHeight = getResources().getDimensionPixelSize(R.dimen.title_cover_size_small);
		if (action == MotionEvent.ACTION_DOWN) {
			// Cancelling a running show or hide lets the finger take over. The animator's end
			// callback still fires, so the listener gets onStop before this onStart.
			if (animator != null) animator.cancel();
			if (listener != null) listener.onStart();
			downY = event.getY();
			startHeight = params.height;
		} else if (action == MotionEvent.ACTION_MOVE) {
			int newHeight = (int) (startHeight + event.getY() - downY);
			if (newHeight < minHeight) newHeight = minHeight;
			params.height = newHeight;
			// Fraction of the way from collapsed to full height: 0 at minHeight, 1 at maxHeight.
			if (listener != null) listener.onPullDown((float)(newHeight - minHeight) / (maxHeight - minHeight));
			setLayoutParams(params);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// On release, the view snaps open if the finger ends below half the screen height in
			// view coordinates; otherwise it collapses.
			if (event.getY() > maxHeight / 2f) show();
			else hide();
		}
		return true;
	}

	@Override
    public boolean onDown(MotionEvent event) {
        // Returning false leaves ACTION_DOWN unconsumed, so onTouchEvent records the drag start.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	//click
    	if (showing) {
            hide();
        } else {
        	show();
        }
        // Returning true on the tap's ACTION_UP skips the snap-by-position code in onTouchEvent.
        return true;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // e1 is the down event and e2 the latest one, so a positive e1 minus e2 means upward
        // travel.
        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {  //Bottom to top
        	hide();
        	return true;
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { //Top to bottom
        	show();
        	return true;
        } 
        return false;
    }
    
	public void show() {
        // While any animation is running, whether show or hide, the call is ignored and that
        // animation finishes.
        if (animator != null && animator.isRunning()) ;
        else {
        	if (listener != null) listener.onStart();
    		final int minHeight = getResources().getDimensionPixelSize(R.dimen.title_cover_size_small);
        	showing = true;
            final ViewGroup.LayoutParams params = getLayoutParams();
            // FloatEvaluator accepts the boxed int heights as Numbers and yields Float values,
            // hence the cast in the update listener.
            animator = ValueAnimator.ofObject(new FloatEvaluator(), params.height, maxHeight);
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animator) {
					float newHeight = (Float) animator.getAnimatedValue();
					params.height = (int) newHeight;
					if (listener != null) listener.onPullDown((float)(newHeight - minHeight) / (maxHeight - minHeight));
					setLayoutParams(params);
				}
        	});
            animator.addListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animation) {}
				public void onAnimationRepeat(Animator animation) {}
				public void onAnimationEnd(Animator animation) {
					if (listener != null) listener.onStop();
					
				}
				public void onAnimationCancel(Animator animation) {}
        	});
            animator.start();
        }	
	}
	
	/**
	 * Unlike show, hide always starts a new animation toward the collapsed height and replaces the
	 * animator reference.
	 */
	public void hide() {
		if (listener != null) listener.onStart();
		final int minHeight = getResources().getDimensionPixelSize(R.dimen.title_cover_size_small);
        showing = false;
		final ViewGroup.LayoutParams params = getLayoutParams();
		if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) params.height = maxHeight;
		animator = ValueAnimator.ofObject(new FloatEvaluator(), params.height, minHeight);
		animator.setDuration(1000);
		animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animator) {
				float newHeight = (Float) animator.getAnimatedValue();
				params.height = (int) newHeight;
				if (listener != null) listener.onPullDown((float)(newHeight - minHeight) / (maxHeight - minHeight));
				setLayoutParams(params);
			}
    	});
        animator.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {}
			public void onAnimationRepeat(Animator animation) {}
			public void onAnimationEnd(Animator animation) {
				if (listener != null) listener.onStop();
				
			}
			public void onAnimationCancel(Animator animation) {}
    	});
        animator.start();
	}
	
	
	public void setSlideshowListener(SlideshowListener l) {
		listener = l;
	}
	
	/**
	 * onStart is called when a drag or animation begins, onPullDown with the collapsed-to-full
	 * fraction on each height change, and onStop when an animation ends.
	 */
	public interface SlideshowListener {
		public void onPullDown(float alpha);
		public void onStart();
		public void onStop();
	}
	
	/**
	 * Stops draw from requesting further frames, so all animation state freezes where it is.
	 */
	public void pause() {
		pause = true;
	}
	
	/**
	 * postInvalidate restarts the frame loop that draw stopped.
	 */
	public void play() {
		pause = false;
		postInvalidate();
	}

	/**
	 * The screen size is refreshed only while the view is expanded; a collapsed view keeps the
	 * previous maxHeight.
	 */
	public void handleConfigurationChange() {
		if (showing) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics dm = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(dm);
	        maxHeight = dm.heightPixels;
	        maxWidth = dm.widthPixels;
		}
	}

	public boolean isShowing() {
		return showing;
	}
	
	
	public class getShowcaseTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;
        JSONObject json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("https://www.showcase.example/users/getshowcase_design.php");
                URLConnection connection = url.openConnection();

                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                }
                json = new JSONObject(builder.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			if (json != null) {
				try {
	            	// Expects responseData.results to be an array of entries. A missing key is
	            	// only logged, and changeImage then does nothing while the list is empty.
	            	JSONArray resultArray = json.getJSONObject("responseData").getJSONArray("results");
	            	ArrayList<Object> listImages = getImageList(resultArray);
	            	if (listImages != null) {
	            		for (Object ob : listImages) showcases.add((ActivityOnlineGallery.PainterBean)ob);
	            	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				changeImage();
			}
        }
    }
	
	class RetrieveImageTask extends AsyncTask<String, Void, Bitmap> {
		@SuppressLint("NewApi")
		@Override
		protected Bitmap doInBackground(String... params) {
            String url = params[0];
            // The file is named by ImageCache.hashKeyForDisk of the URL, so an image already saved
            // under that name is read from disk instead of downloaded.
            String filename = ImageCache.hashKeyForDisk(url);
            String loc = FileManager.getFilePath(FileManager.getExtraPath(), filename);

            if (!FileManager.fileExists(FileManager.getExtraPath(), filename)) {
            	try {
            		InputStream is = new URL(url).openStream();
            		try {
    					OutputStream os = new FileOutputStream(new File(loc));
    					try {
    						Utils.CopyStream(is, os);
    					} finally {
    						os.close();
    					}
            		} finally {
            			is.close();
            		}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failed copy deletes the partly written file, so the next attempt downloads
					// it again instead of decoding a truncated file.
					new File(loc).delete();
				}
            }
            // Null when the file is missing or cannot be decoded; fadeIn ignores a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(loc);
            
            //remember
            if (bitmap != null) prefs.edit().putString(PREF_SLIDESHOW_LAST, loc).commit();

            return bitmap;
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Clearing the task lets the next wrap of the pan start another download; a null
			// bitmap leaves the current image showing.
			changingTask = null;
			// Starts the fade on the UI thread, where draw reads the image fields.
			fadeIn(bitmap);
		}
	}

	/**
	 * Maps each result to a PainterBean. tbUrl, url and source are required, and one entry missing
	 * any of them makes the whole method return null. id and loves are optional, and each loves
	 * element must have a user.
	 */
	public ArrayList<Object> getImageList(JSONArray resultArray) {		
		ArrayList<Object> listImages = new ArrayList<Object>();
		ActivityOnlineGallery.PainterBean bean = null;
        JSONObject obj;
        final AccountInfo info = new AccountInfo(getContext());
		try {
			for (int i = 0; i < resultArray.length(); i++) {
				obj = resultArray.getJSONObject(i);
				bean = new ActivityOnlineGallery.PainterBean();
				if (obj.has("id")) bean.setId(obj.getString("id"));
				bean.setThumbUrl(obj.getString("tbUrl"));
				bean.setImageUrl(obj.getString("url"));	
				bean.setArtist(obj.getString("source"));	
				// Marked owned only when someone is logged in and the account name equals the
				// artist exactly.
				bean.owned = info.isUserLoggedIn() && info.getName().compareTo(bean.artist) == 0;
				if (obj.has("loves")) {
					JSONArray lovesArray = obj.getJSONArray("loves");
					for (int l = 0; l < lovesArray.length(); l++) {
						String user = lovesArray.getJSONObject(l).getString("user");
						bean.addLove(user);
					}
				}

				listImages.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listImages = null;
		}
		
		return listImages;
	}

	/**
	 * Optional label that gets the artist of each image when its download starts.
	 */
	public void setNameView(TextView tv) {
		nameView = tv;
	}
	
}
