/*
 * Hosts a swipeable pager of plugin pages filled by MainPagerAdapter and keeps it in step with
 * action bar tabs when tab mode is on. onCreate checks the layout and shows the up arrow when the
 * intent carries "started-from-ewalk". It adds tabs only when the host app's version code is below
 * 158, then wires the pager and the tabs so that a selection in either one moves the other. The
 * options menu closes the activity on home, or opens the system uninstall screen for this package.
 */
package com.at.ewalk.plugin.ign.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.at.ewalk.plugin.ign.R;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import common.util.AppDirUtils;

import app.plugin.core.shared.common.activity.BaseActivity;
import app.plugin.core.shared.common.adapter.MainPagerAdapter;

public class MainActivity extends BaseActivity implements ActionBar.TabListener
{
	public ViewPager viewPager;
	
	public ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main);

		this.actionBar = getSupportActionBar();

		// get UI references
		this.viewPager = (ViewPager) findViewById(R.id.pager);

		// Both references are used without checks later, so a layout without the pager, or a theme
		// without a support action bar, fails here at once.
		if (this.actionBar == null || this.viewPager == null) {
			throw new RuntimeException("Invalid layout.");
		}

		Intent intent = getIntent();
		if(intent.getBooleanExtra("started-from-ewalk", false)) {
			this.actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// For example, a host version code of 157 gets the two tabs; 158 or higher gets plain
		// swiping with no tab navigation.
		boolean hasFunctioningIgnRandoActivity = AppDirUtils.getHostAppVersionCode(this) >= 158;

		if(!hasFunctioningIgnRandoActivity) {
			// switch to tabbed mode
			this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// Each tab is added in page order, so a tab's position is its page.
			ActionBar.Tab mapsTab = this.actionBar.newTab();
			mapsTab.setText(this.getString(R.string.main_activity_ign_maps_tab_title));
			mapsTab.setTabListener(this);
			this.actionBar.addTab(mapsTab);
			ActionBar.Tab randoTab = this.actionBar.newTab();
			randoTab.setText(this.getString(R.string.main_activity_ign_rando_tab_title));
			randoTab.setTabListener(this);
			this.actionBar.addTab(randoTab);
		}

		MainPagerAdapter fragmentPagerAdapter = new MainPagerAdapter(this, this.getSupportFragmentManager());
		this.viewPager.setAdapter(fragmentPagerAdapter);

		// keep the selected tab in sync with the displayed page
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int position) {
				// Selecting the tab calls onTabSelected, which asks the pager for the page it
				// already shows.
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			// Finishing returns to whatever started this activity, such as the caller that asked
			// for the up arrow.
			this.finish();
			return true;
		} else if (itemId == R.id.main_activity_menu_action_uninstall) {
			// ACTION_DELETE uses a "package:" URI naming this app's own package to pick the app to
			// uninstall.
			Uri packageUri = Uri.parse("package:" + getApplicationContext().getPackageName());

			startActivity(new Intent(
			        Intent.ACTION_DELETE, packageUri));
			return true;
		}
		// Items not handled here fall through to BaseActivity.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	/**
	 * The tab's position is the page, as the tabs are added in page order in onCreate.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		this.viewPager.setCurrentItem(tab.getPosition());
	}
}
