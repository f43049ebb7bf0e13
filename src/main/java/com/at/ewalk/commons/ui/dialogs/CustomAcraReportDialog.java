/*
 * Hosts the ACRA crash-report dialog: the activity has no content of its own, only a Material
 * alert dialog built over the report intent. The send, cancel, dismiss and show listeners each
 * receive this activity, so they reach the report helper and the comment field through its public
 * fields.
 */
package com.at.ewalk.commons.ui.dialogs;

import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.at.ewalk.plugin.ign.R;

import org.acra.dialog.CrashReportDialogHelper;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class CustomAcraReportDialog extends AppCompatActivity {

	// ================================
	//            FIELDS
	// ================================
	public CrashReportDialogHelper reportSender;
	public EditText commentField;

	// ================================
	//            METHODS
	// ================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested through the AppCompat delegate before any content is set, so no title bar
		// shows behind the dialog.
		this.getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Prepare report sender
		this.reportSender = new CrashReportDialogHelper(this, this.getIntent());

		// Create the dialog content
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setIcon(R.drawable.ic_icon_crash);
		builder.setTitle(R.string.crash_dialog_title);
		builder.setView(R.layout.dialog_custom_acra_report);
		builder.setPositiveButton(R.string.crash_send_button, new SendReportClickListener(this));
		builder.setNegativeButton(R.string.common_cancel, new CancelReportClickListener(this));
		builder.setOnDismissListener(new ReportDialogDismissListener(this));

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new ReportDialogShowListener(this, dialog));
		// A tap outside the dialog does not close it; the user must choose send or cancel.
		dialog.setCanceledOnTouchOutside(false);

		// Display the dialog
		dialog.show();
	}
}
