/*
 * Lets the user search for images by a typed query, shows the thumbnails in a grid, and saves the
 * full image of a tapped cell to the path held under FILE_PATH in the default shared preferences.
 * A search click clears the previous results, URL-encodes the query and starts getImagesTask. That
 * task fetches eight JSON result pages in the background, then on the UI thread turns each page
 * into GoogleImageBean entries, appends them to list and hands list to a ListViewImageAdapter.
 * Grid click positions index into that same list. Tapping a cell starts RetrieveImageTask, which
 * writes the image, sets RESULT_OK or RESULT_CANCELED and finishes the activity.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.drabelio.sketch.FileManager;
import com.paresh.googlesearchexample.adapters.GoogleImageBean;
import com.paresh.googlesearchexample.adapters.ListViewImageAdapter;
import com.paresh.googlesearchexample.utils.Utils;

import custom.utils.Debugger;

import google.analytics.easytracker.TrackedActivity;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImageSearch extends TrackedActivity {

	private GridView listViewImages;
	private EditText txtSearchText;
	private Activity activity;
	private ListViewImageAdapter adapter;

	/**
	 * Shared by three users: the search task appends to it, the adapter is built on this same list
	 * object, and the click listener reads it by grid position. Clearing it before each search
	 * keeps positions aligned with what the grid shows.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();
	/**
	 * Holds the query after Uri.encode, so it can be appended to the request URL unchanged.
	 */
	String strSearch = null;
	/**
	 * Set by getImagesTask when any of its page requests fails, so that onPostExecute adds no
	 * results.
	 */
	boolean error = false;
	/**
	 * Shifts every request's start offset by page * 8 results.
	 */
	private int page = 0;
	/**
	 * Blocks a second download from a repeated tap. It is never reset, because the download task
	 * finishes the activity when it ends.
	 */
	private boolean downloading;
	protected GoogleImageBean imageBean;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search);
		
		downloading = false;

		activity = this;
		listViewImages = (GridView) findViewById(R.id.lviewImages);
		txtSearchText = (EditText) findViewById(R.id.txtViewSearch);
		
		
		listViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if(!downloading)
				{
					downloading = true;
					imageBean = (GoogleImageBean) list.get(position);
					new RetrieveImageTask().execute();
				}
			}
		});
		
		Button close = (Button) findViewById(R.id.close_button);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Downloads the chosen image on a background thread while a progress dialog covers the screen,
	 * then reports the outcome through the activity result.
	 */
	class RetrieveImageTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		private Exception exception;
		
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        dialog = ProgressDialog.show(GoogleImageSearch.this, "Retrieving Image",
					"Please wait...");
	    }

	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	Debugger.print("Starting");
	    	// The FILE_PATH preference must already hold a path, since new File(null) throws
	    	// NullPointerException before the try block is reached.
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GoogleImageSearch.this);
			File file = new File(prefs.
					getString("FILE_PATH", null));
	    	try {
	            
	            // A failure is kept in exception, and onPostExecute then reports RESULT_CANCELED.
	            InputStream is = new URL(
	            		imageBean.getImageUrl()).openStream();
	            // The nested try/finally blocks close the output stream and then the input stream,
	            // even when the copy throws.
	            try {
	                OutputStream os = new FileOutputStream(file);
	                try {
	                    Utils.CopyStream(is, os);
	                } finally {
	                    os.close();
	                }
	            } finally {
	                is.close();
	            }
	    	} catch(MalformedURLException e) {
	    	    e.printStackTrace();
	    	    exception = e;
	    	} catch(Exception e) {
	    	    e.printStackTrace();
	    	    exception = e;
	    	}
	    	Debugger.print("Finished");
	        return null;
	    }

	    protected void onPostExecute(Void v) 
	    {
	    	Debugger.print("Closing");
	    	dialog.dismiss();
	    	// The caller sees RESULT_OK only if the whole copy finished without an exception.
	    	setResult(exception == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
	        finish();
	    }
	}

	/**
	 * Maps each result object's tbUrl and url fields into a GoogleImageBean. Any missing field or
	 * non-object entry makes it return null instead of a partial list, and an empty array gives an
	 * empty list.
	 */
	public ArrayList<Object> getImageList(JSONArray resultArray) {

		ArrayList<Object> listImages = new ArrayList<Object>();
		JSONObject obj;
		try {

			for (int i = 0; i < resultArray.length(); i++) {
				obj = resultArray.getJSONObject(i);
				GoogleImageBean bean = new GoogleImageBean();
				bean.setThumbUrl(obj.getString("tbUrl"));
				bean.setImageUrl(obj.getString("url"));
				System.out.println("Thumb URL => " + obj.getString("tbUrl"));
				listImages.add(bean);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			listImages = null;
		}

		return listImages;
	}

	/**
	 * Builds a new adapter over the given list each time, replacing whatever the grid showed
	 * before.
	 */
	public void SetListViewAdapter(ArrayList<Object> imagesList) {

		adapter = new ListViewImageAdapter(activity, imagesList);
		listViewImages.setAdapter(adapter);
	}
	
	private void btnSearchClick()
	{
		// Removing the adapter and emptying list first means a new search replaces the previous
		// results rather than extending them.
		listViewImages.setAdapter(null);
		list.clear();
		
		FileManager.clearCache();

		strSearch = txtSearchText.getText().toString();
		
		// Uri.encode percent-escapes the query so it fits into the q parameter, e.g. red car
		// becomes red%20car.
		strSearch = Uri.encode(strSearch);
		
		System.out.println("Search string => " + strSearch);

		new getImagesTask().execute();
	}

	/**
	 * This overload takes a View so it has the signature a layout onClick attribute needs. It only
	 * delegates to the private overload.
	 */
	public void btnSearchClick(View v) {

		btnSearchClick();
	}

	public class getImagesTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		/**
		 * Each field holds one parsed response, filled by index i in doInBackground and read back
		 * in the same order in onPostExecute, so results appear in page order.
		 */
		JSONObject json1;
		JSONObject json2;
		JSONObject json3;
		JSONObject json4;
		JSONObject json5;
		JSONObject json6;
		JSONObject json7;
		JSONObject json8;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// each search starts without the failure of an earlier one
			error = false;
			dialog = ProgressDialog.show(GoogleImageSearch.this, "",
					"Please wait...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// fetch eight pages of eight results each
			for (int i = 0; i < 8; i++) {

				try {

					// The host defaults to the Google AJAX endpoint unless the idfree.server
					// system property overrides it. The start offset is i * 8 + page * 8, so with
					// page 0 the eight requests start at 0, 8, 16 and so on up to 56.
					URL url = new URL(
							System.getProperty("idfree.server", "https://ajax.googleapis.com") + "/ajax/services/search/images?v=1.0&q="
									+ strSearch + "&rsz=8&start=" + (i * 8 + (page * 8)));
					URLConnection connection = url.openConnection();

					String line;
					StringBuilder builder = new StringBuilder();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					try {
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					} finally {
						reader.close();
					}
					System.out.println("Builder string => "
							+ builder.toString());

					switch (i) {
					case 0:
						json1 = new JSONObject(builder.toString());
						break;
					case 1:
						json2 = new JSONObject(builder.toString());
						break;
					case 2:
						json3 = new JSONObject(builder.toString());
						break;
					case 3:
						json4 = new JSONObject(builder.toString());
						break;
					case 4:
						json5 = new JSONObject(builder.toString());
						break;
					case 5:
						json6 = new JSONObject(builder.toString());
						break;
					case 6:
						json7 = new JSONObject(builder.toString());
						break;
					case 7:
						json8 = new JSONObject(builder.toString());
						break;
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A failure only sets the flag. The loop still runs the remaining pages, and
					// onPostExecute later discards all of them.
					error = true;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// This runs on the UI thread, so appending to list and setting the adapter here happen
			// on the thread that draws the grid.
			if(!error)
			{
				int i = 0;
				try {
					for (i = 0; i < 8; i++) {
						JSONObject responseObject = null;
						switch (i) {
						case 0:
							responseObject = json1.getJSONObject("responseData");
							break;
						case 1:
							responseObject = json2.getJSONObject("responseData");
							break;
						case 2:
							responseObject = json3.getJSONObject("responseData");
							break;
						case 3:
							responseObject = json4.getJSONObject("responseData");
							break;
						case 4:
							responseObject = json5.getJSONObject("responseData");
							break;
						case 5:
							responseObject = json6.getJSONObject("responseData");
							break;
						case 6:
							responseObject = json7.getJSONObject("responseData");
							break;
						case 7:
							responseObject = json8.getJSONObject("responseData");
							break;
						}
						JSONArray arr = responseObject.getJSONArray("results");
						ArrayList<Object> listImages = getImageList(arr);
						// A page that does not parse ends the loop through the catch below, so the
						// adapter is set only when all eight pages yield results.
						if (listImages == null) {
							throw new JSONException("results");
						}
						for (Object o : listImages) {
							list.add(o);
						}
						
					}
					SetListViewAdapter(list);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

	}
}
