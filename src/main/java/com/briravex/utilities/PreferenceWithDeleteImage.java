package com.briravex.utilities;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import com.briravex.phoneusagemonitor.R;

/**
 * A preference row with a delete image at its end. Tapping the image reports the preference to
 * the listener.
 */
public class PreferenceWithDeleteImage extends Preference implements View.OnClickListener {
	public interface OnPreferenceDeleteClickListener {
		void onPreferenceDeleteClick(Preference preference);
	}

	private OnPreferenceDeleteClickListener iListener = null;

	public PreferenceWithDeleteImage(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.preference_delete_image);
	}

	public void setOnPreferenceDeleteClickListener(OnPreferenceDeleteClickListener listener) { iListener = listener; }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.findViewById(R.id.delete_image).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (iListener != null) iListener.onPreferenceDeleteClick(this);
	}
}
