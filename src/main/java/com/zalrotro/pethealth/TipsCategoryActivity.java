/*
 * Lists one pet type's tips as an expandable list, with one group per sub_category holding that
 * category's article titles. getTips reads the JSON asset chosen by the "tipType" extra, rebuilds
 * listDataHeader and listDataChild, sets the adapter and re-expands the remembered group. It keeps
 * the parsed document in jobj for getSelectedTips. Tapping a title sends that group's article file
 * names and the tapped index to TipsDetailActivity. The expanded group index is stored per pet
 * type in the application object, so it outlives this screen.
 */
package com.zalrotro.pethealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class TipsCategoryActivity extends Activity{

	ExpandableListAdapterTips listAdapter;
	ExpandableListView expListView;
	ArrayList<Item> items = new ArrayList<Item>();
	ArrayList<HashMap<String, String>> tipsList;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;
	private String tipsType;
	private TextView title;
	private JSONArray tips = null;
	  // keep index of header item that is expanded	
	private int savedGroupIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipscategory);

		// get the listview
		expListView = (ExpandableListView) findViewById(R.id.lvExp);
	    title = (TextView) findViewById(R.id.title);
        ((ZalrotroHealthApp) getApplication()).setBoldTypeface(title);
        ((ZalrotroHealthApp) getApplication()).setSelectedCategory(null);
		
        Bundle bundle = getIntent().getExtras();
		tipsType = bundle.getString("tipType");
        
        // Any tip type other than "dog" falls back to the cat title and the cat group index.
        if (tipsType.equals("dog")) {
        	title.setText(R.string.dogtipslabel);
        	savedGroupIndex = ((ZalrotroHealthApp) getApplication()).getExpListGroupIndexDogTips();
        } else {
        	title.setText(R.string.cattipslabel);
        	savedGroupIndex = ((ZalrotroHealthApp) getApplication()).getExpListGroupIndexCatTips();
        }
			
        tipsList = new ArrayList<HashMap<String,String>>(); 
        
		// Load tips from JSON file based on tip type
		getTips(tipsType);
		
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groupPosition indexes the sorted header list, so the category name is read from
				// there. childPosition becomes tipIndex and must line up with the order of
				// getSelectedTips' result.
				String selectedCategory = listDataHeader.get(groupPosition);
				ArrayList<String> selectedTips = getSelectedTips(selectedCategory);
				Intent i = new Intent(v.getContext(), TipsDetailActivity.class);
				i.putStringArrayListExtra("selectedTips", selectedTips);
				i.putExtra("tipIndex", childPosition);
				i.putExtra("tipCategory", selectedCategory);
				i.putExtra("tipType", tipsType);
				startActivity(i);
				return false;
			}
		});
		
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
		    // Keeps one group open at a time. previousItem is the last group this listener saw
		    // expand, starting at -1.
		    int previousItem = -1;

		    @Override
		    public void onGroupExpand(int groupPosition) {
		        if(groupPosition != previousItem ) {
		            // collapseGroup fires the collapse listener, which stores -1, and the store
		            // below runs after it. So with group 0 open, expanding group 2 saves -1 and
		            // then 2.
		            expListView.collapseGroup(previousItem);
		        }
		        previousItem = groupPosition;
				if (tipsType.equals("dog")) {
					((ZalrotroHealthApp) getApplication()).setExpListGroupIndexDogTips(previousItem);
				} else {
					((ZalrotroHealthApp) getApplication()).setExpListGroupIndexCatTips(previousItem);
				}		        
		    }
		});		
		
		expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
		    @Override
		    public void onGroupCollapse(int groupPosition) {
				if (tipsType.equals("dog")) {
					((ZalrotroHealthApp) getApplication()).setExpListGroupIndexDogTips(-1);
				} else {
					((ZalrotroHealthApp) getApplication()).setExpListGroupIndexCatTips(-1);
				}		        
		    }
		});			
}
	
	protected void onResume() {
		super.onResume();
		// Reloads and rebuilds the list on every resume, including straight after onCreate. It
		// re-expands the group the application remembers for this tip type.
		if (tipsType.equals("dog")) {
			savedGroupIndex = ((ZalrotroHealthApp) getApplication()).getExpListGroupIndexDogTips();
		} else {
			savedGroupIndex = ((ZalrotroHealthApp) getApplication()).getExpListGroupIndexCatTips();
		}
		getTips(tipsType);
	}
	
	private ArrayList<String> getSelectedTips(String selectedCategory) {
		
		// Gathers the "copy" value of every article in jobj whose sub_category matches, in file
		// order. That is the same order in which getTips adds titles, so child n maps to entry n
		// when the category's articles are contiguous. On a JSON error, the entries gathered so
		// far are returned.
		ArrayList<String> arrList = new ArrayList<String>();
		try {
			tips = jobj.getJSONObject("articles").getJSONArray("article");
			for (int i = 0; i < tips.length(); i++) {
				JSONObject c = tips.getJSONObject(i);
				String category = c.getString("sub_category");
				if (selectedCategory.equals(category)) {
					String filename = c.getString("copy");
					arrList.add(filename);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrList;
	}
	
	private JSONObject jobj;
	private void getTips(String tipsType) {
		
		// The child map and the header list are rebuilt on each call, so reloading in onResume
		// does not pile up entries.
		listDataChild = new HashMap<String, List<String>> (); 		
		InputStream is = null;
 
		// The asset name follows the tip type, so "cat" opens tips/cat-tips.json.
		try {
			is = getAssets().open("tips/" + tipsType + "-tips.json");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Copies the asset into a string 1024 chars at a time, decoding it as UTF-8.
		Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    try {
	        Reader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	        int n;
	        try {
				while ((n = reader.read(buffer)) != -1) {
				    writer.write(buffer, 0, n);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    } finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }

	    String jsonString = writer.toString();
		try {
			jobj = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}                
		
		String title;
		String category;
		// "%%" marks that no category has been seen yet, so the first article does not flush an
		// empty group.
		String savedcategory = "%%";
		List<String> listTitles = new ArrayList<String>(); 
		listDataHeader = new ArrayList<String>();		
		int categoryCount = 0;

		try {
			tips = jobj.getJSONObject("articles").getJSONArray("article");
			for (int i = 0; i < tips.length(); i++) {
				JSONObject c = tips.getJSONObject(i);
				category = c.getString("sub_category");
				title = c.getString("title");
				Log.d("category", category + " " + title);
				
				// A group closes when sub_category changes, so each category's articles must be
				// adjacent in the file. For example, A,A,B yields header A with two titles when B
				// arrives, then B with one title after the loop.
				if (!savedcategory.equalsIgnoreCase("%%") && !category.equals(savedcategory)) {
					listDataHeader.add(savedcategory);
					// categoryCount is the index of the header just added.
					listDataChild.put(listDataHeader.get(categoryCount), listTitles);
					++categoryCount;
					listTitles = new ArrayList<String>();
				}
				listTitles.add(title);
				savedcategory = category;
			}
			// Flushes the last run. An empty article array leaves a "%%" header with no titles.
			listDataHeader.add(savedcategory);
			listDataChild.put(listDataHeader.get(categoryCount), listTitles);	
			// Sorting after the map is filled keeps each header's titles, because the map is keyed
			// by name, not position.
			Collections.sort(listDataHeader);
			listAdapter = new ExpandableListAdapterTips(this, listDataHeader, listDataChild);
			expListView.setAdapter(listAdapter);		    
			expListView.setAdapter(listAdapter);  
			if (savedGroupIndex != -1) { 
				expListView.expandGroup(savedGroupIndex);
			}				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
}
