// Stand-in for Google Maps v2's CameraPosition, which cannot be had here: the camera's target,
// zoom and bearing, made with its Builder.
package com.google.android.gms.maps.model;

public class CameraPosition {
	private final LatLng target;
	private final float zoom;
	private final float bearing;

	private CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}

	public LatLng getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}

	public float getBearing() {
		return bearing;
	}

	public static class Builder {
		private LatLng target;
		private float zoom;
		private float bearing;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, bearing);
		}
	}
}
