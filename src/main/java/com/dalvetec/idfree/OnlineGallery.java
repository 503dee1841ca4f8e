package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.paresh.googlesearchexample.adapters.GoogleImageBean;
import com.paresh.googlesearchexample.adapters.ListViewImageAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the images uploaded to the online gallery as a grid of thumbnails. listImages.php answers
 * in the shape the image search reads: responseData.results, each with "tbUrl" and "url". A tap
 * opens the full image in the browser.
 */
public class OnlineGallery extends Activity {

	private GridView grid;
	private TextView status;
	private ArrayList<Object> list = new ArrayList<Object>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_gallery);
		grid = (GridView) findViewById(R.id.gallery_grid);
		status = (TextView) findViewById(R.id.gallery_status);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String url = ((GoogleImageBean) list.get(position)).getImageUrl();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		new ListTask().execute();
	}

	/**
	 * Fetches and parses the list on a worker thread. Any failure leaves the grid empty with a
	 * message.
	 */
	class ListTask extends AsyncTask<Void, Void, ArrayList<Object>> {

		protected ArrayList<Object> doInBackground(Void... params) {
			try {
				URL url = new URL(System.getProperty("idfree.server", "http://www.painter-site.example") + "/listImages.php");
				StringBuilder builder = new StringBuilder();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
					for (String line; (line = in.readLine()) != null;)
						builder.append(line);
				}
				JSONArray results = new JSONObject(builder.toString()).getJSONObject("responseData").getJSONArray("results");
				ArrayList<Object> beans = new ArrayList<Object>();
				for (int i = 0; i < results.length(); i++) {
					GoogleImageBean bean = new GoogleImageBean();
					bean.setThumbUrl(results.getJSONObject(i).getString("tbUrl"));
					bean.setImageUrl(results.getJSONObject(i).getString("url"));
					beans.add(bean);
				}
				return beans;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(ArrayList<Object> beans) {
			if (beans == null) {
				status.setText("The gallery could not be loaded.");
				return;
			}
			list = beans;
			status.setText(beans.isEmpty() ? "No images yet." : beans.size() + " images");
			grid.setAdapter(new ListViewImageAdapter(OnlineGallery.this, list));
		}
	}
}
