// Stand-in for Google Maps v2's BitmapDescriptorFactory, which cannot be had here.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_AZURE = 210.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
