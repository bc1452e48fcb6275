// Stand-in for Google Analytics v3's MapBuilder, which cannot be had here. It builds an event
// hit as a plain map with the keys below; a null label or value is left out of the map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	public static final String CATEGORY = "category";
	public static final String ACTION = "action";
	public static final String LABEL = "label";
	public static final String VALUE = "value";

	private final Map<String, String> fields = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.put(CATEGORY, category);
		builder.put(ACTION, action);
		builder.put(LABEL, label);
		builder.put(VALUE, value == null ? null : value.toString());
		return builder;
	}

	private void put(String key, String value) {
		if (value != null) {
			fields.put(key, value);
		}
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
