package com.at.ewalk.commons.ui.dialogs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.at.ewalk.plugin.ign.R;

/**
 * Once the crash report dialog shows, hands its comment field to the activity.
 */
public class ReportDialogShowListener implements DialogInterface.OnShowListener {
	public final CustomAcraReportDialog activity;
	public final AlertDialog dialog;

	public ReportDialogShowListener(CustomAcraReportDialog activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		activity.commentField = dialog.findViewById(R.id.comment_edittext);
	}
}
