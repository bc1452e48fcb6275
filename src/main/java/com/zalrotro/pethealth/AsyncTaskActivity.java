package com.zalrotro.pethealth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and parses the blog feed off the UI thread while a progress bar spins. It then starts
 * BlogListActivity with the parsed entries as the "json" extra.
 */
public class AsyncTaskActivity extends Activity {
	//json object
	private JSONObject jobj;
	
	//feed URL
	private static String mUrl;
	
	//JSON parser object
	private JSONParser jparser;
	
	//blog list array
	ArrayList<HashMap<String, String>> blogList;
	
	ProgressBar mProgressBar;
	Context myContext;
	
	//blog json string
	private static final String TAG_TITLE = "title";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_LINK = "link";
	private static final String TAG_PUBDATE = "pubDate";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = "http://pipes.yahoo.com/pipes/pipe.run?_id=2255df3832bbbc40c3b3775c2aa80948&_render=json";
		
		setContentView(R.layout.asynctask);
		myContext = this;
		mProgressBar = (ProgressBar)findViewById(R.id.asyncProgressBar);
		mProgressBar.setVisibility(View.VISIBLE);
		new LongOperation().execute("");
		
	}
	
	private class LongOperation  extends AsyncTask<String, Void, String> {
		
		/**
		 * Get the JSON URL data from the server
		 */
		@Override
	    protected String doInBackground(String... params) {
			
			// Runs on a background thread. The fields set here are read in onPostExecute, which
			// AsyncTask runs on the UI thread after this returns.
			jparser = new JSONParser();
			jobj = jparser.getJSONFromUrl(mUrl);
			blogList = new ArrayList<HashMap<String, String>>();
			blogList.clear();
		
			try{
				// create a JSON object from the blog list JSON object
				JSONObject myJson = jobj.getJSONObject("value");
			
				// from each blog in bloglist array, pull out
				// the values and store in a hashmap
				JSONArray blogs = myJson.getJSONArray("items");
				// Every item needs all four keys. A missing one throws JSONException, which ends
				// the loop and keeps the entries parsed so far.
				for(int i = 0; i < blogs.length(); i++){
					JSONObject c = blogs.getJSONObject(i);
			
					String title = String.valueOf(Html.fromHtml(c.getString(TAG_TITLE)));
					String description = String.valueOf(Html.fromHtml(c.getString(TAG_DESCRIPTION)));
					String link = c.getString(TAG_LINK);
					String pubDate = c.getString(TAG_PUBDATE);
					
					HashMap<String, String> map = new HashMap<String, String>();
						
					map.put(TAG_TITLE, title);
					map.put(TAG_DESCRIPTION, description);
					map.put(TAG_LINK, link);
					map.put(TAG_PUBDATE, pubDate);
					blogList.add(map);
				}	
			}
			catch(JSONException e){
				e.printStackTrace();
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "There was a problem retreiving the blogs, please try later.", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			return "Executed";
	    }

		@Override
		protected void onPostExecute(String result) {
			// stop the animation progress bar after the blog list data has been retrieved
			mProgressBar.setVisibility(View.GONE);
			
            Intent i = new Intent(myContext, BlogListActivity.class);
            // ArrayList and HashMap are Serializable, so the list travels as a Serializable extra.
            // An empty list still starts BlogListActivity.
            i.putExtra("json", blogList);
            startActivity(i);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
