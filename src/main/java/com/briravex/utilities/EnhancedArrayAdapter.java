package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all the items but lists only the visible ones. Visibility is read again on every
 * notifyDataSetChanged. Each layout given to the constructor is one view type.
 */
public class EnhancedArrayAdapter extends BaseAdapter {
	private final Context iContext;
	private final int[] iLayouts;
	private final List<EnhancedListItem> iItems = new ArrayList<>();
	private final List<EnhancedListItem> iVisibleItems = new ArrayList<>();

	public EnhancedArrayAdapter(Context context, int[] layouts) {
		iContext = context;
		iLayouts = layouts;
	}

	public void add(EnhancedListItem item) {
		iItems.add(item);
		notifyDataSetChanged();
	}

	public void remove(EnhancedListItem item) {
		iItems.remove(item);
		notifyDataSetChanged();
	}

	/**
	 * Replaces every item; null leaves the adapter empty.
	 */
	public void reload(List<EnhancedListItem> items) {
		iItems.clear();
		if (items != null) iItems.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Counts hidden items too.
	 */
	public int getTotalCount() { return iItems.size(); }

	@Override
	public void notifyDataSetChanged() {
		iVisibleItems.clear();
		for (EnhancedListItem item : iItems) if (item.isVisible()) iVisibleItems.add(item);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() { return iVisibleItems.size(); }

	@Override
	public EnhancedListItem getItem(int position) { return iVisibleItems.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public int getViewTypeCount() { return iLayouts.length; }

	@Override
	public int getItemViewType(int position) {
		int layout = getItem(position).getLayout();
		for (int i = 0; i < iLayouts.length; i++) if (iLayouts[i] == layout) return i;
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		Integer layout = item.getLayout();
		View view = convertView;
		// The view's tag holds the layout it was inflated from.
		if ((view == null) || !layout.equals(view.getTag())) {
			view = LayoutInflater.from(iContext).inflate(layout, parent, false);
			view.setTag(layout);
		}
		item.initializeView(iContext, view, position);
		return view;
	}
}
