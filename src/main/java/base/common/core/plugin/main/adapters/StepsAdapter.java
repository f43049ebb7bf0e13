/*
 * Binds a trek's steps to item_step rows and numbers them from 1 by list position. Each row's
 * photo is looked up on disk from the trek id and step id. It is decoded through
 * PhotosAdapter.loadBitmap with the cache passed in, whose keys are absolute paths, so a
 * PhotosAdapter given the same cache shares those bitmaps. The image is hidden when there is no
 * file or decoding fails, and the description is hidden when it is null or empty.
 */
package base.common.core.plugin.main.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.at.ewalk.plugin.ign.R;

import java.io.File;
import java.util.ArrayList;

import base.common.core.plugin.main.data.model.Step;
import common.util.AppDirUtils;

/**
 * The numbered steps of a trek: title, photo (treks/&lt;trek id&gt;/steps/&lt;step id&gt;.jpg, hidden
 * when there is none, decoded through the cache the trek's photos share) and description.
 */
public class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.ViewHolder> {
	private final Context context;
	private final String trekId;
	private final ArrayList<Step> steps;
	private final LruCache<String, Bitmap> lruCache;

	public StepsAdapter(Context context, String trekId, ArrayList<Step> steps, LruCache<String, Bitmap> lruCache) {
		this.context = context;
		this.trekId = trekId;
		this.steps = steps;
		this.lruCache = lruCache;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_step, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Step step = steps.get(position);
		// A step without a title is still numbered, e.g. the third one reads "3. ".
		holder.titleTextView.setText((position + 1) + ". " + (step.title == null ? "" : step.title));
		holder.descriptionTextView.setText(step.description);
		// Visibility is set on every bind because a recycled holder keeps whatever the previous
		// step left.
		holder.descriptionTextView.setVisibility(step.description == null || step.description.isEmpty() ? View.GONE : View.VISIBLE);
		File photo = new File(AppDirUtils.getAppDir(context), "treks/" + trekId + "/steps/" + step.id + ".jpg");
		// The isFile test avoids decoding when a step has no photo. If dpToPx gives 600×400 px, a
		// 2400×1600 photo decodes at sample size 4 (600×400), because 8 would fall below 600 wide.
		Bitmap bitmap = photo.isFile() ? PhotosAdapter.loadBitmap(photo.getAbsolutePath(),
				AppDirUtils.dpToPx(context, 300), AppDirUtils.dpToPx(context, 200), lruCache) : null;
		holder.imageView.setImageBitmap(bitmap);
		// Passing a null bitmap also clears the image a recycled row showed before.
		holder.imageView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		return steps.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleTextView;
		final ImageView imageView;
		final TextView descriptionTextView;

		ViewHolder(View view) {
			super(view);
			titleTextView = (TextView) view.findViewById(R.id.step_title_textview);
			imageView = (ImageView) view.findViewById(R.id.step_imageview);
			descriptionTextView = (TextView) view.findViewById(R.id.step_description_textview);
		}
	}
}
