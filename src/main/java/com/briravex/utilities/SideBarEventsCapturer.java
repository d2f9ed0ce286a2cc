package com.briravex.utilities;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle for one drawer (given by its gravity) that reports when it opens or closes.
 */
public class SideBarEventsCapturer extends ActionBarDrawerToggle {
	public interface OnSideBarStateChangedListener {
		void onSideBarStateChanged(boolean opened);
	}

	private final DrawerLayout iDrawerLayout;
	private final OnSideBarStateChangedListener iListener;
	private final int iGravity;

	public SideBarEventsCapturer(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes,
			OnSideBarStateChangedListener listener, int gravity) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		iDrawerLayout = drawerLayout;
		iListener = listener;
		iGravity = gravity;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		iListener.onSideBarStateChanged(true);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		iListener.onSideBarStateChanged(false);
	}

	public boolean isOpened() { return iDrawerLayout.isDrawerOpen(iGravity); }

	public void show() { iDrawerLayout.openDrawer(iGravity); }

	public void hide() { iDrawerLayout.closeDrawer(iGravity); }

	public void enable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, iGravity);
		setDrawerIndicatorEnabled(true);
	}

	/**
	 * Keeps the drawer closed: neither swipes nor the home button open it.
	 */
	public void disable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, iGravity);
		setDrawerIndicatorEnabled(false);
	}
}
