/*
 * Shows each string as a single message row inflated from no_items, with the message in bold.
 * getView inflates a new row on each call instead of using convertView, so the contact_row layout
 * given to the superclass never reaches the screen.
 */
package com.zalrotro.pethealth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class NoItemsArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final String[] values;
	 
	  public NoItemsArrayAdapter(Context context, String[] values) {
	    super(context, R.layout.contact_row, values);
	    this.context = context;
	    this.values = values;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.no_items, parent, false);
	    TextView message = (TextView) rowView.findViewById(R.id.message);
	    
	    ((ZalrotroHealthApp)context.getApplicationContext()).setBoldTypeface(message);
	    // position indexes the same array handed to the superclass, so it stays in range for any
	    // position the list asks for.
	    message.setText(values[position]);	    

	    return rowView;
	  }
	}
