package stub;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the servers the plug-in calls: the message server, the IGN Rando server and the
 * map-source server, on 127.0.0.1. It answers from the data folder it is given and keeps there
 * what it is sent; pointAppAt sets the app's server settings to it.
 */
public class StubServer {
	/** The app's settings that hold a server's base URL. */
	public static final String[] URL_SETTINGS = {"message_server_url", "ign_rando_server_url", "map_source_server_url"};

	public final File dataDir;
	public final HttpServer server;

	public StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// message server: the messages of messages.json
		server.createContext("/messages", exchange -> send(exchange, 200, read("messages.json", "[]")));
		server.createContext("/map_sources", new MapSourceHandler(this));
		server.createContext("/circuits", new CircuitHandler(dataDir));
		// IGN Rando server: the users' account options, objects and files (IgnRandoHandler)
		server.createContext("/ign/users/", new IgnRandoHandler(dataDir));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void pointAppAt(Context context) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (String setting : URL_SETTINGS) {
			editor.putString(setting, url());
		}
		editor.commit();
	}

	public void stop() {
		server.stop(0);
	}

	public String read(String path, String fallback) throws IOException {
		File file = new File(dataDir, path);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : fallback;
	}

	public static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
