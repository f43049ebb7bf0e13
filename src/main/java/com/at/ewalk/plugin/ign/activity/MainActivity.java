package com.at.ewalk.plugin.ign.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.at.ewalk.plugin.ign.R;

import d.b.c.v;
import d.l.b.l0;

import common.util.AppDirUtils;

import app.plugin.core.shared.common.activity.BaseActivity;
import app.plugin.core.shared.common.adapter.MainPagerAdapter;

public class MainActivity extends BaseActivity implements d.b.c.a_2.d_2
{
	public ViewPager viewPager;
	
	public d.b.c.a_2 actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main);

		this.actionBar = y();

		// get UI references
		this.viewPager = (ViewPager) findViewById(R.id.pager);

		// Both references are used without further checks below, so a layout lacking either fails
		// here at startup.
		if (this.actionBar == null || this.viewPager == null) {
			throw new RuntimeException("Invalid layout.");
		}

		Intent intent = getIntent();
		// The extra defaults to false, so only launches that set it to true reach the action bar
		// call below.
		if(intent.getBooleanExtra("started-from-ewalk", false)) {
			this.actionBar.f(true);
		}
		
		// Hosts with version code 158 or higher skip the tab setup. Below that, a maps tab and a
		// rando tab are added, in that order.
		boolean hasFunctioningIgnRandoActivity = AppDirUtils.getHostAppVersionCode(this) >= 158;

		if(!hasFunctioningIgnRandoActivity) {
			// switch to tabbed mode
			this.actionBar.g(2);
			
			// The cast assumes the action bar from y() is a v; any other implementation throws
			// ClassCastException here.
			v.e_2 mapsTab = ((v) this.actionBar).new e_2();
			mapsTab.h(this.getString(R.string.main_activity_ign_maps_tab_title));
			mapsTab.a = this;
			this.actionBar.a(mapsTab);
			v.e_2 randoTab = ((v) this.actionBar).new e_2();
			randoTab.h(this.getString(R.string.main_activity_ign_rando_tab_title));
			randoTab.a = this;
			this.actionBar.a(randoTab);
		}

		MainPagerAdapter fragmentPagerAdapter = new MainPagerAdapter(this, this.t());
		this.viewPager.setAdapter(fragmentPagerAdapter);

		// keep the selected tab in sync with the displayed page
		this.viewPager.setOnPageChangeListener(new ViewPager.h() {
			
			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void b(int state) {}

			@Override
			public void c(int position) {
				actionBar.h(position);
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
			this.finish();
			return true;
		} else if (itemId == R.id.main_activity_menu_action_uninstall) {
			// The URI names this app's own package, so ACTION_DELETE asks the system to uninstall
			// this plugin itself.
			Uri packageUri = Uri.parse("package:" + getApplicationContext().getPackageName());

			startActivity(new Intent(
			        Intent.ACTION_DELETE, packageUri));
			return true;
		}
		// Items not handled above fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void e(d.b.c.a_2.c_2 tab, l0 ft) {
	}
	@Override
	public void j(d.b.c.a_2.c_2 tab, l0 ft) {
	}
	/**
	 * The cast holds because the only tabs ever added are the v.e_2 instances created in onCreate.
	 */
	@Override
	public void g(d.b.c.a_2.c_2 tab, l0 ft) {
		this.viewPager.setCurrentItem(((v.e_2) tab).c);
	}
}
