package com.zalrotro.pethealth;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the blog feed itself, at most once per instance, on resume while online. Entries with
 * "[VIDEO]" in the title are left out, and a single no-results row is shown when nothing remains.
 */
public class BlogListActivity extends android.app.ListActivity {
	
	//json object
	private JSONObject jobj;
	
	//Progress bar
	private ProgressBar mProgressBar;
	
	//feed URL
	private static String mUrl;
	
	//JSON parser object
	private JSONParser jparser;
	
	//blog list array
	ArrayList<HashMap<String, String>> blogList;
	
	private TextView 		title;
	private boolean			feedComplete;
	private boolean			noItems;
	private NoItemsArrayAdapter		noItemsArrayAdapter;
	
	//blog json string
	private static final String TAG_TITLE = "title";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_LINK = "link";
	private static final String TAG_PUBDATE = "pubDate";	
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mUrl = "http://pipes.yahoo.com/pipes/pipe.run?_id=2255df3832bbbc40c3b3775c2aa80948&_render=json";
		feedComplete = false;
		noItems = false;
		setContentView(R.layout.bloglist);
		mProgressBar = (ProgressBar)findViewById(R.id.blogProgressBar);	
		
		title = (TextView)findViewById(R.id.titleBlog);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(title);
	}
	
    public boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return ((netInfo != null) && netInfo.isConnectedOrConnecting());
    }	
	
	/**
	 * success starts true and becomes false on any exception during fetch or parse. onPostExecute
	 * then shows a toast but still displays whatever was parsed.
	 */
	private class GetBlog extends AsyncTask<String, Void, String> {
		
		private Boolean success;
		// Filled off the UI thread and made blogList only in onPostExecute, so the list shown and
		// tapped is never replaced under it.
		private ArrayList<HashMap<String, String>> fetchedList;
		
		public GetBlog(){
			success = true;
		}
		
		/**
		 * Get the JSON URL data from the server
		 */
		@Override
	    protected String doInBackground(String... params) {
			
			jparser = new JSONParser();
			jobj = jparser.getJSONFromUrl(mUrl);
			fetchedList = new ArrayList<HashMap<String, String>>();
			fetchedList.clear();
		
			try{
				// create a JSON object from the blog list JSON object
				JSONObject myJson = jobj.getJSONObject("value");
				
				// from each blog in blog list array, pull out
				// the values and store in a hashmap
				JSONArray blogs = myJson.getJSONArray("items");
				for(int i = 0; i < blogs.length(); i++){
					JSONObject c = blogs.getJSONObject(i);
			
					String title = String.valueOf(Html.fromHtml(c.getString(TAG_TITLE)));
					String description = String.valueOf(Html.fromHtml(c.getString(TAG_DESCRIPTION)));
					
					// Truncate descriptino
					int continueIndex = description.indexOf("Continue reading");
					// Keeps the phrase itself: 16 is the length of "Continue reading". "Intro text
					// Continue reading →" becomes "Intro text Continue reading".
					if (continueIndex >= 0)
						description = description.substring(0, continueIndex + 16);	

					String link = c.getString(TAG_LINK);
					String pubDate = c.getString(TAG_PUBDATE);
					// Drops the zone and the space before it: "... 10:00:00 +0000" becomes "...
					// 10:00:00". zoneIndex > 0 keeps zoneIndex-1 non-negative.
					int zoneIndex = pubDate.indexOf("+0000");
					if (zoneIndex > 0)
						pubDate = pubDate.substring(0, zoneIndex-1);	
					
					HashMap<String, String> map = new HashMap<String, String>();
						
					map.put(TAG_TITLE, title);
					map.put(TAG_DESCRIPTION, description);
					map.put(TAG_LINK, link);
					map.put(TAG_PUBDATE, pubDate);
					
					// Don't display VIDEO links
					if (!title.contains("[VIDEO]"))
						fetchedList.add(map);
				}				
			}
			catch(JSONException e){
				// Entries added before the failing item stay in the list and are displayed.
				success = false;
				e.printStackTrace();
			}
			catch(Exception e){
				success = false;
				e.printStackTrace();				
			}
			
			return "Executed";
	    }

		@Override
		protected void onPostExecute(String result) {
			if (!success)
				Toast.makeText(getApplicationContext(), getString(R.string.blogproblemretreiving), Toast.LENGTH_LONG).show();	

			// stop the animation progress bar after the blog list data has been retrieved
			mProgressBar.setVisibility(View.GONE);
			
			// Reset so a fresh load starts from the normal list state.
			noItems = false;
			blogList = fetchedList;

             displayBlogItems();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}	
	
	/**
	 * Must run on the UI thread after GetBlog has assigned blogList.
	 */
	private void displayBlogItems(){
		// If we have items show         
		if(blogList.size()>0){   
			ListAdapter adapter = new SimpleAdapter(BlogListActivity.this, blogList,
					R.layout.blog_row, new String[] { TAG_TITLE, 
							TAG_DESCRIPTION, TAG_PUBDATE }, new int[] {
							R.id.blogTitle, R.id.blogDescription,  R.id.blogDate }); 
			
			// Apply custom fonts to the row views
			((SimpleAdapter) adapter).setViewBinder(new SimpleAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					
					if (view.getId() == R.id.blogTitle){
						((ZalrotroHealthApp)getApplication()).setBoldTypeface(view);
					}

					if (view.getId() == R.id.blogDescription){
						((ZalrotroHealthApp)getApplication()).setNormalTypeface(view);
					}					
					
					if (view.getId() == R.id.blogDate){
						((ZalrotroHealthApp)getApplication()).setNormalTypeface(view);
					}
						
					// Returning false lets SimpleAdapter still set the text. The binder only
					// changes the typeface.
					return false;
				}
			});			
			
			// updating listview
			setListAdapter(adapter);
		}
		// Otherwise display no blog entries message
		else{			
			// With this set, tapping the placeholder row closes the activity.
			noItems = true;

		    String[] items = new String[] {
		    	getString(R.string.blognoresults) 
		    };			
		    
		    noItemsArrayAdapter = new NoItemsArrayAdapter(
				  this, items);
					
		    setListAdapter(noItemsArrayAdapter);	
		}
	}	
	
	protected void onStart(){		
		super.onStart();
	}	
	
	/**
	 * Loads the blog feed once per activity instance, provided
	 * there is a network connection.
	 */
	protected void onResume(){		
		super.onResume();

		// if we have an internet connection
		if(isOnline()){
			// If we haven't already started the data feed do so now. The flag is set as it starts,
			// so a pause and resume while it runs doesn't start a second one.
			if (feedComplete == false){
				mProgressBar.setVisibility(View.VISIBLE);
				feedComplete = true;
				new GetBlog().execute("");
			}
		}
		else{
			mProgressBar.setVisibility(View.GONE);
			// feedComplete stays false offline, so the next resume with a connection retries the
			// fetch.
			Toast.makeText(getApplicationContext(), getString(R.string.searchnetworkconnectionerror), Toast.LENGTH_SHORT).show();
		}		
	}		
	
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
        if (noItems){
        	finish();
        }
        else{
			//get blog hashmap from selected item from listview
			// when user clicks a blog item
			HashMap<String, String> blog = blogList.get(position);
			
			// position indexes blogList directly because the adapter was built from the same list
			// in the same order.
			Intent i = new Intent(v.getContext(), BlogDetailActivity.class);
						
			// pass the url link of the blog to a webview to view the blog
			i.putExtra("url", blog.get(TAG_LINK));
			
			startActivity(i);	        	
        }			
	}	
}
