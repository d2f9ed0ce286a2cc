package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briravex.phoneusagemonitor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user check keys from a list of labels: several (getSelection) or one (getSelected).
 * Disabled keys are shown greyed and cannot be toggled. Unless empty selections are accepted, the
 * positive button stays disabled while nothing is checked.
 */
public class ListSelectionDialog extends AlertDialog implements AdapterView.OnItemClickListener {
	private final List<String> iKeys;
	private final List<String> iDisabled;
	private final ListView iListView;
	private boolean iAcceptEmptySelection = false;

	private ListSelectionDialog(Context context, String title, String[] labels, String[] keys, String[] disabled, int choiceMode, int rowLayout) {
		super(context, R.style.AppThemeDialog);
		iKeys = Arrays.asList(keys);
		iDisabled = (disabled == null) ? Collections.<String>emptyList() : Arrays.asList(disabled);
		iListView = new ListView(getContext());
		iListView.setChoiceMode(choiceMode);
		iListView.setAdapter(new ArrayAdapter<String>(getContext(), rowLayout, labels) {
			@Override
			public boolean isEnabled(int position) { return !iDisabled.contains(iKeys.get(position)); }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setEnabled(isEnabled(position));
				return view;
			}
		});
		iListView.setOnItemClickListener(this);
		setTitle(title);
		setView(iListView);
	}

	/**
	 * Multiple choice; selected holds the keys checked at the start.
	 */
	public ListSelectionDialog(Context context, String title, String[] labels, String[] keys, String[] selected, String[] disabled) {
		this(context, title, labels, keys, disabled, ListView.CHOICE_MODE_MULTIPLE, android.R.layout.simple_list_item_multiple_choice);
		for (String key : selected) check(key);
	}

	/**
	 * Single choice; selected is the key checked at the start.
	 */
	public ListSelectionDialog(Context context, String title, String[] labels, String[] keys, String selected, String[] disabled) {
		this(context, title, labels, keys, disabled, ListView.CHOICE_MODE_SINGLE, android.R.layout.simple_list_item_single_choice);
		check(selected);
	}

	private void check(String key) {
		int position = iKeys.indexOf(key);
		if (position >= 0) iListView.setItemChecked(position, true);
	}

	/**
	 * The keys checked, in list order.
	 */
	public List<String> getSelection() {
		List<String> selection = new ArrayList<>();
		SparseBooleanArray checked = iListView.getCheckedItemPositions();
		for (int i = 0; i < iKeys.size(); i++) if (checked.get(i)) selection.add(iKeys.get(i));
		return selection;
	}

	/**
	 * The key chosen, or null when none is.
	 */
	public String getSelected() {
		int position = iListView.getCheckedItemPosition();
		return (position == ListView.INVALID_POSITION) ? null : iKeys.get(position);
	}

	public void setAcceptEmptySelection(boolean accept) { iAcceptEmptySelection = accept; }

	@Override
	public void show() {
		super.show();
		// The buttons exist only once shown.
		onSelectionChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onSelectionChanged();
	}

	private void onSelectionChanged() {
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAcceptEmptySelection || (iListView.getCheckedItemCount() > 0));
	}
}
