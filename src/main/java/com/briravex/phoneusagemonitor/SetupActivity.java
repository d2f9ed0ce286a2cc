/*
 * Runs a one-time, swipeable setup tutorial and then hands off to MainActivity. onCreate builds
 * the page list once, dropping the usage-access page when access is already granted, and either
 * skips straight to finishing or shows page 0. setContentLayout is the single way pages change:
 * swipes, dot taps and returning from the settings screen in onResume all call it, and it keeps
 * iPosition as the shared current index. onFinish stores the done flag so later launches skip the
 * tutorial.
 */
package com.briravex.phoneusagemonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.OnSwipeTouchListener;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.UsageStatsUtilities;

import java.util.ArrayList;
import java.util.List;

public class SetupActivity extends Activity implements View.OnClickListener {
	private static final String TUTORIAL_DONE_KEY = "tutorial-done";
	/**
	 * Candidate pages in display order; getTutorialLayouts filters this into iLayouts.
	 */
	private static final int[] TUTORIAL_LAYOUTS = { R.layout.setup_1, R.layout.setup_2, R.layout.setup_3, R.layout.setup_4 };
	
	/**
	 * Pages actually shown; iPosition always indexes into this list.
	 */
	private List<Integer> iLayouts;
	private TutorialSwipeTouchListener iTutorialSwipeTouchListener;
	private int iPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iLayouts = getTutorialLayouts();
		iTutorialSwipeTouchListener = new TutorialSwipeTouchListener(this);
		// Once the tutorial has been completed, no layout is set and the activity goes straight to
		// MainActivity.
		if (ApplicationPreferences.getBoolean(TUTORIAL_DONE_KEY, false)) onFinish();
		else {
			setContentLayout(0);
			StatusBarUtilities.setColor(SetupActivity.this, ColorUtilities.getColorFromResource(SetupActivity.this, R.color.primary));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The access button is only present on the usage-access page, so this advances only when
		// the user returns from settings to that page with access now granted and a next page
		// exists.
		if (findViewById(R.id.allow_access_usage_stats) != null) {
			if (UsageStatsUtilities.isAllowed(this) && iPosition+1 < iLayouts.size()) setContentLayout(iPosition+1);
		}
	}
	
	private List<Integer> getTutorialLayouts() {
		List<Integer> layouts = new ArrayList<Integer>();
		for (Integer layout : TUTORIAL_LAYOUTS) {
			// Each layout is inflated only to test whether it holds the access button. For
			// example, with all four pages and access already granted, the page with the button is
			// dropped and three pages remain.
			View view = LayoutInflater.from(this).inflate(layout, null, false);
			if (view.findViewById(R.id.allow_access_usage_stats) != null) {
				if (! UsageStatsUtilities.isAllowed(this)) layouts.add(layout);
			} else layouts.add(layout);
		}
		return layouts;
	}

	private void setContentLayout(int position) {
		iPosition = position;
		// setContentView replaces the whole view tree, so the dots and listeners below are rebuilt
		// for every page change rather than piling up.
		setContentView(LayoutInflater.from(this).inflate(iLayouts.get(position), null, false));

		ViewGroup dotsLayout = findViewById(R.id.dots_layout);
        // One dot per page, filled for the current one. Each dot's tag holds its page index, which
        // onClick reads back.
        for (int count = 0, page = iLayouts.size() ; count < page; count++) {
        	View dot = LayoutInflater.from(this).inflate((count == position) ? R.layout.dot_primary_color : R.layout.empty_dot_primary_color, dotsLayout, false);
        	dot.setTag(Integer.valueOf(count));
        	dot.setOnClickListener(this);
        	dotsLayout.addView(dot);
        }
        // The swipe listener must be reattached here because the main layout is a new view after
        // each setContentView.
        findViewById(R.id.main_layout).setOnTouchListener(iTutorialSwipeTouchListener);
        View startAppButton = findViewById(R.id.start_app);
        if (startAppButton != null) startAppButton.setOnClickListener(this);
        View allowAccessButton = findViewById(R.id.allow_access_usage_stats);
        if (allowAccessButton != null) allowAccessButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.start_app) onFinish();
		else if (view.getId() == R.id.allow_access_usage_stats) UsageStatsUtilities.showSettings(this);
		else setContentLayout((Integer) view.getTag());
	}

	private void onFinish() {
		LogUtilities.show(this, "Setup completed");
		ApplicationPreferences.putBoolean(TUTORIAL_DONE_KEY, true);
		// The no-animation flag and overridePendingTransition(0, 0) make the switch instant, and
		// finish() removes setup from the back stack.
		startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		overridePendingTransition(0, 0);
		finish();
	}

	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	private class TutorialSwipeTouchListener extends OnSwipeTouchListener {
		TutorialSwipeTouchListener(Context context) {
			super(context);
		}

		@Override
		public void onSwipeLeft() {
			// Swipes stop at the first and last page instead of wrapping.
			if (iPosition+1 < iLayouts.size()) setContentLayout(iPosition+1);
		}

		@Override
		public void onSwipeRight() {
			if (iPosition > 0) setContentLayout(iPosition-1);
		}
	}
}
