// Stand-in for the ads SDK, which is not available here: information about an ad server response.
package com.google.android.gms.ads;

public class ResponseInfo {
}
