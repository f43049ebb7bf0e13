/*
 * Fetches the list of server messages for this package and the device language. For each message
 * not yet dismissed, it starts ServerMessageActivity carrying the message's title, text and id.
 * Any failure (network, parsing or a missing key) is logged and ends the loop, so messages after a
 * bad one are not shown in that run.
 */
package base.common.core.startup.tasks;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.at.ewalk.commons.activity.ServerMessageActivity;
import com.at.ewalk.commons.activity.ServerMessageOkClickListener;

import common.util.AppDirUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs once at application start, on its own thread: fetches the messages of the message server
 * and shows each one that the user has not asked to hide.
 */
public class StartupRunnable implements Runnable {
	public static final String MESSAGE_SERVER_URL = "message_server_url";

	public final Application application;

	public StartupRunnable(Application application) {
		this.application = application;
	}

	@Override
	public void run() {
		try {
			String url = AppDirUtils.getServerUrl(application, MESSAGE_SERVER_URL, "https://messages.example.org")
					+ "/messages?package=" + application.getPackageName() + "&language=" + AppDirUtils.getLanguage();
			// readUrl is called on this thread, and its text must be a JSON array of objects.
			JSONArray messages = new JSONArray(AppDirUtils.readUrl(url));
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				int id = message.getInt("id");
				if (ServerMessageOkClickListener.isDismissed(application, id)) {
					continue;
				}
				Intent intent = new Intent(application, ServerMessageActivity.class);
				// NEW_TASK is needed because the activity is started from the Application context,
				// which has no task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EXTRA_TITLE", message.getString("title"));
				intent.putExtra("EXTRA_MESSAGE", message.getString("message"));
				// The id goes with the message so that its screen can record a dismissal under the
				// same key that isDismissed checks here.
				intent.putExtra("EXTRA_ID", id);
				application.startActivity(intent);
			}
		} catch (Exception e) {
			Log.w(getClass().getName(), "Unable to get the server messages", e);
		}
	}
}
