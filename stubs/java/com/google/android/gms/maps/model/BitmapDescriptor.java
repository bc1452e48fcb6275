// Stand-in for Google Maps v2's BitmapDescriptor, which cannot be had here. It holds no image,
// only the hue of the default marker it stands for.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	public float getHue() {
		return hue;
	}
}
