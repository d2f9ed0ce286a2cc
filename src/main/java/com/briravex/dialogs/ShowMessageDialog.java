/*
 * Presents a themed alert dialog that shows a message and an optional checkbox, inflating either a
 * normal or a large layout. Every public constructor chains to the private themed one and then
 * calls init, so the checkbox reference is set before any accessor runs. The static show helpers
 * add a title and one positive button whose null listener leaves dismissal to the dialog itself.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.phoneusagemonitor.R;

public class ShowMessageDialog extends AlertDialog {
	public int tag = 0;
	private CheckBox iCheckBox;
	
	private ShowMessageDialog(Context context) {
		super(context, R.style.AppThemeDialog);
	}
	
	/**
	 * Always shows the checkbox; the caller picks only its initial checked state.
	 */
	public ShowMessageDialog(Context context,String text,boolean checkBoxChecked) {
		this(context);
		init(text,true,checkBoxChecked,false);
	}
	
	public ShowMessageDialog(Context context,String text) {
		this(context);
		init(text,false,false,false);
	}

    public ShowMessageDialog(Context context, String text, boolean showCheckBox, boolean checkBoxChecked, boolean isLarge) {
        this(context);
        init(text, showCheckBox, checkBoxChecked, isLarge);
    }

    /**
     * Replaces the dialog's content view on each call. A hidden checkbox is set to GONE rather
     * than removed, so the text setters below still find it.
     */
    public void init(String text, boolean showCheckBox, boolean checkBoxChecked, boolean isLarge) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(isLarge ? R.layout.show_message_dialog_large : R.layout.show_message_dialog, null, false);
		((TextView) rootView.findViewById(R.id.description)).setText(text);
		iCheckBox = rootView.findViewById(androidx.appcompat.R.id.checkbox);
		iCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
		iCheckBox.setChecked(checkBoxChecked);
		setView(rootView);
	}
	
	/**
	 * A hidden checkbox counts as unchecked whatever its state: showCheckBox false with
	 * checkBoxChecked true gives false.
	 */
	public boolean isCheckChecked() {
		return (iCheckBox.getVisibility() == View.VISIBLE && iCheckBox.isChecked());
	}
	
	public boolean isNotShowAnymoreChecked() {
		return (isCheckChecked());
	}
	
	public void setCheckText(String text) {
		iCheckBox.setText(text);
	}
	
	public void setCheckText(int resId) {
		iCheckBox.setText(resId);
	}
	
	public static void show(Activity activity,String title,String text) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity,text);
		dialog.setTitle(title);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,activity.getString(R.string.accept_button),(DialogInterface.OnClickListener)null);
		dialog.show();
	}
	
	public static void show(Activity activity,int titleResId,int textResId) {
		show(activity,activity.getString(titleResId),activity.getString(textResId));
	}
}
