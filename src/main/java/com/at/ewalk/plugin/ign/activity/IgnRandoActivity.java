/*
 * Shows the trek and POI lists of the IgnRando account in a two-tab pager and drives their
 * synchronization. Each time the options menu is built, the activity binds to and starts
 * IgnRandoSyncService. Sync progress and results arrive through updateSyncState, onCanceling and
 * onSyncTerminated, which switch among the loading, account-not-set, sync-progress and
 * tabbed-pager panels; each switch hides the other panels. Login and logout run in
 * IgnRandoLoginActivity for a result, with request code 0 for login and 1 for logout. A successful
 * result rebuilds the menu and then either restarts the sync or refreshes the tabs.
 */
package com.at.ewalk.plugin.ign.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.at.ewalk.commons.ui.fragments.ConfirmationDialogFragment;
import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.adapter.IgnRandoPagerAdapter;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.model.SyncProgress;
import com.at.ewalk.plugin.ign.service.IgnRandoSyncService;

import app.plugin.core.shared.common.activity.BaseActivity;
import common.util.AppDirUtils;
import shared.core.plugin.ign.common.sync.IgnRandoSyncResult;

public class IgnRandoActivity extends BaseActivity
		implements ActionBar.TabListener, IgnRandoSyncService.ActivityCallback, ConfirmationDialogFragment.Listener {

    // ================================
    //             CONSTANTS
    // ================================
	public static final int DEFAULT_REQUEST_CODE = 0;


	// ================================
	//           ACTIVITY STATE
	// ================================
	public IgnRandoSyncService syncService;

	/**
	 * Connection of the current binding: it is replaced on every menu rebuild and released in
	 * onDestroy.
	 */
	public ServiceConnection syncConnection;

	public ActionBar action_bar;

	public ProgressBar loading;
	public LinearLayout ign_not_set;
	public ViewPager pager;

	public LinearLayout sync_progress;
	public TextView creating_temp_folder;
	public TextView downloading_objects;
	public TextView synchronizing_pois;
	public TextView synchronizing_treks;
	public TextView removing_old_data;
	/**
	 * Taken from the menu in onCreateOptionsMenu, so it is null before the first menu build;
	 * showIgnNotSet, onCanceling and onSyncTerminated dim or restore it.
	 */
	public MenuItem main_activity_menu_action_synchronize;


	// ================================
	//           CALLBACKS
	// ================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar comes from the theme, so it exists before setContentView. Tabs and
		// navigation mode rely on it throughout, hence the hard failure when the theme has none.
		this.action_bar = this.getSupportActionBar();
		if (action_bar == null) {
			throw new RuntimeException("Invalid layout.");
		}

		// If we started this activity from inside eWalk, display the back button
		Intent intent = this.getIntent();
		// Up navigation is offered only when the caller sets this flag; onOptionsItemSelected maps
		// home to back.
		if (intent.getBooleanExtra("started-from-ewalk", false)) {
			action_bar.setDisplayHomeAsUpEnabled(true);
		}

		this.setContentView(R.layout.activity_ign_rando);

		// Get views
		this.loading = this.findViewById(R.id.loading_progressbar);
		this.ign_not_set = this.findViewById(R.id.idign_not_set_linearlayout);
		this.pager = this.findViewById(R.id.pager);

		this.sync_progress = this.findViewById(R.id.synchronizing_progress_linearlayout);
		this.creating_temp_folder = this.findViewById(R.id.creating_temp_folder_textview);
		this.downloading_objects = this.findViewById(R.id.downloading_objects_textview);
		this.synchronizing_pois = this.findViewById(R.id.synchronizing_pois_textview);
		this.synchronizing_treks = this.findViewById(R.id.synchronizing_treks_textview);
		this.removing_old_data = this.findViewById(R.id.removing_old_data_textview);

		// Set buttons actions
		this.findViewById(R.id.open_ign_leisure_space_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://ignrando.fr")));
					}
				});

		this.findViewById(R.id.login_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent ign_login_intent = new Intent(IgnRandoActivity.this,
								IgnRandoLoginActivity.class);
						ign_login_intent.putExtra("EXTRA_ACTION",
								IgnRandoLoginActivity.LoginAction.LOGIN);
						startActivityForResult(ign_login_intent, DEFAULT_REQUEST_CODE);
					}
				});

		this.findViewById(R.id.disable_ign_rando_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder confirm_disabling = new AlertDialog.Builder(IgnRandoActivity.this);
						confirm_disabling.setTitle(R.string.ign_rando_activity_leisure_space_disabling_confirmation_alert_title);
						confirm_disabling.setMessage(R.string.ign_rando_activity_leisure_space_disabling_confirmation_alert_message);
						confirm_disabling.setNegativeButton(R.string.common_cancel, null);
						// Only the confirm button disables; cancel just closes the dialog.
						confirm_disabling.setPositiveButton(R.string.common_yes, new DisableIgnRandoClickListener(IgnRandoActivity.this));
						confirm_disabling.show();
					}
				});

		// Create adapter
		IgnRandoPagerAdapter adapter = new IgnRandoPagerAdapter(this, this.getSupportFragmentManager());
		this.pager.setAdapter(adapter);

		// Setup listeners (pager triggers tab select when selected)
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Keeps the tab in step with swiped pages; onTabSelected moves the pager the other way
			// when a tab is picked.
			@Override
			public void onPageSelected(int position) {
				// Only in tab mode: the sync and not-set panels remove the tabs, so there is then
				// nothing to select.
				if (IgnRandoActivity.this.action_bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
					IgnRandoActivity.this.action_bar.setSelectedNavigationItem(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
	}

	/**
	 * The menu variant depends on whether an IGN ID is stored: no ID gives the login menu,
	 * otherwise the logout menu. This is why invalidateOptionsMenu after login or logout swaps
	 * them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(
				PluginFeatures.getIgnId(this) == null ? R.menu.ign_rando_activity_menu_login
						: R.menu.ign_rando_activity_menu_logout, menu);

		this.main_activity_menu_action_synchronize = menu.findItem(R.id.main_activity_menu_action_synchronize);

		// Bind to and start the IgnRando synchronization service
		Intent ign_service_intent = new Intent(this, IgnRandoSyncService.class);
		// Runs every time the menu is rebuilt, including after invalidateOptionsMenu in
		// onActivityResult; the earlier connection is released first, so onDestroy unbinds the
		// only one left. With flags 0, binding alone does not create the service; startService
		// does.
		if (this.syncConnection != null) {
			this.unbindService(this.syncConnection);
		}
		this.syncConnection = new SyncServiceConnection(this);
		this.bindService(ign_service_intent, this.syncConnection, 0);
		this.startService(ign_service_intent);

		return true;
	}

	@Override
	public void onDestroy() {
		// Unbind the sync service
		if (this.syncService != null) {
			// Clears the service's back-reference to this activity before unbinding.
			this.syncService.activity = null;
		}
		if (this.syncConnection != null) {
			this.unbindService(this.syncConnection);
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			this.onBackPressed();
			return true;
		}

		// A sync request goes ahead only with network, a service instance and no stop under way;
		// the progress panel is shown first, then cancelSync is called. Without network a toast is
		// shown and nothing else changes.
		if (id == R.id.main_activity_menu_action_synchronize) {
			if (AppDirUtils.isNetworkAvailable(this)) {
				if (this.syncService != null) {
					if (!this.syncService.stopping) {
						this.showSynchronizing();
						this.syncService.cancelSync();
					}
				}
			} else { // no internet access
				Toast.makeText(this, R.string.ign_rando_activity_no_internet_access_message,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		if (id == R.id.main_activity_menu_action_login) {
			Intent login_intent = new Intent(this, IgnRandoLoginActivity.class);
			login_intent.putExtra("EXTRA_ACTION",
					IgnRandoLoginActivity.LoginAction.LOGIN);
			this.startActivityForResult(login_intent, DEFAULT_REQUEST_CODE);
			return true;
		}
		// Logout first asks for confirmation; its positive button, handled in
		// onPositiveButtonClick, launches the logout flow with request code 1.
		if (id == R.id.main_activity_menu_action_logout) {
			ConfirmationDialogFragment.newInstance(
					this,
					null,
					R.string.ign_rando_activity_logout_warning_dialog_title,
					R.string.ign_rando_activity_logout_warning_dialog_message,
					R.string.ign_rando_activity_logout_warning_dialog_message_positive_button,
					R.string.common_cancel
			)
					.show(this.getSupportFragmentManager(), null);

			return true;
		}
		if (id == R.id.main_activity_menu_action_open_ign_rando_website) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://ignrando.fr")));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case DEFAULT_REQUEST_CODE: {
				// A successful login swaps the menu to its logout variant, then starts a sync
				// under the same conditions as the synchronize action. Offline, only the tabs are
				// rebuilt.
				if (resultCode == RESULT_OK) {

					// Update options menu
					this.invalidateOptionsMenu();

					if (AppDirUtils.isNetworkAvailable(this)) { // network is available
						if (this.syncService != null) { // service is started
							if (!this.syncService.stopping) {
								this.showSynchronizing();
								this.syncService.cancelSync();
							}
						}
					} else {
						// Update tabs
						this.refreshTabs();
					}
				}
			} break;

			// The logout flow has already cleared the stored ID and database, so the menu returns
			// to its login variant and the tabs are rebuilt.
			case 1: { // logout request
				if (resultCode == RESULT_OK) {
					// Update options menu
					this.invalidateOptionsMenu();

					// Update tabs
					this.refreshTabs();
				}
			} break;
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int pos = tab.getPosition();
		// The tab index is used directly as the pager page index.
		this.pager.setCurrentItem(pos);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onNegativeButtonClick(ConfirmationDialogFragment dialog) {
	}

	@Override
	public void onPositiveButtonClick(ConfirmationDialogFragment dialog) {
		// Request code 1 routes the result to the logout branch of onActivityResult.
		Intent logout_intent = new Intent(this, IgnRandoLoginActivity.class);
		logout_intent.putExtra("EXTRA_ACTION",
				IgnRandoLoginActivity.LoginAction.LOGOUT);
		this.startActivityForResult(logout_intent, 1);
	}

	@Override
	public void onNeutralButtonClick(ConfirmationDialogFragment dialog) {
	}


	// ================================
	//            METHODS
	// ================================
	public final void refreshTabs() {
		// Reset data
		if (this.pager.getAdapter() != null) {
			PagerAdapter adapter = this.pager.getAdapter();
			// The adapter is told to rebuild its pages before the tabs are shown again.
			adapter.notifyDataSetChanged();
		}
		int cur_tab_position = this.pager.getCurrentItem();

		// Recreate tabs display
		this.action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		this.action_bar.removeAllTabs();
		ActionBar.Tab treks_tab = this.action_bar.newTab();
		treks_tab.setText(this.getString(R.string.ign_rando_activity_treks_tab_title));
		treks_tab.setTabListener(this);
		this.action_bar.addTab(treks_tab);
		ActionBar.Tab pois_tab = this.action_bar.newTab();
		pois_tab.setText(this.getString(R.string.ign_rando_activity_pois_tab_title));
		pois_tab.setTabListener(this);
		this.action_bar.addTab(pois_tab);

		// Hide waiting and make the pager visible
		this.loading.setVisibility(View.INVISIBLE);
		this.ign_not_set.setVisibility(View.INVISIBLE);
		this.pager.setVisibility(View.VISIBLE);
		this.sync_progress.setVisibility(View.INVISIBLE);

		// Restore tab selection
		this.pager.setCurrentItem(cur_tab_position);
		this.action_bar.setSelectedNavigationItem(cur_tab_position);
	}

	/**
	 * Disabling also dims the icon to alpha 130 of 255, about half opacity; enabling restores full
	 * opacity.
	 */
	public final void setMenuItemEnabled(MenuItem item, boolean enabled) {
		item.setEnabled(enabled);
		if (item.getIcon() != null) {
			item.getIcon().setAlpha(enabled ? 255 : 130);
		}
	}

	/**
	 * Used when the sync reports no login. Tabs are removed and standard navigation restored so
	 * the message panel stands alone, and synchronize stays disabled until a later sync ends.
	 */
	public final void showIgnNotSet() {
		// Remove tabs
		this.action_bar.removeAllTabs();
		this.action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Make the IgnRando not set message visible
		this.loading.setVisibility(View.INVISIBLE);
		this.ign_not_set.setVisibility(View.VISIBLE);
		this.pager.setVisibility(View.INVISIBLE);
		this.sync_progress.setVisibility(View.INVISIBLE);

		// Disable synchronize action button
		this.setMenuItemEnabled(this.main_activity_menu_action_synchronize, false);
	}

	/** The end of a sync: the synced treks and POIs (after a toast if it failed), or the not-set panel. */
	public void onSyncTerminated(IgnRandoSyncResult result) {
		// A missing login ends without tabs. A failure still rebuilds the tabs after its toast,
		// and synchronize is re-enabled in every case except not-logged-in.
		if (result == IgnRandoSyncResult.NOT_LOGGED_IN) {
			this.showIgnNotSet();
			return;
		}
		if (result == IgnRandoSyncResult.FAILED) {
			Toast.makeText(this, R.string.ign_rando_activity_sync_error, Toast.LENGTH_LONG).show();
		}
		this.refreshTabs();
		this.setMenuItemEnabled(this.main_activity_menu_action_synchronize, true);
	}

	/** The sync under way is being stopped for a new one: its progress shows, and synchronize waits. */
	public void onCanceling() {
		this.showSynchronizing();
		this.setMenuItemEnabled(this.main_activity_menu_action_synchronize, false);
	}

	/**
	 * Unlike showIgnNotSet, this leaves the synchronize item's state alone; callers that must
	 * block it, such as onCanceling, disable it themselves.
	 */
	public final void showSynchronizing() {
		// Remove tabs
		this.action_bar.removeAllTabs();
		this.action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Make the synchronization progress messages visible
		this.loading.setVisibility(View.INVISIBLE);
		this.ign_not_set.setVisibility(View.INVISIBLE);
		this.pager.setVisibility(View.INVISIBLE);
		this.sync_progress.setVisibility(View.VISIBLE);
	}

	public void updateSyncState(SyncProgress state) {
		// Labels light up cumulatively: each step enables its label and those of the steps before
		// it, and the first three steps reset the texts that later steps extend with counts.
		switch (state.step) {
			case CREATING_TEMP_FOLDER: {
				this.creating_temp_folder.setEnabled(true);
				this.downloading_objects.setEnabled(false);
				this.synchronizing_pois.setEnabled(false);
                this.synchronizing_treks.setEnabled(false);
                this.removing_old_data.setEnabled(false);

				this.synchronizing_pois.setText(R.string.ign_rando_activity_sync_state_synchronizing_poi);
                this.synchronizing_treks.setText(R.string.ign_rando_activity_sync_state_synchronizing_trek);
			} break;

			case DOWNLOADING_OBJECTS: {
				this.creating_temp_folder.setEnabled(true);
				this.downloading_objects.setEnabled(true);
				this.synchronizing_pois.setEnabled(false);
                this.synchronizing_treks.setEnabled(false);
                this.removing_old_data.setEnabled(false);

                this.synchronizing_pois.setText(R.string.ign_rando_activity_sync_state_synchronizing_poi);
                this.synchronizing_treks.setText(R.string.ign_rando_activity_sync_state_synchronizing_trek);
			} break;

			case SYNCHRONIZING_POIS: {
				this.creating_temp_folder.setEnabled(true);
				this.downloading_objects.setEnabled(true);
				this.synchronizing_pois.setEnabled(true);
                this.synchronizing_treks.setEnabled(false);
                this.removing_old_data.setEnabled(false);

				// The count appears only once the POI total is known: with poiCount 0 the label is
				// plain, and with 12 of 40 synced it reads the label followed by (12 / 40).
				String synchronizing_pois_text = this.getString(R.string.ign_rando_activity_sync_state_synchronizing_poi)
                        + (state.poiCount == 0 ? "" :
                        " (" + state.syncedPoiCount + " / " + state.poiCount + ")");
                this.synchronizing_pois.setText(synchronizing_pois_text);

                this.synchronizing_treks.setText(R.string.ign_rando_activity_sync_state_synchronizing_trek);

			} break;

			case SYNCHRONIZING_TREKS: {
				this.creating_temp_folder.setEnabled(true);
				this.downloading_objects.setEnabled(true);
				this.synchronizing_pois.setEnabled(true);
                this.synchronizing_treks.setEnabled(true);
                this.removing_old_data.setEnabled(false);

				// By this step the POIs are finished, so the count shows the total twice, as in
				// (40 / 40).
				String synchronizing_pois_text = this.getString(R.string.ign_rando_activity_sync_state_synchronizing_poi)
                        + (state.poiCount == 0 ? "" :
                        " (" + state.poiCount + " / " + state.poiCount + ")");
                this.synchronizing_pois.setText(synchronizing_pois_text);

                // The trek count is appended even when zero, giving (0 / 0).
                String synchronizing_treks_text = this.getString(R.string.ign_rando_activity_sync_state_synchronizing_trek)
                        + " (" + state.syncedTrekCount + " / " + state.trekCount + ")";
                this.synchronizing_treks.setText(synchronizing_treks_text);

			} break;

			// The texts are left as the treks step set them; only the last label lights up.
			case REMOVING_OLD_DATA: {
				this.creating_temp_folder.setEnabled(true);
				this.downloading_objects.setEnabled(true);
				this.synchronizing_pois.setEnabled(true);
                this.synchronizing_treks.setEnabled(true);
                this.removing_old_data.setEnabled(true);
			} break;
		}
	}
}
