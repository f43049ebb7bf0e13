package com.at.ewalk.commons.ui.dialogs;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;

import com.at.ewalk.plugin.ign.R;

import d.b.c.g;
import d.b.c.j;

import e.e.a.b.n.b;

/**
 * Activity that only hosts the crash report dialog; send, cancel and dismiss are each handled by a
 * listener holding this activity.
 */
public class CustomAcraReportDialog extends j {

	// ================================
	//            FIELDS
	// ================================
	public f.a.j.c_2 reportSender;
	public EditText commentField;

	// ================================
	//            METHODS
	// ================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.x().t(1);

		// Prepare report sender
		this.reportSender = new f.a.j.c_2(this, this.getIntent());

		// Create the dialog content
		b builder = new b(this);
		builder.a.c = R.drawable.ic_icon_crash;
		builder.i(R.string.crash_dialog_title);
		AlertController.b params = builder.a;
		params.s = null;
		params.r = R.layout.dialog_custom_acra_report;
		builder.h(R.string.crash_send_button, new SendReportClickListener(this));
		builder.g(R.string.common_cancel, new CancelReportClickListener(this));
		builder.a.n = new ReportDialogDismissListener(this);

		// The show listener receives the built dialog, so it can work on the dialog's views once
		// they exist.
		g dialog = builder.a();
		dialog.setOnShowListener(new ReportDialogShowListener(this, dialog));
		// Touching outside never cancels, so the dialog ends only through its buttons or the
		// dismiss path.
		dialog.setCanceledOnTouchOutside(false);

		// Display the dialog
		dialog.show();
	}
}
