/*
 * Lists the synced treks or POIs of one kind from IgnRandoDatabase and opens the details screen of
 * the tapped one. newInstance stores the kind in the arguments, and isTreks, onViewCreated and
 * onListItemClick read it back from there. onViewCreated binds a cursor of that kind's rows to a
 * two-line list, and onDestroyView lets go of it.
 */
package com.at.ewalk.plugin.ign.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.ListFragment;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.activity.PoiDetailsActivity;
import com.at.ewalk.plugin.ign.activity.TrekDetailsActivity;
import com.at.ewalk.plugin.ign.data.IgnRandoDatabase;

/**
 * A page of IgnRandoActivity: the synced treks or POIs (kind "treks" or "pois") with their place;
 * tapping one opens its details screen.
 */
public class IgnRandoListFragment extends ListFragment {
	/**
	 * The kind goes in the arguments rather than a field, so it survives the system recreating the
	 * fragment.
	 */
	public static IgnRandoListFragment newInstance(String kind) {
		IgnRandoListFragment fragment = new IgnRandoListFragment();
		Bundle arguments = new Bundle();
		arguments.putString("kind", kind);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Any other kind, including a missing one, is handled as POIs.
	 */
	public boolean isTreks() {
		return "treks".equals(requireArguments().getString("kind"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(isTreks() ? R.string.ign_rando_activity_no_trek : R.string.ign_rando_activity_no_poi));
		Cursor cursor = IgnRandoDatabase.getInstance(requireContext()).query(requireArguments().getString("kind"));
		// SimpleCursorAdapter needs an _id column, which query supplies as rowid AS _id; title
		// goes to the first line and place to the second.
		setListAdapter(new SimpleCursorAdapter(requireContext(), android.R.layout.simple_list_item_2, cursor,
				new String[]{"title", "place"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
	}

	/**
	 * Changing the cursor to null closes the one opened in onViewCreated, so a recreated view does
	 * not leave it open.
	 */
	@Override
	public void onDestroyView() {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long rowId) {
		// The item is the adapter's cursor moved to this row; rowId is only the SQLite rowid, not
		// the object id that the details screens expect.
		Cursor cursor = (Cursor) list.getItemAtPosition(position);
		String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
		startActivity(isTreks() ? new Intent(requireContext(), TrekDetailsActivity.class).putExtra("trek-id", id)
				: new Intent(requireContext(), PoiDetailsActivity.class).putExtra("poi-id", id));
	}
}
