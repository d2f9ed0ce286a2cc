/*
 * Shows a web page, optionally with accept and cancel buttons whose answer is stored as a boolean
 * preference. show packs the URL, preference name, button texts and terminate flag into the
 * intent, and onCreate reads them back. Back and the up arrow first step back through the page
 * history and otherwise act as cancel. Cancel can also terminate the app through Main when asked.
 * Ads are set up in onCreate and then paused, resumed and destroyed along with the activity.
 */
package com.briravex.phoneusagemonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PREFERENCE_NAME = "preference";
    public static final String EXTRA_ACCEPT_TEXT = "accept-text";
    public static final String EXTRA_CANCEL_TEXT = "cancel-text";
    public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_activity);
        ((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        ((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
        findViewById(R.id.accept_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
        findViewById(R.id.cancel_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
        // The button bar shows whenever the preference extra exists; every show overload except
        // the two-argument one puts it, even with a null value.
        findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        // The result is OK however the screen closes; the user's answer travels through the
        // preference, not the result code.
        setResult(RESULT_OK);
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }

    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Main reports the app terminated, this screen closes instead of resuming ads.
        if (Main.getInstance().terminated()) finish();
        else AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (((WebView) findViewById(R.id.web_view)).canGoBack()) {
            ((WebView) findViewById(R.id.web_view)).goBack();
        } else {
            onClick(findViewById(R.id.cancel_button));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (((WebView) findViewById(R.id.web_view)).canGoBack()) {
                ((WebView) findViewById(R.id.web_view)).goBack();
            } else {
                onClick(findViewById(R.id.cancel_button));
            }
        }
        // Returns true for every item, so other menu items are consumed without action.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Back and up arrive here as the cancel button, so they also store false.
        // The plain viewer has no preference name, so nothing is stored.
        if (getIntent().getStringExtra(EXTRA_PREFERENCE_NAME) != null)
            ApplicationPreferences.putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), view.getId() == R.id.accept_button);
        // Termination happens only through the cancel path, which includes back or up with no
        // history left, and only when the caller asked for it; accept never terminates.
        if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (view.getId() == R.id.cancel_button)) {
            Main.getInstance().terminate();
        }
        finish();
    }

    public static void show(Context context, String url, String preference, String acceptText, String cancelText, boolean terminate_if_cancelled) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(HtmlActivity.EXTRA_URL, url);
        intent.putExtra(HtmlActivity.EXTRA_PREFERENCE_NAME, preference);
        intent.putExtra(HtmlActivity.EXTRA_ACCEPT_TEXT, acceptText);
        intent.putExtra(HtmlActivity.EXTRA_CANCEL_TEXT, cancelText);
        intent.putExtra(HtmlActivity.EXTRA_TERMINATE_IF_CANCELLED, terminate_if_cancelled);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Resolves the two string resources, then delegates to the string-based overload.
     */
    public static void show(Context context, String url, String preference, int acceptTextId, int cancelTextId, boolean terminate_if_cancelled) {
        show(context, url, preference, context.getString(acceptTextId), context.getString(cancelTextId), terminate_if_cancelled);
    }

    public static void show(Context context, String url, String preference, int acceptTextId, int cancelTextId) {
        show(context, url, preference, acceptTextId, cancelTextId, false);
    }

    /**
     * Plain viewer: no preference extra, so the buttons are hidden and onClick stores nothing.
     */
    public static void show(Context context, String url) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(HtmlActivity.EXTRA_URL, url);
        if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void show(Context context, String url, String preference, String acceptText, String cancelText) {
        show(context, url, preference, acceptText, cancelText, false);
    }
}
