package com.at.ewalk.commons.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * Closes a server message; with "don't show again" ticked, its id is remembered so that the
 * message is not shown again.
 */
public class ServerMessageOkClickListener implements View.OnClickListener {
	public static final String PREFERENCES = "server_messages";

	public final Activity activity;
	public final CheckBox dontShowAgainCheckBox;
	public final int id;

	public ServerMessageOkClickListener(Activity activity, CheckBox dontShowAgainCheckBox, int id) {
		this.activity = activity;
		this.dontShowAgainCheckBox = dontShowAgainCheckBox;
		this.id = id;
	}

	public static boolean isDismissed(Context context, int id) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("dismissed_" + id, false);
	}

	@Override
	public void onClick(View view) {
		if (dontShowAgainCheckBox.isChecked()) {
			activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putBoolean("dismissed_" + id, true).apply();
		}
		activity.finish();
	}
}
