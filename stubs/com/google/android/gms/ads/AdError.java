// Stand-in for the ads SDK, which is not available here: an error reported by an ad.
package com.google.android.gms.ads;

public class AdError {
}
