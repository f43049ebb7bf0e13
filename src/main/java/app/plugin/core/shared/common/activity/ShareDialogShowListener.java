package app.plugin.core.shared.common.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.activity.ShareTrekToIgnRandoActivity;

/**
 * Once the share dialog shows, hands its views to the activity and starts the upload, after asking
 * for the storage permission (request code 0) when it is not granted.
 */
public class ShareDialogShowListener implements DialogInterface.OnShowListener {
	public final ShareTrekToIgnRandoActivity activity;
	public final Bundle savedInstanceState;

	public ShareDialogShowListener(ShareTrekToIgnRandoActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		activity.messageView = activity.dialog.findViewById(R.id.message_textview);
		activity.actionButton = activity.dialog.findViewById(R.id.action_button);
		activity.progressBar = activity.dialog.findViewById(R.id.upload_progressbar);
		activity.actionButton.setOnClickListener(new ShareDialogButtonListener(activity));
		// a recreated activity (saved state) finds its upload already started
		activity.serviceStarted = savedInstanceState != null;
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] {permission}, 0);
		} else {
			activity.bindUploadService();
		}
	}
}
