package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The map-source server's GET /map_sources: the plug-in's map-source definitions, map_sources.json
 * of the data folder ({"base_map_sources": [...], "overlay_map_sources": [...]}); 404 without it.
 */
public class MapSourceHandler implements HttpHandler {
	public final StubServer server;

	public MapSourceHandler(StubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String sources = server.read("map_sources.json", null);
		StubServer.send(exchange, sources == null ? 404 : 200, sources == null ? "" : sources);
	}
}
