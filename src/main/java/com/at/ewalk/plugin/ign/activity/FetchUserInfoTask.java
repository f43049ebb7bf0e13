package com.at.ewalk.plugin.ign.activity;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.data.model.AccountOption;

import org.json.JSONArray;

import java.util.ArrayList;

import common.util.AppDirUtils;

/**
 * Fetches the account options of the user who has just logged in from the IGN Rando server,
 * keeps the IGN id and the access level they give (FREE unless an option that has not expired says
 * otherwise), and ends the login screen with RESULT_OK. On failure a toast says so and the screen
 * stays; back fetches again.
 */
public class FetchUserInfoTask implements Runnable {
	public final IgnRandoLoginActivity activity;

	public FetchUserInfoTask(IgnRandoLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String ignId = activity.ignId;
		try {
			JSONArray json = new JSONArray(AppDirUtils.readUrl(
					AppDirUtils.getIgnRandoServerUrl(activity) + "/ign/users/" + ignId + "/account.json"));
			ArrayList<AccountOption> options = new ArrayList<>();
			PluginFeatures.AccessLevel accessLevel = PluginFeatures.AccessLevel.FREE;
			for (int i = 0; i < json.length(); i++) {
				AccountOption option = AccountOption.fromJson(json.getJSONObject(i));
				options.add(option);
				if (!option.isExpired() && option.accessLevel != PluginFeatures.AccessLevel.FREE) {
					accessLevel = option.accessLevel;
				}
			}
			PluginFeatures.setIgnId(activity, ignId);
			PluginFeatures.setAccessLevel(activity, accessLevel);
			activity.loadedItems = options;
			activity.runOnUiThread(() -> {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			});
		} catch (Exception e) {
			Log.w(getClass().getName(), "Unable to get the account of " + ignId, e);
			activity.runOnUiThread(() -> Toast.makeText(activity,
					R.string.ign_rando_login_activity_user_info_error, Toast.LENGTH_LONG).show());
		}
	}
}
