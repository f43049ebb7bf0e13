package com.at.ewalk.commons.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Ends the activity hosting the crash report dialog once the dialog is gone.
 */
public class ReportDialogDismissListener implements DialogInterface.OnDismissListener {
	public final Activity activity;

	public ReportDialogDismissListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.finish();
	}
}
