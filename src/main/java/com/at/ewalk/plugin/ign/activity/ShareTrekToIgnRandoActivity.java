/*
 * Shows a trek upload as a dialog that can't be cancelled, while the work runs in
 * ShareTrekToIgnRandoService. The dialog's show and dismiss handling comes from
 * ShareDialogShowListener and ShareDialogButtonListener, the first given the saved state. The
 * upload starts in bindUploadService, reached here from the permission result with request code 0.
 * Binding reads the service state once to set the progress bar, the button and the message,
 * registers this activity as the callback, and unbinds. uploadDone, set by both end states,
 * controls whether back presses work, so the dialog cannot be left during an upload.
 */
package com.at.ewalk.plugin.ign.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.service.ShareTrekToIgnRandoService;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import common.util.AppDirUtils;

import app.plugin.core.shared.common.activity.ShareDialogButtonListener;
import app.plugin.core.shared.common.activity.ShareDialogShowListener;

public class ShareTrekToIgnRandoActivity extends AppCompatActivity 
	implements ShareTrekToIgnRandoService.Callback {

	public AlertDialog dialog;
	/**
	 * Becomes true on success or on failure; until then onBackPressed does nothing.
	 */
	public boolean uploadDone = false;

	public boolean serviceStarted = false;

	public TextView messageView;
	public Button actionButton;
	public ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asked for before any content is set, as window features require, so only the dialog's
		// own title shows.
		getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// build dialog
		MaterialAlertDialogBuilder dialogBuilder =
			 new MaterialAlertDialogBuilder(this);
	    dialogBuilder.setTitle(R.string.ign_rando_activity_title);
		dialogBuilder.setView(R.layout.activity_share_trek_to_ign_rando);

		dialogBuilder.setOnDismissListener(new ShareDialogButtonListener(this));

		this.dialog = dialogBuilder.create();
		this.dialog.setOnShowListener(new ShareDialogShowListener(this, savedInstanceState));
		// Back presses and outside taps can't cancel the dialog, so it closes only through its own
		// controls or dismiss().
		this.dialog.setCancelable(false);
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are swallowed until an upload result has been shown.
		if(this.uploadDone) {
			this.stopService(new Intent(ShareTrekToIgnRandoActivity.this, ShareTrekToIgnRandoService.class));
			this.dialog.dismiss();
			super.onBackPressed();
		}
	}

	public final static int DEFAULT_FLAG = 0;

	public final void bindUploadService() {

		// The shared trek URI from EXTRA_STREAM is passed to the service as "EXTRA_TREK_URI".
		Uri trekUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

		// start upload service
		Intent serviceIntent = new Intent(ShareTrekToIgnRandoActivity.this, ShareTrekToIgnRandoService.class);
		serviceIntent.putExtra("EXTRA_TREK_URI", trekUri);

		// the service is started only once; afterwards it is only bound
		if(!this.serviceStarted)
			this.startService(serviceIntent);

		// BIND_AUTO_CREATE creates the service if it isn't running, so the connection always
		// reaches a service object.
		this.bindService(serviceIntent,
				new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className, IBinder binderObject) {

					// The cast assumes the binder is the service's LocalBinder, which gives direct
					// access to the service instance.
					ShareTrekToIgnRandoService backService = ((ShareTrekToIgnRandoService.LocalBinder) binderObject).getService();

					// update UI according to the current service state
					switch(backService.state) {

					case UPLOADING:
						progressBar.setVisibility(View.VISIBLE);
						actionButton.setVisibility(View.GONE);
						messageView.setPadding(0, 0, 0, AppDirUtils.dpToPx(ShareTrekToIgnRandoActivity.this, 24));
						messageView.setText(getString(R.string.share_trek_to_ign_rando_activity_uploading_message));
						break;
					case UPLOAD_DONE:
						showUploadDone();
						break;
					case UPLOAD_FAILED:
						showUploadFailure(backService.state.error);

						break;
					}

					// registering for callback
					backService.callback = ShareTrekToIgnRandoActivity.this;

					// The connection is only needed for this one state read and the callback
					// registration.
					ShareTrekToIgnRandoActivity.this.unbindService(this);
				}
	
				@Override
				public void onServiceDisconnected(ComponentName className) {}
			},
			Context.BIND_AUTO_CREATE
		);
	}

	// UI CHANGES

	// upload succeed

	public final void showUploadDone() {
		this.uploadDone = true;
		this.progressBar.setVisibility(View.GONE);
		this.actionButton.setVisibility(View.VISIBLE);
		// Clears the 24 dp bottom padding that the uploading state adds under the message.
		this.messageView.setPadding(0, 0, 0, 0);
		this.messageView.setText(getString(R.string.share_trek_to_ign_rando_activity_upload_done_message));
	}

	// upload failure

	public final void showUploadFailure(ShareTrekToIgnRandoService.UploadError reason) {
		this.uploadDone = true;
		this.progressBar.setVisibility(View.GONE);
		this.actionButton.setVisibility(View.VISIBLE);
		// Failure uses the same layout as success; only the message differs.
		this.messageView.setPadding(0, 0, 0, 0);
		// A service error shows its detail in place of "$1"; an unknown error gets the generic
		// message.
        this.messageView.setText(
        		(reason == ShareTrekToIgnRandoService.UploadError.NO_INTERNET_ACCESS) ? getString(R.string.share_trek_to_ign_rando_activity_upload_failed_no_internet_access_message)
					: ((reason == ShareTrekToIgnRandoService.UploadError.NO_IDIGN) ? getString(R.string.share_trek_to_ign_rando_activity_upload_failed_login_needed_message)
						: ((reason == ShareTrekToIgnRandoService.UploadError.IGN_RANDO_ERROR) ? getString(R.string.share_trek_to_ign_rando_activity_upload_failed_ign_rando_error_message)
								.replace("$1", reason.detail)
								: getString(R.string.share_trek_to_ign_rando_activity_upload_failed_unknown_error_message))));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch(requestCode) {

			// Request code 0 starts the upload whatever grantResults holds.
			case 0: {
				// start upload service
				bindUploadService();
			}
		}
	}
}
