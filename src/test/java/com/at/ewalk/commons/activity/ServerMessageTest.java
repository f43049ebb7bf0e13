/*
 * Tests the server message screen. Startup must start it only for messages that have not been
 * dismissed, and OK must finish it, recording the id only when the don't-show-again box is ticked.
 * Each test serves files from a temporary folder through a stub server that the app is pointed at.
 */
package com.at.ewalk.commons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.at.ewalk.plugin.ign.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import base.common.core.startup.tasks.StartupRunnable;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageTest {
	@Rule public TemporaryFolder data = new TemporaryFolder();
	StubServer server;
	Application app;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(data.getRoot());
		app = RuntimeEnvironment.getApplication();
		server.pointAppAt(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Opens the screen with a fixed title and message and the given id, run through its whole
	 * lifecycle by setup().
	 */
	ServerMessageActivity show(int id) {
		Intent intent = new Intent(app, ServerMessageActivity.class)
				.putExtra("EXTRA_TITLE", "News").putExtra("EXTRA_MESSAGE", "<p>Hello</p>").putExtra("EXTRA_ID", id);
		return Robolectric.buildActivity(ServerMessageActivity.class, intent).setup().get();
	}

	@Test
	public void startupShowsEachMessageNotDismissed() throws Exception {
		Files.write(new File(data.getRoot(), "messages.json").toPath(),
				"[{\"id\":1,\"title\":\"First\",\"message\":\"<p>one</p>\"},{\"id\":2,\"title\":\"Second\",\"message\":\"<p>two</p>\"}]".getBytes("UTF-8"));
		// Message 2 is dismissed first with the box ticked, so of the two served messages startup
		// may show only message 1.
		ServerMessageActivity dismissed = show(2);
		((CheckBox) dismissed.findViewById(R.id.dont_show_again_checkbox)).setChecked(true);
		dismissed.findViewById(R.id.ok_button).performClick();

		// Runs the startup work on the test thread, so the activities it starts can be read right
		// after.
		new StartupRunnable(app).run();

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(ServerMessageActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("First", shown.getStringExtra("EXTRA_TITLE"));
		assertEquals(1, shown.getIntExtra("EXTRA_ID", -1));
		// No second activity is started: the dismissed message 2 is skipped.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void okClosesAndRemembersTheIdOnlyWhenTicked() {
		ServerMessageActivity activity = show(7);
		assertEquals("News", activity.getTitle().toString());
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("<p>Hello</p>"));
		activity.findViewById(R.id.ok_button).performClick();
		assertTrue(activity.isFinishing());
		// OK without the tick closes the screen but leaves id 7 free to be shown again.
		assertFalse(ServerMessageOkClickListener.isDismissed(app, 7));

		activity = show(7);
		((CheckBox) activity.findViewById(R.id.dont_show_again_checkbox)).setChecked(true);
		activity.findViewById(R.id.ok_button).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(ServerMessageOkClickListener.isDismissed(app, 7));
	}
}
