package com.zalrotro.pethealth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the blog post whose link BlogListActivity passes in the "url" extra. */
public class BlogDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
