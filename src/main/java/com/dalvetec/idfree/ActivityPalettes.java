/*
 * Shows colour palettes in three swipeable tabs: saved palettes read from files, and the newest
 * and the popular palettes from ColourLovers. Static fields hold the current activity, the
 * progress and empty-text views, the image fetcher and the selected tab, so the static nested
 * fragments and adapter can reach them. Typing a search and pressing Enter fetches matching
 * palettes into the two online tabs, and an empty search reloads every tab. Tapping a palette adds
 * its colours to ColorHistory, calls ColorBook.save with its title, fires the static listener and
 * closes the activity.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorHistory;
import com.dalvetec.infinitestudio.color.ColourLovers;
import com.dalvetec.infinitestudio.image.ImageCache;
import com.dalvetec.infinitestudio.image.ImageFetcher;
import com.dalvetec.infinitestudio.image.RecyclingImageView;
import com.dalvetec.infinitestudio.ui.PagerSlidingTabStrip;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ActivityPalettes extends FragmentActivity {
	
	/**
	 * Read by the nested fragments and PaletteAdapter, including the PalettesFragment field
	 * initializer that builds its adapter, so it must be set before any fragment is constructed;
	 * onDestroy clears it.
	 */
	private static Activity activity;
	
	private static View progress;
	
	private static TextView emptyText;
		
	/**
	 * Called with a null view after the user picks a palette, just before the activity finishes;
	 * it may be left null.
	 */
	public static View.OnClickListener listener;
	
	public static View.OnLongClickListener longListener;
	
	private static final String IMAGE_CACHE_DIR = "palette_thumbs";
	
	/**
	 * Thumbnail size in pixels, taken from a dimension resource, for the fetcher that
	 * PaletteAdapter and the grid scroll listeners share.
	 */
	private static int mImageThumbSize;
	private static ImageFetcher mImageFetcher;
	
	/**
	 * Tab index of the current page: 0 is saved, 1 is newest and 2 is popular. Each refresh
	 * compares against these numbers, and because the field is static, a reopened activity starts
	 * on the last tab shown.
	 */
	protected static int selectedPage;
	private EditText searchText;
	/**
	 * Null when no search is active; an empty entry is turned into null.
	 */
	private static String searchString;
	
	public void onCreate(Bundle savedInstanceState) {
		// Must run before the fragments are created, including those restored by
		// super.onCreate, since their adapters and PaletteAdapter.getView read this static field.
		activity = this;
		super.onCreate(savedInstanceState);
		ThemeManager.init(this);
		setContentView(R.layout.activity_palettes);
		
		// Setup image cache
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		// Gives the memory cache 25% of the budget the cache parameters work from.
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		// UI Elements
		ImageView back = (ImageView) findViewById(R.id.back);
		UIManager.setPressAction(back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		back.setColorFilter(ThemeManager.getTopBarIconColor());
		
		View background = findViewById(R.id.background);
		background.setBackgroundColor(ThemeManager.getBackgroundColor());
		
		View titleCover = findViewById(R.id.title_cover);
		titleCover.setBackgroundColor(ThemeManager.getTopBarColor());

		final TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setTextColor(ThemeManager.getTopBarIconColor());
		
		emptyText = (TextView) findViewById(R.id.empty_text);
		progress = findViewById(R.id.progress);
		
		ImageView search = (ImageView) findViewById(R.id.search);
		UIManager.setPressAction(search);
		search.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Toggles between the title and the search field. Showing the field also raises
				// the keyboard and selects the old text so typing replaces it. Hiding it does not
				// clear the current search or its results.
				if (searchText.getVisibility() == View.GONE) {
					searchText.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					InputMethodManager mgr = (InputMethodManager) ActivityPalettes.this.getSystemService(INPUT_METHOD_SERVICE);  
					mgr.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);  
					searchText.selectAll();
				}
				else {					
					searchText.setVisibility(View.GONE);	
					titleText.setVisibility(View.VISIBLE);
				}							
			}
		});
		search.setColorFilter(ThemeManager.getTopBarIconColor());

		// Setup the gallery fragments
		final List<PalettesFragment> fragments = new ArrayList<>();
		fragments.add(new LocalPalettesFragment());
		fragments.add(new NewestPalettesFragment());
		fragments.add(new PopularPalettesFragment());
		
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);		 
		searchText = (EditText) findViewById(R.id.txtViewSearch);
		searchText.setTextColor(ThemeManager.getTopBarIconColor());
		searchText.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter is handled and consumed; every other key returns false so the field
				// handles it normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					
					searchString = searchText.getText().toString();
					// An empty query counts as cancelling the search.
					if (searchString.compareTo("") == 0) {
						searchString = null;
					}
					if (searchString == null) {						
						// Reset: each tab reloads its normal contents (from the cache, from the
						// network or from files) and redraws.
						for (PalettesFragment f: fragments) {
							//reset all fragements
							f.populatePalettes();
							f.refresh();

							searchText.setVisibility(View.GONE);	
							titleText.setVisibility(View.VISIBLE);
						}
					}
					else {
						((PalettesFragment) fragments.get(1)).update(new ArrayList<ColourLovers.Palette>());
						((PalettesFragment) fragments.get(2)).update(new ArrayList<ColourLovers.Palette>());

						// Asks for 50 results starting at offset 0, for the newest list and then
						// the top list. The two online tabs were cleared just before, so they show
						// progress until each callback replaces the list of its own tab.
						String url = ColourLovers.getPalettesSearchUrl("http://www.colourlovers.com/api//palettes/new", searchString, 50, 0);
						ColourLovers.getPalettes(url, new ColourLovers.OnPalettesCompletionListener() {
							@Override
							public void onCompletion(List<ColourLovers.Palette> ps) {
								((PalettesFragment) fragments.get(1)).update(ps);	
							}
						});
						
						url = ColourLovers.getPalettesSearchUrl("http://www.colourlovers.com/api//palettes/top", searchString, 50, 0);
						ColourLovers.getPalettes(url, new ColourLovers.OnPalettesCompletionListener() {
							@Override
							public void onCompletion(List<ColourLovers.Palette> ps) {
								((PalettesFragment) fragments.get(2)).update(ps);	
							}
						});
						
						// The saved tab is not filtered, so the view jumps to Newest to show the
						// results.
						if (viewPager.getCurrentItem() == 0) {
							viewPager.setCurrentItem(1);
						}

					}					
					
					return true;
				} 
				return false;
			}
		});
		
		final PagerSlidingTabStrip titleStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_title_strip);		
		titleStrip.setBackgroundColor(ThemeManager.getTopBarColor());
		titleStrip.setIndicatorColor(ThemeManager.getTopBarIconColor());
		titleStrip.setTextColor(ThemeManager.getTopBarIconColor());
				
		// The adapter gets the same list the search handler and the page listener use. Its
		// instantiateItem writes restored fragments back into that list, so fragments.get(1) and
		// fragments.get(2) point at the tabs actually on screen.
		MyFragmentStatePager adpter = new MyFragmentStatePager(getSupportFragmentManager(), activity, fragments);
		viewPager.setAdapter(adpter);
		titleStrip.setViewPager(viewPager);
		
		viewPager.setPageTransformer(true, new ActivityOnlineGallery.ZoomOutPageTransformer());
		
		titleStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				// The saved tab shows the empty text when it has no palettes. An online tab with
				// no palettes shows progress instead, because an empty online list is taken to
				// mean it is still loading.
				selectedPage = position;	
				if (selectedPage == 0) {
					emptyText.setVisibility(fragments.get(0).gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
					progress.setVisibility(View.GONE);
				}
				else {
					progress.setVisibility(fragments.get(position).gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
					emptyText.setVisibility(View.GONE);
				}			
			}			
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			
			} 		
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			
			}
		});
		
		// Reopens on the last tab; for example, leaving from Popular sets selectedPage to 2, so
		// the next onCreate opens on Popular.
		viewPager.setCurrentItem(selectedPage);
		
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the instance still stored in activity clears the shared statics and closes the
		// image cache, so an older instance being destroyed cannot wipe a newer one's references.
		if (activity == this) {
			activity = null;
			progress = null;
			emptyText = null;
			mImageFetcher.closeCache();
			mImageFetcher = null;
		}
	}

	/**
	 * Builds one card per palette and reuses convertView when one is given. A palette without
	 * imageUrl shows up to five colour swatches; otherwise its image is loaded into the preview
	 * through the shared fetcher. Needs activity and mImageFetcher to be non-null, that is,
	 * between onCreate and onDestroy.
	 */
	private static class PaletteAdapter extends ArrayAdapter<ColourLovers.Palette> {
		
		public PaletteAdapter(Context context, List<ColourLovers.Palette> palettes) {
			super(context, R.layout.palette_card, palettes);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    ColourLovers.Palette palette = getItem(position);
		    if (v == null) {
		    	v = activity.getLayoutInflater().inflate(R.layout.palette_card, null);
		    }
		    v.setBackgroundColor(ThemeManager.getForegroundColor());
		    RecyclingImageView preview = (RecyclingImageView) v.findViewById(R.id.preview);
		    View colors = v.findViewById(R.id.colors);
		    if (palette.imageUrl == null) {
		    	colors.setVisibility(View.VISIBLE);
		    	preview.setVisibility(View.GONE);
		    	ImageView color1 = (ImageView) v.findViewById(R.id.color_1);
		    	ImageView color2 = (ImageView) v.findViewById(R.id.color_2);
		    	ImageView color3 = (ImageView) v.findViewById(R.id.color_3);
		    	ImageView color4 = (ImageView) v.findViewById(R.id.color_4);
		    	ImageView color5 = (ImageView) v.findViewById(R.id.color_5);
		    	// Each of the five slots is made visible first, because a recycled card may have
		    	// hidden some, and is then hidden if the palette has no colour at that index. For
		    	// example, three colours fill slots 0 to 2 and hide slots 3 and 4; colours past
		    	// the fifth are not shown.
		    	for (int i = 0; i < 5; i++) {
		    		ImageView colorButton = null;
		    		if (i == 0) {
		    			colorButton = color1;
		    		} else if (i == 1) {
		    			colorButton = color2;
		    		} else if (i == 2) {
		    			colorButton = color3;
		    		} else if (i == 3) {
		    			colorButton = color4;
		    		} else if (i == 4) {
		    			colorButton = color5;
		    		}
		    		colorButton.setVisibility(View.VISIBLE);
		    		if (palette.colors.size() > i) {
		    			colorButton.setBackgroundColor(palette.colors.get(i).color);
		    		} else {
		    			colorButton.setVisibility(View.GONE);
		    		}
		    	}
		    } else {
		    	colors.setVisibility(View.GONE);
		    	preview.setVisibility(View.VISIBLE);
		    	mImageFetcher.loadLocalImage(palette.imageUrl, preview);
		    }
		    TextView name = (TextView) v.findViewById(R.id.name);
		    name.setText(palette.title);
		    View brushSelector = v.findViewById(R.id.drag_handle);
		    UIManager.setPressAction(brushSelector);
		    return v;
		 }
		
	}
	
	/**
	 * Popular tab, index 2.
	 */
	public static class PopularPalettesFragment extends PalettesFragment {
		
		private int page = 0;

		@Override
		public String getTitle() {
			return Strings.get(R.string.popular);
		}
		
		@Override
		public void populatePalettes() {
			// Copies the cached ColourLovers.popularPalettes when that list is filled. Otherwise
			// it requests the list, and the callback copies it in and redraws. The cached branch
			// does not notify the adapter itself; onCreateView and the search reset call refresh
			// afterwards.
			palettes.clear();
			if (!ColourLovers.popularPalettes.isEmpty()) {
				for (ColourLovers.Palette p : ColourLovers.popularPalettes) {
					palettes.add(p);
				}
			} else {
				ColourLovers.populatePopularPalettes(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						palettes.clear();
						for (ColourLovers.Palette p : ColourLovers.popularPalettes) {
							palettes.add(p);
						}
						gridAdapter.notifyDataSetChanged();
						refresh();
					}
				});
			}

		}
		
		public void refresh() {
			gridAdapter.notifyDataSetChanged();
			// Progress is changed only while this tab is selected. The null check covers a
			// callback that arrives after onDestroy has cleared progress.
			if (selectedPage == 2 && progress != null)
				progress.setVisibility(gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		
	}
	
	/**
	 * Newest tab, index 1; it works like the popular tab but uses ColourLovers.newestPalettes.
	 */
	public static class NewestPalettesFragment extends PalettesFragment {
		
		private int page = 0;

		@Override
		public String getTitle() {
			return Strings.get(R.string.newest);
		}
		
		@Override
		public void populatePalettes() {
			palettes.clear();
			if (!ColourLovers.newestPalettes.isEmpty()) {
				for (ColourLovers.Palette p : ColourLovers.newestPalettes) {
					palettes.add(p);
				}
			} else {
				ColourLovers.populateNewestPalettes(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						palettes.clear();
						for (ColourLovers.Palette p : ColourLovers.newestPalettes) {
							palettes.add(p);
						}
						gridAdapter.notifyDataSetChanged();
						refresh();
					}
				});
			}
		}
		
		public void refresh() {
			gridAdapter.notifyDataSetChanged();
			if (selectedPage == 1 && progress != null)
				progress.setVisibility(gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		
	}
	
	public static class LocalPalettesFragment extends PalettesFragment {

		@Override
		public String getTitle() {
			return Strings.get(R.string.saved);
		}
		
		@Override
		public void populatePalettes() {
			List<ColourLovers.Palette> ps = new ArrayList<>();
			// Loads every file in the palettes folder through ColorBook.load. Files that throw are
			// logged and skipped, and so are palettes with no colours. The results are gathered in
			// a separate list before they replace the shown ones.
			String[] files = FileManager.getFiles(FileManager.getColorPalettesPath(), false);
			for (String s : files) {
				ColourLovers.Palette palette = null;
				try {
					palette = ColorBook.load(s);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (palette != null && palette.colors.size() > 0) {
					ps.add(palette);
				}
			}
			palettes.clear();
			for (ColourLovers.Palette p: ps) {
				palettes.add(p);
			}
			gridAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void handleLongPress(int position) {
			// Long press on a saved palette asks for confirmation. Yes deletes the file named
			// after the palette title plus ".json", then removes the palette from the list and
			// redraws; No does nothing.
			final ColourLovers.Palette palette = palettes.get(position);
			CustomDialog d = new CustomDialog(activity); 
			d.show();
			d.setMessage(Strings.get(R.string.prompt_delete_item));
			d.setPositiveButton(Strings.get(R.string.yes), 
				new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						FileManager.delete(FileManager.getColorPalettesPath(), palette.title + ".json");
						palettes.remove(palette);
						refresh();
					}
				}
			);
			d.setNegativeButton(Strings.get(R.string.no),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// nothing
					}
				}
			);
		}
		
		public void refresh() {
			gridAdapter.notifyDataSetChanged();
			// The empty text shows only when the saved tab is selected and has no palettes.
			emptyText.setVisibility(selectedPage == 0 && gridAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		
	}
	
	/**
	 * Base tab holding a palette list and a grid adapter bound to that same list. Subclasses fill
	 * the list in populatePalettes and update the progress or empty views in refresh.
	 */
	public static class PalettesFragment extends Fragment {
		
		public List<ColourLovers.Palette> palettes = new ArrayList<>();
		public PaletteAdapter gridAdapter = new PaletteAdapter(activity, palettes);
		private GridView grid;
		
		/**
		 * Replaces the contents in place, so the adapter keeps the same list object.
		 */
		public void update(List<ColourLovers.Palette> ps) {
			palettes.clear();
			for (ColourLovers.Palette p: ps) {
				palettes.add(p);
			}
			refresh();
		}
		
		public String getTitle() { return ""; }
		
		public void populatePalettes() {
			
		}
		
		public void refresh() {
			gridAdapter.notifyDataSetChanged();
		}
		
		protected void handleLongPress(int position) {
			// Do nothing by default
		}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
			View v = inflater.inflate(R.layout.fragment_gallery, null);
			grid = (GridView) v.findViewById(R.id.grid);
			grid.setBackgroundColor(ThemeManager.getBackgroundColor());
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a palette adds each of its colours to the history in order before
					// the activity closes.
					ColourLovers.Palette palette = palettes.get(position);
					List<ColourLovers.Colour> colors = palette.colors;
					for (int i = 0; i < colors.size(); i++) {
						ColorHistory.add(colors.get(i).color);
					}
					try {
						ColorBook.save(palette.title);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (listener != null) {
						listener.onClick(null);
					}
					activity.finish();
				}
			});
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					handleLongPress(position);
					return true;
				}
			});
			
			grid.setOnScrollListener(new AbsListView.OnScrollListener() {		
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					// Image loading pauses during a fling and resumes in the other scroll states.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						mImageFetcher.setPauseWork(true);
					}
					else {
						mImageFetcher.setPauseWork(false);
					}			
				}			
				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem,
	                                 int visibleItemCount, int totalItemCount) { }
			});		
			grid.setAdapter(gridAdapter);
			// Loads only when the list is empty, so a recreated view keeps the palettes already
			// there; refresh then updates the adapter and the indicator views.
			if (palettes.isEmpty())
				populatePalettes();
			refresh();
			
			return v;
		}
		
	}
	
	/**
	 * Pages through the given fragment list; the count and the titles come from that list.
	 */
	public static class MyFragmentStatePager extends FragmentStatePagerAdapter {
		
		private List<PalettesFragment> fragments;
		private Activity activity;
		
		public MyFragmentStatePager(FragmentManager fm, Activity activity, List<PalettesFragment> fragments) {
			super(fm);
			this.activity = activity;
			this.fragments = fragments;
		}
		
		@Override
		public Fragment getItem(int position) {			
			return fragments.get(position);
		}
		
		@Override
		public int getCount() {			
			return fragments.size();
		}		
		
		@Override
		public String getPageTitle(int position) {
			return fragments.get(position).getTitle();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// FragmentStatePagerAdapter may hand back a fragment restored from saved state instead
			// of the one from getItem. Storing it keeps the shared list in step with the fragments
			// on screen.
			fragments.set(position, (PalettesFragment) item);
			return item;
		}
		@Override
		public float getPageWidth(int position) {
			// Each page fills the full width of the pager.
			return 1.0f;
		}
		
	}

}
