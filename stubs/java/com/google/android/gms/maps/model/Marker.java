// Stand-in for Google Maps v2's Marker, which cannot be had here. It keeps what the marker was
// made with and whether showInfoWindow was called, for a run to read.
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private final Runnable onChange;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker; onChange is run when the info window is shown. */
	public Marker(MarkerOptions options, Runnable onChange) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
		this.onChange = onChange;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		onChange.run();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Returns the icon given in the options, or null for the plain default. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Returns whether showInfoWindow was called. */
	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
