/*
 * Tests the crash dialog that ACRA opens. Sending approves the report together with the user's
 * comment, and cancelling deletes the report; both close the dialog. ReportLocator reads ACRA's
 * folders of unapproved and approved reports so the tests can check what is left.
 */
package com.at.ewalk.commons.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.at.ewalk.plugin.ign.R;

import org.acra.ACRA;
import org.acra.file.ReportLocator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomAcraReportDialogTest {
	Application app = RuntimeEnvironment.getApplication();
	ReportLocator reports = new ReportLocator(app);

	/** A crash handled by ACRA, as the app reports one: its dialog activity, shown. */
	AlertDialog crash() {
		ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
		// Runs the main-thread work ACRA posted, which starts the dialog activity that is read
		// below.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomAcraReportDialog.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records started activities, so the dialog activity is built from the
		// recorded intent.
		Robolectric.buildActivity(CustomAcraReportDialog.class, intent).setup();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void sendPostsTheReportWithTheComment() throws Exception {
		AlertDialog dialog = crash();
		// Before any choice is made, the report waits as unapproved.
		assertEquals(1, reports.getUnapprovedReports().length);
		((EditText) dialog.findViewById(R.id.comment_edittext)).setText("tapped sync");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// ACRA approves the report on a thread of its own
		for (int i = 0; i < 100 && reports.getApprovedReports().length == 0; i++) {
			// Polls up to 100 times every 50 ms, about 5 s, before the checks below can fail.
			Thread.sleep(50);
		}
		// Runs whatever was posted to the main thread in the meantime, before the dismissal is
		// checked.
		ShadowLooper.idleMainLooper();

		assertEquals(0, reports.getUnapprovedReports().length);
		File[] approved = reports.getApprovedReports();
		assertEquals(1, approved.length);
		// The comment typed into the dialog ends up in the approved report's file.
		assertTrue(new String(Files.readAllBytes(approved[0].toPath()), "UTF-8").contains("tapped sync"));
		assertTrue(shadowOf(dialog).hasBeenDismissed());
	}

	@Test
	public void cancelDropsTheReport() {
		AlertDialog dialog = crash();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Cancel leaves no report in either folder.
		assertEquals(0, reports.getUnapprovedReports().length);
		assertEquals(0, reports.getApprovedReports().length);
		assertTrue(shadowOf(dialog).hasBeenDismissed());
	}
}
