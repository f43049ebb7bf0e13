package shared.core.map.source;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of map items that another app hands over by its uri (content: or file:).
 */
public class UriFileSource {
	public final Uri uri;

	public UriFileSource(Context context, Uri uri) {
		this.uri = uri;
	}

	/** A new stream of the file, for the caller to close. */
	public InputStream openStream(Context context) throws IOException {
		InputStream stream = context.getContentResolver().openInputStream(uri);
		if (stream == null) {
			throw new IOException("cannot open " + uri);
		}
		return stream;
	}
}
