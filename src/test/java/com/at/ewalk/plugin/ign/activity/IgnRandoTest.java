/*
 * Tests the IGN Rando space against a stub server that serves each user's files from a temporary
 * folder. It covers the panel shown before login, login and logout through the login screen's web
 * view, syncs of treks and POIs into the app's files and database, the capabilities the content
 * provider reports, and the sync progress labels. The activity is bound to the one service the
 * test holds, so the test can wait on that service's result and set its stopping flag.
 */
package com.at.ewalk.plugin.ign.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.activity.IgnRandoLoginActivity.LoginAction;
import com.at.ewalk.plugin.ign.data.IgnRandoDatabase;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.model.SyncProgress;
import com.at.ewalk.plugin.ign.service.IgnRandoSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import common.util.AppDirUtils;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IgnRandoTest {
	@Rule public TemporaryFolder data = new TemporaryFolder();
	StubServer server;
	Application app;
	IgnRandoSyncService service;

	@Before
	public void start() throws Exception {
		server = new StubServer(data.getRoot());
		app = RuntimeEnvironment.getApplication();
		server.pointAppAt(app);
		service = Robolectric.setupService(IgnRandoSyncService.class);
		Intent intent = new Intent(app, IgnRandoSyncService.class);
		// Makes bindService for this intent return the binder of the service built above, so the
		// activity and the test share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.binder);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A file of user u1 on the stub server. */
	void put(String path, String json) throws Exception {
		// Files sit under ign/users/u1 in the served folder, which is the space of user u1.
		File file = new File(data.getRoot(), "ign/users/u1/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.getBytes("UTF-8"));
	}

	void trek(String id, String title) throws Exception {
		put("treks/" + id + "/trek.json", "{\"id\":\"" + id + "\",\"title\":\"" + title + "\"}");
		// Each trek comes with its address file, with the city Voiron, and its trace.
		put("treks/" + id + "/trek_poi.json", "{\"id\":\"" + id + "\",\"address\":{\"city\":{\"name\":\"Voiron\"}}}");
		put("treks/" + id + "/trace.kml", "<kml/>");
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times every 20 ms, about 20 s. It idles the main looper each time so
		// that results posted by background work are handled, and once more at the end.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	IgnRandoActivity open() {
		IgnRandoActivity activity = Robolectric.buildActivity(IgnRandoActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	IgnRandoLoginActivity login(Intent intent, String url) {
		IgnRandoLoginActivity login = Robolectric.buildActivity(IgnRandoLoginActivity.class, intent).setup().get();
		// Feeds the URL to the web view's client as if the site had redirected there; this is how
		// the login screen sees a login or logout end.
		shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, url);
		return login;
	}

	Intent login() {
		return new Intent(app, IgnRandoLoginActivity.class).putExtra("EXTRA_ACTION", LoginAction.LOGIN);
	}

	String accessLevel() {
		return PluginFeatures.preferences(app).getString("access_level", null);
	}

	void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** What the content provider tells the host app the plug-in can do. */
	String capabilities() {
		StringBuilder values = new StringBuilder();
		// Joins column 1 of each row, so a capability can be found with contains.
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.at.ewalk.plugin.ign/plugin_capabilities"), null, null, null, null)) {
			while (c.moveToNext()) values.append(c.getString(1)).append(' ');
		}
		return values.toString();
	}

	@Test
	public void notSetPanelOpensTheSiteLogsInOrDisablesTheSpace() {
		IgnRandoActivity activity = open();
		// With no IGN id, the not-set panel shows and sync is disabled.
		assertEquals(View.VISIBLE, activity.ign_not_set.getVisibility());
		assertFalse(activity.main_activity_menu_action_synchronize.isEnabled());
		activity.findViewById(R.id.open_ign_leisure_space_button).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.login_button).performClick();
		assertEquals(LoginAction.LOGIN, shadowOf(activity).getNextStartedActivity().getSerializableExtra("EXTRA_ACTION"));
		activity.findViewById(R.id.disable_ign_rando_button).performClick();
		// Disabling asks first: the trek capabilities remain until the dialog is confirmed, then
		// no capability containing _TREK is left and the screen closes.
		assertTrue(capabilities().contains("PICK_TREK"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(capabilities().contains("_TREK"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginKeepsTheIdAndTheLevelOfAnOptionNotExpired() throws Exception {
		// There are two PREMIUM options: one expired 1000 ms after the epoch, and one expires
		// 86400000 ms, one day, from now. The live option sets the level.
		put("account.json", "[{\"access_level\":\"PREMIUM\",\"expiration_date\":1000},"
				+ "{\"access_level\":\"PREMIUM\",\"expiration_date\":" + (System.currentTimeMillis() + 86400000L) + "}]");
		IgnRandoLoginActivity login = login(login(), "ipgn://retour_ident?idign=u1");
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("u1", PluginFeatures.getIgnId(app));
		assertEquals("PREMIUM", accessLevel());
	}

	@Test
	public void idAtTheEndOfTheLoggedUrlIsFetchedOnBackAndAnExpiredOptionLeavesFree() throws Exception {
		put("account.json", "[{\"access_level\":\"PREMIUM\",\"expiration_date\":1000}]");
		// Here the id is the last path segment of the logged page and is read at once; pressing
		// back shows the progress bar while the account is fetched.
		IgnRandoLoginActivity login = login(login(), "https://ignrando.fr/fr/customer/mobile/logged/id_ign/u1/");
		assertEquals("u1", login.ignId);
		login.onBackPressed();
		assertEquals(View.VISIBLE, login.indeterminateProgressBar.getVisibility());
		await(login::isFinishing);
		assertEquals("u1", PluginFeatures.getIgnId(app));
		// The only option has expired, so the level falls back to FREE.
		assertEquals("FREE", accessLevel());
	}

	@Test
	public void openingLoggedInSyncsTreksAndPoisThatThePagesList() throws Exception {
		trek("1", "Trek A");
		trek("2", "Trek B");
		put("pois/3/poi.json", "{\"id\":\"3\",\"name\":\"Poi A\",\"address\":{\"city\":\"Voiron\"}}");
		put("pois/4/poi.json", "{\"id\":\"4\",\"name\":\"Poi B\"}");
		PluginFeatures.setIgnId(app, "u1");
		// Trek 9 exists on disk and in the database but not on the server, so the sync must remove
		// it.
		File gone = new File(app.getFilesDir(), "treks/9/trek.json");
		gone.getParentFile().mkdirs();
		Files.write(gone.toPath(), "{\"id\":\"9\"}".getBytes());
		IgnRandoDatabase.getInstance(app).put("treks", "9", "Old", null);

		IgnRandoActivity activity = open();
		await(() -> service.result != null);
		assertEquals(View.VISIBLE, activity.pager.getVisibility());
		assertEquals(2, activity.action_bar.getTabCount());
		assertTrue(activity.synchronizing_treks.getText().toString().endsWith("(2 / 2)"));
		assertEquals("Trek B", AppDirUtils.loadTrek(app, "2").title);
		// Index 1 is trek 2's entry, whose city comes from its trek_poi.json.
		assertEquals("Voiron", AppDirUtils.loadTrekPois(app).get(1).address.city.name);
		assertTrue(new File(app.getFilesDir(), "treks/1/trace.kml").isFile());
		assertEquals("Poi B", AppDirUtils.loadPoi(app, "4").name);
		assertFalse(gone.getParentFile().exists());

		String[] pages = {"TrekDetailsActivity trek-id", "PoiDetailsActivity poi-id"};
		// Page 0 lists treks and page 1 lists POIs. Clicking row 1 opens the details screen of the
		// second item, with its id under that screen's extra.
		for (int page = 0; page < 2; page++) {
			ListView list = ((ListFragment) activity.getSupportFragmentManager().getFragments().get(page)).getListView();
			assertEquals(2, list.getCount());
			list.performItemClick(null, 1, 0);
			Intent details = shadowOf(activity).getNextStartedActivity();
			String[] expected = pages[page].split(" ");
			assertTrue(details.getComponent().getClassName().endsWith(expected[0]));
			assertEquals(page == 0 ? "2" : "4", details.getStringExtra(expected[1]));
		}

		// Clearing the result makes the next await wait for this manual sync rather than for the
		// one at opening.
		service.result = null;
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_synchronize);
		assertEquals(View.VISIBLE, activity.sync_progress.getVisibility());
		assertFalse(activity.main_activity_menu_action_synchronize.isEnabled());
		await(() -> service.result != null);
		assertTrue(activity.main_activity_menu_action_synchronize.isEnabled());
		service.stopping = true;
		// With the stopping flag set, syncTreks returns null instead of a result, which is the
		// case SyncCancelTask leaves unpublished.
		assertNull(AppDirUtils.syncTreks(app, "u1", service));
	}

	@Test
	public void logoutClearsTheSpaceAndOfflineSyncToasts() throws Exception {
		trek("1", "Trek A");
		PluginFeatures.setIgnId(app, "u1");
		// Fills the space once beforehand, then cuts the network so that the menu sync only shows
		// the no-internet toast.
		AppDirUtils.syncTreks(app, "u1");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		IgnRandoActivity activity = open();
		assertEquals(View.VISIBLE, activity.pager.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_synchronize);
		assertEquals(app.getString(R.string.ign_rando_activity_no_internet_access_message), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_logout);
		ShadowLooper.idleMainLooper();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent logout = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginAction.LOGOUT, logout.getSerializableExtra("EXTRA_ACTION"));
		// The logout success page finishes the login screen and clears the id, the level, the trek
		// folders and the database rows.
		IgnRandoLoginActivity login = login(logout, "https://ignrando.fr/fr/customer/mobile/logoutSuccess");
		assertTrue(login.isFinishing());
		assertNull(PluginFeatures.getIgnId(app));
		assertEquals("FREE", accessLevel());
		assertFalse(new File(app.getFilesDir(), "treks/1").exists());
		assertEquals(0, IgnRandoDatabase.getInstance(app).query("treks").getCount());
		// The login screen was built on its own, so its result is handed to the activity by hand;
		// the activity then shows the not-set panel.
		shadowOf(activity).receiveResult(logout, shadowOf(login).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, activity.ign_not_set.getVisibility());
	}

	@Test
	public void sslErrorDialogOnlyCancels() {
		IgnRandoLoginActivity login = login(login(), "https://ignrando.fr/");
		StringBuilder answers = new StringBuilder();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { answers.append("proceed "); }
			@Override public void cancel() { answers.append("cancel"); }
		};
		shadowOf(login.webView).getWebViewClient().onReceivedSslError(login.webView, handler, null);
		// The SSL error dialog hides its positive button, so the only answer is cancel and proceed
		// is never called.
		assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel", answers.toString());
	}

	@Test
	public void syncProgressLabelsShowTheCountsOfTheirStep() {
		IgnRandoActivity activity = open();
		String pois = app.getString(R.string.ign_rando_activity_sync_state_synchronizing_poi);
		// During the POI step, the values 2 and 1 make the POI label read (1 / 2), and the trek
		// label stays disabled.
		activity.updateSyncState(new SyncProgress(SyncProgress.Step.SYNCHRONIZING_POIS, 2, 1, 3, 0));
		assertEquals(pois + " (1 / 2)", activity.synchronizing_pois.getText().toString());
		assertFalse(activity.synchronizing_treks.isEnabled());
		activity.updateSyncState(new SyncProgress(SyncProgress.Step.SYNCHRONIZING_TREKS, 2, 1, 3, 1));
		// Once the step moves on to treks, the POI label shows its total as done, (2 / 2), and the
		// trek label reads (1 / 3). Only the later step's label stays disabled.
		assertEquals(pois + " (2 / 2)", activity.synchronizing_pois.getText().toString());
		assertTrue(activity.synchronizing_treks.getText().toString().endsWith(" (1 / 3)"));
		assertTrue(activity.synchronizing_treks.isEnabled());
		assertFalse(activity.removing_old_data.isEnabled());
	}
}
