/*
 * Binds a list of DurationAndLevel records to item_duration_and_level rows, one row per record in
 * list order. Each field is shown as it is, or as "-" when null. The duration, held in minutes, is
 * split into hours and zero-padded minutes. The list is held by reference, so a change to it shows
 * only after the adapter is notified.
 */
package base.common.core.plugin.main.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.at.ewalk.plugin.ign.R;

import java.util.ArrayList;
import java.util.Locale;

import base.common.core.plugin.main.data.model.DurationAndLevel;

/**
 * The durations and levels of a trek, one row a way of travelling: its name, its duration in
 * hours and minutes and its level ("-" when unknown).
 */
public class DurationAndLevelAdapter extends RecyclerView.Adapter<DurationAndLevelAdapter.ViewHolder> {
	private final Context context;
	private final ArrayList<DurationAndLevel> durationsAndLevels;

	public DurationAndLevelAdapter(Context context, ArrayList<DurationAndLevel> durationsAndLevels) {
		this.context = context;
		this.durationsAndLevels = durationsAndLevels;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_duration_and_level, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		DurationAndLevel durationAndLevel = durationsAndLevels.get(position);
		Integer duration = durationAndLevel.duration;
		holder.locomotionTextView.setText(durationAndLevel.locomotion == null ? "-" : durationAndLevel.locomotion);
		holder.durationTextView.setText(duration == null ? "-"
				: String.format(Locale.getDefault(), "%d h %02d", duration / 60, duration % 60));
		holder.levelTextView.setText(durationAndLevel.level == null ? "-" : durationAndLevel.level);
	}

	@Override
	public int getItemCount() {
		return durationsAndLevels.size();
	}

	/**
	 * The three views are looked up once, when a row is inflated, so each bind only sets text.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView locomotionTextView;
		final TextView durationTextView;
		final TextView levelTextView;

		ViewHolder(View view) {
			super(view);
			locomotionTextView = (TextView) view.findViewById(R.id.locomotion_textview);
			durationTextView = (TextView) view.findViewById(R.id.duration_textview);
			levelTextView = (TextView) view.findViewById(R.id.level_textview);
		}
	}
}
