/*
 * Runs the whole share flow end to end: a KML or KMZ file goes from the host's share intent to an
 * upload on a stub server, and the result comes back as a message on ShareTrekToIgnRandoActivity.
 * Before each test, the stub server's root folder gets a user 42 and the stored IGN id is set to
 * match. The service is created directly and registered as the target of bindService, so the
 * activity talks to the real instance. The tests then read the stored trek files, the messages
 * shown for each failure, the rule that the screen closes only after the upload, and the circuit
 * XML built from the geometry.
 */
package com.at.ewalk.plugin.ign.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.service.ShareTrekToIgnRandoService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import base.common.core.plugin.main.data.model.Trek;
import common.util.AppDirUtils;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTrekToIgnRandoTest {
	static final String KML = "application/vnd.google-earth.kml+xml";
	@Rule public TemporaryFolder data = new TemporaryFolder();
	StubServer server;
	Application app = RuntimeEnvironment.getApplication();
	ShareTrekToIgnRandoService service;

	@Before
	public void start() throws Exception {
		server = new StubServer(data.getRoot());
		server.pointAppAt(app);
		new File(data.getRoot(), "ign/users/42").mkdirs();
		PluginFeatures.setIgnId(app, "42");
		service = Robolectric.buildService(ShareTrekToIgnRandoService.class).create().get();
		// Without this, Robolectric would have no binder to return when the activity binds, and
		// the activity would never reach the service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShareTrekToIgnRandoService.class), service.binder);
	}

	@After
	public void stop() {
		server.stop();
	}

	static String placemark(String name, String geometry) {
		return "<Placemark><name>" + name + "</name>" + geometry + "</Placemark>";
	}

	/**
	 * Each point sits at longitude 2.0 and altitude 10, so only latitude changes from one test
	 * point to the next.
	 */
	static String point(double lat) {
		return "<Point><coordinates>2.0," + lat + ",10</coordinates></Point>";
	}

	/**
	 * Points are separated by newlines rather than spaces. The trace.kml check later shows them
	 * joined by spaces, which proves the coordinates were parsed and written back out.
	 */
	static String line(double... lats) {
		StringBuilder text = new StringBuilder("<LineString><coordinates>");
		for (double lat : lats) {
			text.append("2.0,").append(lat).append(",0\n");
		}
		return text.append("</coordinates></LineString>").toString();
	}

	File kml(String name, String placemarks) throws Exception {
		File file = new File(data.getRoot(), name);
		Files.write(file.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + placemarks + "</Document></kml>").getBytes("UTF-8"));
		return file;
	}

	/** The host app shares the file; the storage permission is granted when asked; the activity binds. */
	ShareTrekToIgnRandoActivity open(File file) {
		Intent send = new Intent(Intent.ACTION_SEND).setType(KML).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// The target class comes from the manifest's match for ACTION_SEND with the KML type, so
		// the test fails if the activity stops accepting KML shares.
		send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		ShareTrekToIgnRandoActivity activity = Robolectric.buildActivity(ShareTrekToIgnRandoActivity.class, send).setup().get();
		ShadowLooper.idleMainLooper();
		// The activity has to ask for READ_EXTERNAL_STORAGE before anything else. The test grants
		// it by calling the result callback itself.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		// Robolectric lists the bound intent as started too
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(app).clearStartedServices();
		return activity;
	}

	/** Waits for the upload's answer to the activity and shows it. */
	static void awaitResult() throws InterruptedException {
		// The upload runs off the main thread, so this loop polls while the main looper is idle.
		// It waits at most 2000 × 10 ms = 20 s for the answer to be posted, then runs the posted
		// work.
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	String share(File file) throws Exception {
		ShareTrekToIgnRandoActivity activity = open(file);
		awaitResult();
		return activity.messageView.getText().toString();
	}

	@Test
	public void uploadsTheTrekToTheUsersSpace() throws Exception {
		File file = kml("walk.kml", placemark("Start", point(45)) + placemark("Old bridge", point(45.001))
				+ placemark("Path", line(45, 45.001, 45.002)));
		// Two steps of 0.001° of latitude at about 111.32 m each give 222.64 m. The trek is stored
		// as number 1 under user 42, and the file name becomes the title.
		assertEquals(app.getString(R.string.share_trek_to_ign_rando_activity_upload_done_message), share(file));

		File trek = new File(data.getRoot(), "ign/users/42/treks/1");
		Trek stored = Trek.fromJson(new JSONObject(AppDirUtils.readFile(new File(trek, "trek.json"))));
		assertEquals("walk.kml", stored.title);
		assertEquals(222.64, stored.distance, 0.01);
		assertEquals("1", new JSONObject(AppDirUtils.readFile(new File(trek, "trek_poi.json"))).getString("id"));
		assertTrue(AppDirUtils.readFile(new File(trek, "trace.kml")).contains("2.0,45.0 2.0,45.001 2.0,45.002"));
	}

	@Test
	public void eachFailureShowsItsMessage() throws Exception {
		File walk = kml("walk.kml", placemark("Path", line(45, 45.001)));
		// User 7 has no folder on the stub server, so the server's own refusal text is shown, with
		// a prefix added.
		PluginFeatures.setIgnId(app, "7");
		assertEquals("IGN Rando refused the trek: unknown user 7", share(walk));

		PluginFeatures.setIgnId(app, "42");
		// Coordinates that are not numbers lead to the generic failure message rather than a
		// crash.
		assertEquals(app.getString(R.string.share_trek_to_ign_rando_activity_upload_failed_unknown_error_message),
				share(kml("bad.kml", "<Placemark><LineString><coordinates>north</coordinates></LineString></Placemark>")));

		PluginFeatures.setIgnId(app, null);
		assertEquals(app.getString(R.string.share_trek_to_ign_rando_activity_upload_failed_login_needed_message), share(walk));

		// The network is cut off last because it stays off for the rest of the test, and any share
		// after this would fail the same way.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.share_trek_to_ign_rando_activity_upload_failed_no_internet_access_message), share(walk));
	}

	@Test
	public void closesOnlyOnceTheUploadEnded() throws Exception {
		ShareTrekToIgnRandoActivity activity = open(kml("walk.kml", placemark("Path", line(45, 45.001))));
		// While the upload is still running, neither Back nor the action button may close the
		// screen, and the progress dialog has to stay up.
		activity.onBackPressed();
		activity.actionButton.performClick();
		assertFalse(activity.isFinishing());
		assertTrue(activity.dialog.isShowing());

		awaitResult();
		// Once the result has arrived, the same button closes the screen, dismisses the dialog and
		// stops the service.
		activity.actionButton.performClick();
		assertTrue(activity.isFinishing());
		assertFalse(activity.dialog.isShowing());
		assertEquals(ShareTrekToIgnRandoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	String circuit(File file, String xpath) throws Exception {
		// The user id "4'2&<" holds characters that XML must escape. Reading it back through a
		// parser proves the output is well formed and the id survives unchanged.
		String xml = service.buildCircuitXml(Uri.fromFile(file), "4'2&<");
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
	}

	@Test
	public void circuitXmlRules() throws Exception {
		// markers titled over five characters, numbered; the polyline with most points, even beside a longer multi-geometry
		File walk = kml("a]]>b.kml", placemark("Start", point(45)) + placemark("Old bridge", point(45.001))
				+ placemark("Top]]&gt;", point(45.002)) + placemark("Short", line(45, 46)) + placemark("Path", line(45, 45.001, 45.002))
				+ placemark("Multi", "<MultiGeometry>" + line(45, 46, 47) + line(48, 49) + "</MultiGeometry>"));
		// "Start" has exactly five characters and is left out, so only two markers get numbers.
		// "Top]]&gt;" decodes to "Top]]>", and the title with "]]>" checks that the text is
		// escaped correctly. The 3 trace points come from the three-point line, even though the
		// multi-geometry holds five points in all.
		assertEquals("2 Old bridge|Top]]>|3 a]]>b.kml 4'2&<", circuit(walk, "concat(count(//info_parcours), ' ', "
				+ "//info_parcours[@numero=1]//titre, '|', //info_parcours[@numero=2]//titre, '|', count(//trace/point), ' ', "
				+ "/circuits/circuit/informations//titre, ' ', /circuits/circuit/@id_utilisateur)"));
		assertEquals(222.64, Double.parseDouble(circuit(walk, "//distance")), 0.01);

		// else the multi-geometry with most points, its fragments joined in order (the gaps count), read from a KMZ
		File kmz = new File(data.getRoot(), "walk.kmz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(Files.readAllBytes(kml("doc.kml", placemark("Short", "<MultiGeometry>" + line(45, 46) + "</MultiGeometry>")
					+ placemark("Multi", "<MultiGeometry>" + line(45, 45.001) + line(45.002, 45.003) + "</MultiGeometry>")).toPath()));
		}
		// Short has 2 points and Multi has 4, so Multi wins. Its fragments are joined in order, so
		// the fourth point has latitude 45.003.
		assertEquals("45.0 45.003", circuit(kmz, "concat(//trace/point[1]/lat, ' ', //trace/point[4]/lat)"));
		// Three steps of 0.001°, at about 111.32 m each, give 333.96 m. The step across the gap
		// between fragments counts toward the distance.
		assertEquals(333.96, Double.parseDouble(circuit(kmz, "//distance")), 0.01);
	}
}
