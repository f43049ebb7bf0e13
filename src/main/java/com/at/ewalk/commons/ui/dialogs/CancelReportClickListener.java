package com.at.ewalk.commons.ui.dialogs;

import android.content.DialogInterface;

/**
 * Cancel button of the crash report dialog: the pending reports are dropped.
 */
public class CancelReportClickListener implements DialogInterface.OnClickListener {
	public final CustomAcraReportDialog activity;

	public CancelReportClickListener(CustomAcraReportDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.reportSender.cancelReports();
	}
}
