package shared.core.kml.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtils {
	/** Whether the stream starts with a zip archive's local file header; the stream is closed. */
	public static boolean isZip(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			byte[] header = new byte[4];
			int read = 0;
			for (int n; read < 4 && (n = in.read(header, read, 4 - read)) > 0; ) {
				read += n;
			}
			return read == 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
		}
	}
}
