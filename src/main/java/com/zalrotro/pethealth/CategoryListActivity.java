package com.zalrotro.pethealth;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lets the user pick a tip category and stores it on the application object, then closes. Position
 * 0 is "All", which stores null.
 */
public class CategoryListActivity extends android.app.ListActivity {
	Context myContext;
	String list[];
	String categoryList[];
	TextView category;	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipsselectcategory);
		myContext = this;
		
		TextView title = (TextView)findViewById(R.id.titleSelectCategory);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(title);		
		
		// Extract categories from list passed by calling activity
		Bundle extras = getIntent().getExtras();
		// The "categories" extra is required. With an empty array no adapter is set and the list
		// stays empty.
		categoryList = extras.getStringArray("categories");
		
		// If we have at least one category, add an All selection
		// as first item.
		if (categoryList.length > 0){

			// Offet in list to account for All being placed on as first selection
			int offset = 1;
			
			// Add an All selection to the top of the list
			String[] list = new String[categoryList.length+offset];
			// Index 0 is reserved for "All". onListItemClick relies on this one-item offset when
			// mapping positions back to categoryList.
			list[0] = "All";

			// Add other categories
			for(int i = 0; i < categoryList.length; ++i) {
				 list[i+offset] = categoryList[i];
			}			

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.category_row, R.id.category, list){
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		         View view = convertView;
		         if (view == null) {
		              LayoutInflater inflater = getLayoutInflater();
		              view = inflater.inflate(R.layout.category_row, null);
		         }
		         category = (TextView)view.findViewById(R.id.category);
		         ((ZalrotroHealthApp)getApplication()).setNormalTypeface(category);
		         category.setText(getItem(position));
		         return view;
		    	}
			};
		 
			setListAdapter(adapter);
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		// With categories {A, B}, the rows are {All, A, B}. Position 2 maps to categoryList[1],
		// which is B.
		if (position==0){
			((ZalrotroHealthApp)getApplication()).setSelectedCategory(null);
		}
		else{
			((ZalrotroHealthApp)getApplication()).setSelectedCategory(categoryList[position-1]);
		}
		
		finish();
	}	
	
	protected void onResume(){		
		super.onResume();
	}
}
