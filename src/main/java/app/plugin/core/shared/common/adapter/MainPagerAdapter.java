/*
 * Supplies the two pages of a tabbed pager. Position 0 builds a fragment listing the names of the
 * map sources read from the offline map database, and any other position builds a fragment whose
 * button opens IgnRandoActivity. getItem creates a new fragment on each call. The fragment manager
 * keeps the pages it has added and reuses them, so each page's view is built in its own
 * onCreateView.
 */
package app.plugin.core.shared.common.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.activity.IgnRandoActivity;

import java.util.ArrayList;

import shared.plugin.map.provider.impl.data.OfflineMapDatabase;

/**
 * The main screen's pages, in tab order: the IGN maps the plug-in offers, then the IGN Rando space.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
	public final FragmentActivity activity;

	public MainPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager) {
		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
		// state, and the neighbouring pages stop at started.
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// This count must match getItem: every position other than 0 yields the Rando page, so a
		// larger count would repeat that page.
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new MapsFragment() : new IgnRandoFragment();
	}

	/**
	 * Lists the base and overlay map sources the plug-in provides.
	 */
	public static class MapsFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.page_main_maps, container, false);
			ArrayList<String> names = new ArrayList<>();
			OfflineMapDatabase db = OfflineMapDatabase.getInstance(getContext());
			// Base sources are drained before overlays, so all base names come first in the list.
			// Each cursor is closed once it has been read to the end.
			for (Cursor cursor : new Cursor[]{db.queryBaseMapSources(null, true), db.queryOverlayMapSources(null, true)}) {
				while (cursor.moveToNext()) {
					names.add(cursor.getString(cursor.getColumnIndex("name")));
				}
				cursor.close();
			}
			((ListView) view.findViewById(R.id.map_sources_listview))
					.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
			return view;
		}
	}

	/**
	 * Opens the IGN Rando space.
	 */
	public static class IgnRandoFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.page_main_ign_rando, container, false);
			// getContext is called when the button is clicked, not when the view is built.
			view.findViewById(R.id.open_ign_rando_button).setOnClickListener(
					button -> startActivity(new Intent(getContext(), IgnRandoActivity.class)));
			return view;
		}
	}
}
