package app.plugin.core.shared.common.activity;

import android.content.DialogInterface;
import android.view.View;

import com.at.ewalk.plugin.ign.activity.ShareTrekToIgnRandoActivity;

/**
 * The share dialog's action button and its dismissal: both close as back does, which it does only
 * once the upload has ended.
 */
public class ShareDialogButtonListener implements View.OnClickListener, DialogInterface.OnDismissListener {
	public final ShareTrekToIgnRandoActivity activity;

	public ShareDialogButtonListener(ShareTrekToIgnRandoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.onBackPressed();
	}
}
