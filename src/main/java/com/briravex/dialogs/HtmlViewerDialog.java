package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import com.briravex.phoneusagemonitor.R;

/**
 * Shows the page at the given url (a web or file:///android_asset/ address).
 */
public class HtmlViewerDialog extends AlertDialog {
	public HtmlViewerDialog(Context context, String url) {
		super(context, R.style.AppThemeDialog);
		WebView webView = new WebView(getContext());
		webView.loadUrl(url);
		setView(webView);
	}
}
