package com.at.ewalk.plugin.ign.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.at.ewalk.plugin.ign.data.PluginFeatures;

/**
 * Yes of the disabling confirmation: turns the IGN Rando space off, so the host app no longer
 * offers to pick or share treks, and ends the screen.
 */
public class DisableIgnRandoClickListener implements DialogInterface.OnClickListener {
	public final Activity activity;

	public DisableIgnRandoClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PluginFeatures.setTrekEnabled(activity, false);
		activity.finish();
	}
}
