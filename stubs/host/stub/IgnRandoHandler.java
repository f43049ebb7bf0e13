package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The IGN Rando server's user spaces, answered from ign/users/&lt;idign&gt;/ of the data folder (a
 * user is known when that folder exists; anything else is 404):
 * GET /ign/users/&lt;idign&gt;/account.json: the account options, [] (unpaid) when none are set;
 * GET /ign/users/&lt;idign&gt;/objects.json: {"treks": [{"id", "files"}], "pois": [...]}, every folder
 * of treks/ and pois/ with the paths of the files in it;
 * GET /ign/users/&lt;idign&gt;/treks|pois/&lt;id&gt;/&lt;path&gt;: one of those files.
 */
public class IgnRandoHandler implements HttpHandler {
	public final File usersDir;

	public IgnRandoHandler(File dataDir) {
		usersDir = new File(dataDir, "ign/users");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/ign/users/".length()).split("/", 2);
		File user = new File(usersDir, path[0]);
		if (path.length < 2 || path[0].isEmpty() || path[0].startsWith(".") || path[1].contains("..") || !user.isDirectory()) {
			StubServer.send(exchange, 404, "");
		} else if (path[1].equals("account.json")) {
			File account = new File(user, "account.json");
			StubServer.send(exchange, 200, account.isFile() ? Files.readAllBytes(account.toPath()) : "[]".getBytes("UTF-8"));
		} else if (path[1].equals("objects.json")) {
			try {
				StubServer.send(exchange, 200, new JSONObject().put("treks", objects(new File(user, "treks")))
						.put("pois", objects(new File(user, "pois"))).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} else {
			File file = new File(user, path[1]);
			StubServer.send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
		}
	}

	static JSONArray objects(File kindDir) throws JSONException {
		JSONArray objects = new JSONArray();
		File[] dirs = kindDir.listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				JSONArray files = new JSONArray();
				addFiles(dir, "", files);
				objects.put(new JSONObject().put("id", dir.getName()).put("files", files));
			}
		}
		return objects;
	}

	static void addFiles(File dir, String prefix, JSONArray files) {
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				addFiles(child, prefix + child.getName() + "/", files);
			} else {
				files.put(prefix + child.getName());
			}
		}
	}
}
