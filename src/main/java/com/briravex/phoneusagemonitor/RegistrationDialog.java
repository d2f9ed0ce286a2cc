/*
 * A themed alert dialog that collects an account chosen from a spinner and a key typed into a text
 * field. The account list comes from Main when the dialog is built, and text or spinner changes
 * re-evaluate whether the accept button is enabled. show takes over the accept button's click so
 * the dialog is not dismissed automatically, and forces the soft keyboard open, which dismiss
 * hides again.
 */
package com.briravex.phoneusagemonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Kept because show replaces the accept button's own click handling and must call this
	 * listener itself.
	 */
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	private EditText iEditText;
	private Spinner iSpinner;
	private String[] iAccounts;
	
    public RegistrationDialog(Context context) {
    	super(context, R.style.AppThemeDialog);
		init();
		LogUtilities.show(this, "Class created");
    }	
    
    public void init() {
        View contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
        iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
        iSpinner = (Spinner) contentView.findViewById(R.id.spinner);
        iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
        iSpinner.setOnItemSelectedListener(this);
        iEditText = (EditText) contentView.findViewById(R.id.text);
        iEditText.addTextChangedListener(this);
        setView(contentView);
    }
    
    public String getAccount() {
    	// Null when there are no accounts; otherwise the account at the spinner's selected
    	// position.
    	return (iAccounts.length > 0)? iAccounts[iSpinner.getSelectedItemPosition()] : null;
    }
    
    public String getKey() {
    	return iEditText.getText().toString();
    }
	
	@Override
    public void show() {
        super.show();
		// The button exists only after super.show; overriding its click bypasses AlertDialog's
		// automatic dismissal, so the dialog stays open until the listener dismisses it.
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    @Override
    public void dismiss() {
    	// The finally block makes sure the dialog is dismissed even if hiding the keyboard throws.
    	// With no view in focus there is no keyboard to hide.
    	try {
    		if (getCurrentFocus() != null)
    			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	} finally {
    		super.dismiss();
    	}
    }
    
    /**
     * Must be called before show for the accept listener to be captured.
     */
    public void setButton(int whichButton, final String text, DialogInterface.OnClickListener listener) {
    	if (whichButton == DialogInterface.BUTTON_POSITIVE) iButtonPositiveListener = listener;
    	super.setButton(whichButton, text, listener);
    }
    
    @Override
    public void onClick(View view) {
 	   	// Without an accept listener, accepting simply closes the dialog.
 	   	if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
 	   	else dismiss();
    }
    
    private void onIntroducedDataChanged() {
    	// Accept is enabled only while the key is non-empty; the spinner choice does not affect
    	// it.
    	boolean enabled = iEditText.getText().toString().length() != 0;
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onIntroducedDataChanged();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
		onIntroducedDataChanged();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
	}
}
