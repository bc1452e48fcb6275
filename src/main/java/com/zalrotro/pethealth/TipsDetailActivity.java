/*
 * Shows one tip as HTML. The title becomes the pet label plus " - " and the category. The WebView
 * loads tips/<name>.html, where name is the entry at "tipIndex" in the "selectedTips" list sent by
 * TipsCategoryActivity.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TipsDetailActivity extends Activity {

	private TextView title;
	private ArrayList<String> selectedTips = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipsdetail);

	    title = (TextView) findViewById(R.id.title);
        ((ZalrotroHealthApp) getApplication()).setBoldTypeface(title);
        
        Bundle bundle = getIntent().getExtras();
        
		String category = bundle.getString("tipCategory");
		String tipType = bundle.getString("tipType");
        
        // Any tipType other than "dog" shows the cat label.
        if (tipType.equals("dog")) {
        	title.setText(R.string.dogtipslabel);
        	title.append(" - " + category);
        } else {
        	title.setText(R.string.cattipslabel);
        	title.append(" - " + category);
        }		
		
		selectedTips = getIntent().getStringArrayListExtra("selectedTips");
		int currentTipIndex = bundle.getInt("tipIndex");
		
		// tipIndex is the tapped child position, so it indexes this list directly.
		displayTip(selectedTips.get(currentTipIndex));
	}
	
	private void displayTip(String tipFileName) {

		WebView tipWebView = (WebView) findViewById(R.id.tipWebView);
		   
		InputStream is = null;
 
		try {
			is = getAssets().open("tips/" + tipFileName + ".html");
			// available() is taken as the whole asset size, and a single read fills the buffer.
			// The bytes are then decoded with the platform default charset.
			int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        String text = new String(buffer);
		    // loadDataWithBaseURL takes the HTML as it is; loadData would need '#' and '%' encoded.
		    tipWebView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
