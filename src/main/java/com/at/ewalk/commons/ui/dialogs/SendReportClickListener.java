package com.at.ewalk.commons.ui.dialogs;

import android.content.DialogInterface;

/**
 * Send button of the crash report dialog: sends the report with the user's comment.
 */
public class SendReportClickListener implements DialogInterface.OnClickListener {
	public final CustomAcraReportDialog activity;

	public SendReportClickListener(CustomAcraReportDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String comment = activity.commentField == null ? null : activity.commentField.getText().toString();
		activity.reportSender.sendCrash(comment, null);
		activity.finish();
	}
}
