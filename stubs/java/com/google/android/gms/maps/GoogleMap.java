// Stand-in for Google Maps v2's GoogleMap, which cannot be had here. It draws nothing: it keeps
// the markers, camera position and UI settings the app gives it, for a run to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private Runnable onChange;

	/** Sets what to run when a marker is added or its info window shown. */
	void setOnChangeListener(Runnable onChange) {
		this.onChange = onChange;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.getCameraPosition();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, new Runnable() {
			@Override
			public void run() {
				changed();
			}
		});
		markers.add(marker);
		changed();
		return marker;
	}

	private void changed() {
		if (onChange != null) {
			onChange.run();
		}
	}

	/** Returns a copy of the markers added so far, in the order added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Returns the last position given to moveCamera, or null if it was never called. */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
