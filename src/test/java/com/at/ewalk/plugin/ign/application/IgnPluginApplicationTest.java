/*
 * Checks that starting the application sets up crash reporting, a TLS socket factory and the
 * shared application state. Robolectric builds the application class named in the manifest, so no
 * setup code is needed.
 */
package com.at.ewalk.plugin.ign.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import base.common.util.state.ApplicationState;

@RunWith(RobolectricTestRunner.class)
public class IgnPluginApplicationTest {

	@Test
	public void startSetsUpCrashReportsPinnedTlsAndState() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof IgnPluginApplication);
		assertTrue(ACRA.isInitialised());
		assertNotNull(IgnPluginApplication.sslSocketFactory);
		assertNotNull(ApplicationState.instance);
	}
}
