package shared.plugin.map.core.model.source;

import java.io.File;

/**
 * An offline map of the host app: its MBTiles file in the maps folder.
 */
public class OfflineMapSource {
	public final File file;

	public OfflineMapSource(File file) {
		this.file = file;
	}
}
