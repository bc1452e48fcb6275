// Stand-in for Google Maps v2's CameraUpdate, which cannot be had here. It only holds the
// camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
	private final CameraPosition cameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
