/*
 * Registers this receiver with a stored context for any mix of action strings and ready-made
 * intent filters. It tracks whether it is registered, so disable only unregisters after enable.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	/**
	 * Set by enable and cleared by disable. It gates the single unregisterReceiver call.
	 */
	private boolean iEnabled = false;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}

	/**
	 * String elements are actions gathered into one filter; IntentFilter elements are registered
	 * as given.
	 */
	public void enable(Object... actionsOrFilters) {
		IntentFilter actionsFilter = new IntentFilter();
		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		for (Object item : actionsOrFilters) {
			if (item instanceof IntentFilter) filters.add((IntentFilter) item);
			else actionsFilter.addAction((String) item);
		}
		// The filter built from the plain actions is registered first, before any given filters.
		if (actionsFilter.countActions() > 0) filters.add(0, actionsFilter);
		for (IntentFilter filter : filters) {
			// Exported, so system broadcasts still arrive for apps targeting API 34 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) iContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
			else iContext.registerReceiver(this, filter);
		}
		iEnabled = true;
	}

	public void disable() {
		// unregisterReceiver removes every registration of this receiver, so a single call undoes
		// all the filters enable added.
		if (iEnabled) {
			iEnabled = false;
			iContext.unregisterReceiver(this);
		}
	}

	public boolean isEnabled() {
		return iEnabled;
	}

	/**
	 * A filter with a data scheme matches only intents whose data uses that scheme, for example
	 * "package" for "package:com.example".
	 */
	protected IntentFilter getIntentFilter(String[] actions, String dataScheme) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addDataScheme(dataScheme);
		return filter;
	}
}
