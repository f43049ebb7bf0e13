package base.common.core.plugin.main.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A strip of photos read from their files, each shown at the given size (in pixels) with the given
 * spacing after it. With a cache, the decoded photos are kept there under their paths.
 */
public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.ViewHolder> {
	private final Context context;
	private final ArrayList<String> paths;
	private final int width;
	private final int height;
	private final int spacing;
	private final LruCache<String, Bitmap> lruCache;

	public PhotosAdapter(Context context, ArrayList<String> paths, int width, int height, int spacing) {
		this(context, paths, width, height, spacing, null);
	}

	public PhotosAdapter(Context context, ArrayList<String> paths, int width, int height, int spacing,
			LruCache<String, Bitmap> lruCache) {
		this.context = context;
		this.paths = paths;
		this.width = width;
		this.height = height;
		this.spacing = spacing;
		this.lruCache = lruCache;
	}

	/**
	 * The photo of this file, decoded at the smallest power-of-two reduction still at least the
	 * given size, from the cache when it holds it; null when the file can't be read.
	 */
	public static Bitmap loadBitmap(String path, int width, int height, LruCache<String, Bitmap> lruCache) {
		Bitmap bitmap = lruCache == null ? null : lruCache.get(path);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null && lruCache != null) {
				lruCache.put(path, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView imageView = new ImageView(context);
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, height);
		params.rightMargin = spacing;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return new ViewHolder(imageView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.imageView.setImageBitmap(loadBitmap(paths.get(position), width, height, lruCache));
	}

	@Override
	public int getItemCount() {
		return paths.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView imageView;

		ViewHolder(ImageView imageView) {
			super(imageView);
			this.imageView = imageView;
		}
	}
}
