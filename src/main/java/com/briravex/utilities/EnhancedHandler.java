package com.briravex.utilities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main looper. Messages are accepted only while an owner is set and the handler is
 * not disabled; messages already queued are still handled after the owner is unset.
 */
public abstract class EnhancedHandler extends Handler {
	private final boolean iAsynchronous;
	private Object iOwner = null;
	private boolean iDisabled = false;

	public EnhancedHandler(boolean asynchronous) {
		super(Looper.getMainLooper());
		iAsynchronous = asynchronous;
	}

	public synchronized void setOwner(Object owner) {
		iOwner = owner;
		iDisabled = false;
	}

	public synchronized void unsetOwner(Object owner) {
		if (iOwner == owner) iOwner = null;
	}

	public synchronized void disable() {
		iDisabled = true;
	}

	@Override
	public boolean sendMessageAtTime(Message message, long uptimeMillis) {
		synchronized (this) {
			if (iDisabled || (iOwner == null)) return false;
		}
		message.setAsynchronous(iAsynchronous);
		return super.sendMessageAtTime(message, uptimeMillis);
	}

	@Override
	public void handleMessage(Message message) {
		Object owner;
		synchronized (this) {
			owner = iOwner;
		}
		onHandleMessage(message, owner);
	}

	protected abstract void onHandleMessage(Message message, Object callerToken);
}
