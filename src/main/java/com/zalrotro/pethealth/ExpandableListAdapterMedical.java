package com.zalrotro.pethealth;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/** The medical records list: medical types as groups, each record's line as a child. */
public class ExpandableListAdapterMedical extends ExpandableListAdapterTips {

	public ExpandableListAdapterMedical(Context context, List<String> headers, HashMap<String, List<String>> children) {
		super(context, headers, children);
	}
}
