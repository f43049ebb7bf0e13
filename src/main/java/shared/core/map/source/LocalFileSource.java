package shared.core.map.source;

import java.io.File;

/**
 * A file of map items on the device.
 */
public class LocalFileSource {
	public File file;
}
