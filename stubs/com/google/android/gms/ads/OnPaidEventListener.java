// Stand-in for the ads SDK, which is not available here: a listener for paid ad events (no ad is paid here).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
}
