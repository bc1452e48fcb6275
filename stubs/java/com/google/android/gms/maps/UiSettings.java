// Stand-in for Google Maps v2's UiSettings, which cannot be had here. It only keeps the settings
// the app makes (both off until set), for a run to read.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean zoomControlsEnabled;
	private boolean compassEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}
}
