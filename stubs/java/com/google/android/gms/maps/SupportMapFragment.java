// Stand-in for Google Maps v2's SupportMapFragment, which cannot be had here. It draws no map:
// its view lists each marker's title and snippet as plain text, refreshed when the map changes.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private LinearLayout markerList;

	public SupportMapFragment() {
		map.setOnChangeListener(new Runnable() {
			@Override
			public void run() {
				showMarkers();
			}
		});
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scrollView = new ScrollView(inflater.getContext());
		markerList = new LinearLayout(inflater.getContext());
		markerList.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(markerList);
		showMarkers();
		return scrollView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		markerList = null;
	}

	/** Shows each marker's title (bold once its info window is shown) and snippet. */
	private void showMarkers() {
		if (markerList == null) {
			return;
		}
		markerList.removeAllViews();
		Context context = markerList.getContext();
		for (Marker marker : map.getMarkers()) {
			TextView title = new TextView(context);
			title.setText(marker.getTitle());
			if (marker.isInfoWindowShown()) {
				title.setTypeface(Typeface.DEFAULT_BOLD);
			}
			markerList.addView(title);
			TextView snippet = new TextView(context);
			snippet.setText(marker.getSnippet());
			markerList.addView(snippet);
		}
	}
}
