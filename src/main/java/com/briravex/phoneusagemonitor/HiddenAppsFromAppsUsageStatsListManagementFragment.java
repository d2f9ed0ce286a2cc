/*
 * Lists the packages hidden from the apps usage stats list, one deletable row each, and unhides a
 * package when its delete image is tapped. Rows are built once in onCreate from the stored string
 * set. Unhiding writes the set back without that package and drops the row. Before unhiding, a
 * notice explains how to hide the app again, unless the user earlier accepted it with its
 * do-not-show-again box checked.
 */
package com.briravex.phoneusagemonitor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.PreferenceWithDeleteImage;

import java.util.HashSet;
import java.util.Set;

public class HiddenAppsFromAppsUsageStatsListManagementFragment extends PreferenceFragment implements PreferenceWithDeleteImage.OnPreferenceDeleteClickListener {
    private static final String BYPASS_NOTICE_ABOUT_HOW_HIDE_APP_AGAIN_KEY = "bypass-advertisement-about-how-hide-app-again";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.hidden_apps_from_apps_usage_stats_list_preferences);
        initializePreferences();
    }

    private void initializePreferences() {
        // A missing set adds no rows beyond those from the XML resource. Each row's key is the
        // package name, which unhideApp later removes from the set.
        Set<String> packages = ApplicationPreferences.getStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, null);
        if (packages != null) for (String packageName : packages) {
            PreferenceWithDeleteImage preference = new PreferenceWithDeleteImage(getActivity());
            preference.setKey(packageName);
            preference.setTitle(ApplicationPreferences.getApplicationLabel(packageName));
            preference.setSummary(packageName);
            preference.setOnPreferenceDeleteClickListener(this);
            getPreferenceScreen().addPreference(preference);
        }
    }

    private void unhideApp(Preference preference) {
        // A copy: a change made to the stored set itself is never written to disk.
        Set<String> packages = new HashSet<>(ApplicationPreferences.getStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, null));
        packages.remove(preference.getKey());
        ApplicationPreferences.putStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, packages);
        // The row goes only after the shortened set is saved, so screen and stored set match.
        getPreferenceScreen().removePreference(preference);
    }

    @Override
    public void onPreferenceDeleteClick(final Preference preference) {
        // The bypass flag is read on every tap. Cancelling the notice leaves the app hidden and
        // the notice still on, because the flag is written only when accepting with the box
        // checked.
        if (ApplicationPreferences.getBoolean(BYPASS_NOTICE_ABOUT_HOW_HIDE_APP_AGAIN_KEY, false)) unhideApp(preference);
        else {
            ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.you_can_hide_app_again_from_the_apps_usage_stats_list), false);
            dialog.setTitle(R.string.information);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_NOTICE_ABOUT_HOW_HIDE_APP_AGAIN_KEY, true);
                    unhideApp(preference);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        }
    }
}
