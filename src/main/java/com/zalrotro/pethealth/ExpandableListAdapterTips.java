/*
 * Backs a two-level expandable list with a list of header strings and a map from each header to
 * its child strings. Every count and lookup first takes headers.get(groupPosition) and then looks
 * that text up in the map, so each header needs a map entry or the child calls throw a
 * NullPointerException. Group and child views share one helper that reuses a recycled view when
 * one is passed in, and both set their font through the application object, so the application
 * must be a ZalrotroHealthApp.
 */
package com.zalrotro.pethealth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Two-level list: one group row per header, and under it that header's strings in order.
 * Group rows use the bold font, child rows the normal one.
 */
public class ExpandableListAdapterTips extends BaseExpandableListAdapter {
	/**
	 * Used both to inflate rows and to reach the application object for the fonts.
	 */
	private final Context context;
	private final List<String> headers;
	/**
	 * Keyed by the header text, so two equal headers in the list share one child list.
	 */
	private final HashMap<String, List<String>> children;

	public ExpandableListAdapterTips(Context context, List<String> headers, HashMap<String, List<String>> children) {
		this.context = context;
		this.headers = headers;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// With headers ["Dogs"] and no "Dogs" key in the map, get returns null and size() throws
		// here; getChild fails the same way.
		return children.get(headers.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(headers.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are bare positions. They change whenever the lists change, which matches
		// hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the child position is used, so the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Both layouts must be a single TextView, because the row helper casts the inflated or
		// recycled view to TextView.
		TextView row = row(android.R.layout.simple_expandable_list_item_1, convertView, parent);
		((ZalrotroHealthApp) context.getApplicationContext()).setBoldTypeface(row);
		row.setText((String) getGroup(groupPosition));
		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycled views passed in here should come from child rows; the helper reuses whatever
		// convertView it gets without checking its layout.
		TextView row = row(android.R.layout.simple_list_item_1, convertView, parent);
		((ZalrotroHealthApp) context.getApplicationContext()).setNormalTypeface(row);
		row.setText((String) getChild(groupPosition, childPosition));
		return row;
	}

	/**
	 * Inflates with attachToRoot false because the adapter returns the row and the list adds it
	 * itself; a non-null convertView is returned unchanged apart from the cast.
	 */
	private TextView row(int layout, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		return (TextView) convertView;
	}
}
