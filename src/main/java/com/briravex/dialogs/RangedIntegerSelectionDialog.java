package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.phoneusagemonitor.R;

/**
 * Picks a value from min to max in steps of step with a seek bar. The value is shown with the
 * given plurals resource, which takes the value as %1$d.
 */
public class RangedIntegerSelectionDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private final int iMin;
	private final int iStep;
	private final int iPluralsResId;
	private final SeekBar iSeekBar;
	private final TextView iValueText;

	public RangedIntegerSelectionDialog(Context context, String title, String description, int min, int value, int max, int step, int pluralsResId) {
		super(context, R.style.AppThemeDialog);
		iMin = min;
		iStep = step;
		iPluralsResId = pluralsResId;
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ranged_integer_selection, null, false);
		((TextView) rootView.findViewById(android.R.id.message)).setText(description);
		iValueText = rootView.findViewById(android.R.id.text1);
		iSeekBar = rootView.findViewById(android.R.id.progress);
		// The bar counts steps from min; a value out of range is clamped by the bar.
		iSeekBar.setMax((max - min) / step);
		iSeekBar.setProgress((value - min) / step);
		iSeekBar.setOnSeekBarChangeListener(this);
		showValue();
		setTitle(title);
		setView(rootView);
	}

	public int getProgress() { return iMin + iSeekBar.getProgress() * iStep; }

	private void showValue() {
		int value = getProgress();
		iValueText.setText(getContext().getResources().getQuantityString(iPluralsResId, value, value));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { showValue(); }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
