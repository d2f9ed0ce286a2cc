/*
 * Spinner adapter over plain strings, using the platform's simple item layout for the closed view
 * and its dropdown layout for the open list.
 */
package com.briravex.utilities;

import android.content.Context;
import android.widget.ArrayAdapter;

public class EnhancedSpinnerAdapter extends ArrayAdapter<String> {
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
