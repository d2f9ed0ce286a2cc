package com.briravex.utilities;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The floating button opens and closes a set of action buttons shown over a background. Tapping
 * the background closes them. The activity and toolbar are taken for the callers' sake; nothing
 * here needs them.
 */
public class FabButtonManager implements View.OnClickListener {
	public interface OnFabButtonEvent {
		/**
		 * Called with true when the buttons open and false when they close.
		 */
		void onFabButtonEvent(boolean disabled);
	}

	private final FloatingActionButton iFab;
	private final View[] iButtons;
	private final View iBackground;
	private OnFabButtonEvent iListener = null;
	private boolean iOpened = false;

	public FabButtonManager(Activity activity, FloatingActionButton fab, View[] buttons, View background, Toolbar toolbar, View.OnClickListener listener) {
		iFab = fab;
		iButtons = buttons;
		iBackground = background;
		iFab.setOnClickListener(this);
		iBackground.setOnClickListener(this);
		for (View button : iButtons) button.setOnClickListener(listener);
		setButtonsVisibility(View.GONE);
	}

	public void setOnFabButtonEventListener(OnFabButtonEvent listener) { iListener = listener; }

	public boolean isOpened() { return iOpened; }

	private void open() {
		iOpened = true;
		setButtonsVisibility(View.VISIBLE);
		if (iListener != null) iListener.onFabButtonEvent(true);
	}

	public void close() {
		if (iOpened) {
			iOpened = false;
			setButtonsVisibility(View.GONE);
			if (iListener != null) iListener.onFabButtonEvent(false);
		}
	}

	private void setButtonsVisibility(int visibility) {
		for (View button : iButtons) button.setVisibility(visibility);
		iBackground.setVisibility(visibility);
	}

	@Override
	public void onClick(View view) {
		if (view == iFab) {
			if (iOpened) close();
			else open();
		} else if (view == iBackground) close();
	}
}
