/*
 * Checks how MainActivity builds its action bar from the host app it finds installed. start
 * installs a fake host package at a chosen version code, then launches the activity with or
 * without the "started-from-ewalk" flag. The tests cover three things: the tab bar that stays in
 * step with the pager, the home button that shows only when the host opened the screen, and the
 * uninstall menu action.
 */
package com.at.ewalk.plugin.ign.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.ActionBar;

import com.at.ewalk.plugin.ign.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each call installs the host again under the same package name, so a second call in one test
	 * replaces the version seen by the next activity. setup() runs the activity through create,
	 * start and resume, so its action bar is ready on return.
	 */
	MainActivity start(int hostVersionCode, boolean fromHost) {
		PackageInfo host = new PackageInfo();
		host.packageName = "com.at.ewalk.pro";
		host.versionCode = hostVersionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("started-from-ewalk", fromHost);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void tabsFollowThePagerOnlyBelowHostVersion158() {
		// Version 157 is the last one that gets tabs. A tab click moves the pager at once, while a
		// pager move reaches the tab only after the main looper runs its queued work.
		MainActivity activity = start(157, false);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals("IGN maps", bar.getTabAt(0).getText());
		assertEquals("IGN Rando", bar.getTabAt(1).getText());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, activity.viewPager.getCurrentItem());
		activity.viewPager.setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertTrue(activity.viewPager.getChildAt(0).findViewById(R.id.map_sources_listview).isShown());

		// From 158 on, the bar stays in standard mode with no tabs, yet the pager still holds both
		// pages.
		activity = start(158, false);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
		assertEquals(0, activity.getSupportActionBar().getTabCount());
		assertEquals(2, activity.viewPager.getAdapter().getCount());
	}

	@Test
	public void homeShowsOnlyFromTheHostAndEndsTheScreen() {
		// Masking with DISPLAY_HOME_AS_UP isolates that single flag: 0 means the up arrow is
		// hidden, and the flag's own value means it is shown.
		assertEquals(0, start(158, false).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		MainActivity activity = start(158, true);
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uninstallAsksToDeleteThisPackage() {
		MainActivity activity = start(158, false);
		// The menu click has to start a system delete request aimed at the plug-in's own package.
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_uninstall);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.at.ewalk.plugin.ign", intent.getDataString());
	}
}
