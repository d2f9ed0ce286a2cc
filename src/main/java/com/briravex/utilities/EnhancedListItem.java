package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * One row of an EnhancedArrayAdapter. The adapter lists the row only while isVisible() is true.
 */
public abstract class EnhancedListItem {
	private final EnhancedArrayAdapter iAdapter;

	public EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
	}

	public boolean isVisible() { return true; }

	public abstract void initializeView(Context context, View view, int position);

	public abstract int getLayout();

	public EnhancedArrayAdapter getAdapter() { return iAdapter; }
}
