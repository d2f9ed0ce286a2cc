/*
 * Hosts the settings screen: onCreate puts a PreferencesFragment in the layout and on the back
 * stack, and back navigation pops that stack until one entry is left, then finishes. Activity and
 * permission results that the activity does not handle itself are forwarded to the fragment on top
 * of the back stack, which is found by its tag. The static onPromoCodeEnterRequired drives
 * registration: it asks for the GET_ACCOUNTS permission, then on Android O and later may open an
 * account chooser, and finally shows a RegistrationDialog that stores and checks the entered
 * account and key. A static flag carries the terminate-on-dismiss choice across these asynchronous
 * round trips.
 */
package com.briravex.phoneusagemonitor;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
    private static final int REQUEST_ACCOUNT_PERMISSION = 101;
    private static final int GET_ACCOUNTS = 102;

    /**
     * Static so the choice survives the permission request and account chooser round trips, where
     * onActivityResult and getAccounts pass it back into onPromoCodeEnterRequired.
     */
    private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        // A recreated activity gets its fragment and back stack entry back from the saved state.
        if (savedInstanceState == null) {
            PreferencesFragment fragment = new PreferencesFragment();
            // The class name is used as both the tag and the back stack name, which is what lets
            // getCurrentFragmentName's result be used as a tag in findFragmentByTag.
            getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName())
                                                   .addToBackStack(fragment.getClass().getName()).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }

    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, home or not, so no item is passed on as unhandled.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // One entry means only the root fragment from onCreate remains, and popping it would leave
        // the container empty, so the activity closes instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    private String getCurrentFragmentName() {
        // Takes the name of the newest back stack entry, which is the fragment currently shown.
        return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful account choice re-enters the registration flow, and a cancelled
        // chooser ends it without a dialog.
        if (requestCode == GET_ACCOUNTS) {
            if (resultCode == RESULT_OK) {
                onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
            }
        } else {
            // Any other request code is forwarded to the fragment on top of the back stack.
            getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
    private void getAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Restricts the chooser to the "com.google" account type, and its result comes back to
            // onActivityResult under GET_ACCOUNTS.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
            startActivityForResult(intent, GET_ACCOUNTS);
        } else {
            // Before O there is no chooser step, so the flow goes straight back to
            // onPromoCodeEnterRequired with the stored flag.
            onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant of the permission requested in onPromoCodeEnterRequired continues the flow
        // through getAccounts. Any other result goes to the current fragment, but only on M and
        // later.
        if (requestCode == REQUEST_ACCOUNT_PERMISSION && PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
            getAccounts();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onPromoCodeEnterRequired(final Activity activity, final boolean iTerminateAppIfPromoCodeVerificationDialogDismissed) {
        // Stored first so later callbacks, such as the permission result, the chooser result and
        // the cancel button, all see the same choice.
        PreferencesActivity.iTerminateAppIfPromoCodeVerificationDialogDismissed = iTerminateAppIfPromoCodeVerificationDialogDismissed;
        boolean iEnterRegistrationCode = true;
        // Without the permission no dialog is shown yet. onRequestPermissionsResult picks the flow
        // up once the permission is granted.
        if (! PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) {
            iEnterRegistrationCode = false;
            PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The account check runs only for this activity, since getAccounts is an instance
            // method here. Other activities go straight to the dialog.
            if (activity instanceof PreferencesActivity) {
                Main.getInstance().clearRegistrationData();
                String[] apAvailableAccounts = Main.getInstance().getRegistrationAvailableAccounts();
                // A null or empty account list sends the user to the chooser instead of the
                // dialog.
                if ((apAvailableAccounts == null) || (apAvailableAccounts.length == 0)) {
                    iEnterRegistrationCode = false;
                    ((PreferencesActivity) activity).getAccounts();
                }
            }
        }
        if (iEnterRegistrationCode) {
            final RegistrationDialog dialog = new RegistrationDialog(activity);
            dialog.setTitle(R.string.registration);
            // With cancelling disabled, the cancel button is the way out, and it finishes the
            // activity.
            if (iTerminateAppIfPromoCodeVerificationDialogDismissed) dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface i, int arg1) {
                            RegistrationDialog dialog = (RegistrationDialog) i;
                            // Both values are saved before isRegistrationKeyValid runs, so an
                            // invalid pair also stays stored.
                            ApplicationPreferences.putString("pro-account", dialog.getAccount());
                            ApplicationPreferences.putString("pro-key", dialog.getKey());
                            boolean proKeyChecks = Main.getInstance().isRegistrationKeyValid();
                            Toast.makeText(activity, proKeyChecks ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                            if (proKeyChecks) {
                                dialog.dismiss();
                                // After a valid key only a PreferencesActivity is recreated, and
                                // other callers are left as they are.
                                if (activity instanceof PreferencesActivity) activity.recreate();
                            }
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Reads the static field rather than the parameter, so a later call to
                            // onPromoCodeEnterRequired changes what this button does.
                            if (PreferencesActivity.iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Each missing permission forces its monitoring options off, and nothing here ever turns an
     * option back on.
     */
    public static void setMonitorizedDeviceEventsAccordingToReceivedPermissions(Context context) {
        if (! PermissionUtilities.permissionGranted(context, Manifest.permission.ACCESS_WIFI_STATE))
            ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, false);
        // Wi-Fi monitoring is switched off if either Wi-Fi or network state permission is missing.
        // Airplane mode monitoring depends on network state alone.
        if (! PermissionUtilities.permissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, false);
            ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY, false);
        }
        if (! PermissionUtilities.permissionGranted(context, Manifest.permission.READ_PHONE_STATE))
            ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY, false);
    }
}
