/*
 * Drives registration from the settings screen in a fixed order: taps on the app-version entry,
 * the GET_ACCOUNTS permission prompt, the Google account chooser and then RegistrationDialog.
 * Robolectric shadows supply the permission answer, the account list and the chooser result, and
 * idle() follows each user action so dialogs and toasts exist before they are read. Every key
 * typed is refused, yet the chosen account and the key are still written to preferences and pro
 * features stay off. When the permission is denied, neither the chooser nor the dialog opens.
 */
package com.briravex.phoneusagemonitor;

import static com.briravex.phoneusagemonitor.PreferencesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: registration from the app version entry; no key ships, so every key is refused. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * idle() runs once, after the last tap, so a dialog that tap opens is visible to the caller.
	 */
	private static void tapVersion(PreferenceFragment settings, int times) {
		for (int i = 0; i < times; i++) settings.findPreference("app-version").performClick(settings.getPreferenceScreen());
		idle();
	}

	/**
	 * One Google account and one of another type; the dialog's spinner lists only the Google one,
	 * which is why it has a single entry.
	 */
	private static void addAccounts() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account("user@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("someone", "com.example.other"));
	}

	/**
	 * Fills the key field and presses OK; the idle() afterwards lets the toast appear before
	 * callers read it.
	 */
	private static void enterKey(RegistrationDialog dialog, String key) {
		((EditText) dialog.findViewById(R.id.text)).setText(key);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void sevenTapsAskForAccountsThenRefuseTheKey() {
		PreferencesActivity activity = openSettings(null);
		PreferenceFragment settings = fragment(activity, PreferencesFragment.class);
		// Six taps are one short, so no permission has been requested yet.
		tapVersion(settings, 6);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		tapVersion(settings, 1);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The seventh tap asks only for GET_ACCOUNTS and shows no dialog until the answer arrives.
		assertArrayEquals(new String[] { Manifest.permission.GET_ACCOUNTS }, request.requestedPermissions);
		assertNull(ShadowDialog.getLatestDialog());

		// Granting the permission starts the account chooser for a result rather than the dialog.
		answer(activity, request, true);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals("the account chooser, Google accounts only", new String[] { "com.google" }, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
		// Accounts are added after the chooser starts but before its result is delivered, and the
		// dialog built from that result still lists them.
		addAccounts();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		idle();

		RegistrationDialog dialog = (RegistrationDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Spinner spinner = dialog.findViewById(R.id.spinner);
		assertEquals(1, spinner.getAdapter().getCount());
		assertEquals("user@example.com", spinner.getSelectedItem());
		// OK follows the key field: it is enabled once the field has text and disabled while it is
		// empty.
		assertFalse("OK disabled while the key is empty", dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		enterKey(dialog, "QUJDREVGR0g=");
		assertEquals(activity.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		// A refused key still leaves both the chosen account and the key in preferences.
		assertEquals("user@example.com", ApplicationPreferences.getString("pro-account", null));
		assertEquals("QUJDREVGR0g=", ApplicationPreferences.getString("pro-key", null));
		assertTrue("the dialog stays for another try", dialog.isShowing());
		assertFalse(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void registrationRefusesEveryKeyAndNeedsOne() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		addAccounts();
		PreferencesActivity activity = openSettings(null);
		PreferenceFragment settings = fragment(activity, PreferencesFragment.class);
		tapVersion(settings, 7);
		// With the permission already granted and an account present, the dialog opens with no
		// chooser started.
		assertNull("account known: no chooser", shadowOf(activity).getNextStartedActivityForResult());
		RegistrationDialog dialog = (RegistrationDialog) ShadowDialog.getLatestDialog();
		EditText key = dialog.findViewById(R.id.text);
		key.setText("k");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		key.setText("");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// A single space makes the field non-empty, so OK is enabled, but the key is still
		// refused.
		enterKey(dialog, " ");
		assertEquals("a blank key is refused too", activity.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		dialog.dismiss();
		// A dialog created and dismissed without ever being shown must not throw.
		new RegistrationDialog(activity).dismiss();

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		PreferencesActivity refused = openSettings(null);
		// The key stored above did not earn the pro mark, so a fresh settings screen shows only
		// the version.
		assertEquals("still no pro mark", "1.0", fragment(refused, PreferencesFragment.class).findPreference("app-version").getSummary());
		Dialog before = ShadowDialog.getLatestDialog();
		tapVersion(fragment(refused, PreferencesFragment.class), 7);
		answer(refused, shadowOf(refused).getLastRequestedPermission(), false);
		// assertSame proves that no new dialog object was created after the refusal.
		assertSame("permission refused: nothing opens", before, ShadowDialog.getLatestDialog());
		// Drains every activity started for a result; none may carry the chooser's
		// allowed-account-types extra.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(refused).getNextStartedActivityForResult()) != null; )
			assertNull("no account chooser", started.intent.getStringArrayExtra("allowableAccountTypes"));
	}
}
