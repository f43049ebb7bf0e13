package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * The IGN Rando server's circuit upload: keeps a POSTed circuit XML as a new trek of its user
 * (ign/users/&lt;idign&gt;/treks/&lt;id&gt;/ with trek.json, trek_poi.json and trace.kml), so the
 * user's next sync lists it. An unknown user or bad XML gets an error status with a JSON "reason".
 */
public class CircuitHandler implements HttpHandler {
	public final File dataDir;

	public CircuitHandler(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Document circuit = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			XPath xpath = XPathFactory.newInstance().newXPath();
			String idign = xpath.evaluate("/circuits/circuit/@id_utilisateur", circuit);
			File treks = new File(dataDir, "ign/users/" + idign + "/treks");
			if (!idign.matches("[\\w-]+") || !treks.getParentFile().isDirectory()) {
				refuse(exchange, 403, "unknown user " + idign);
				return;
			}
			int id = 1;
			while (new File(treks, String.valueOf(id)).exists()) {
				id++;
			}
			File dir = new File(treks, String.valueOf(id));
			dir.mkdirs();
			JSONObject trek = new JSONObject().put("id", String.valueOf(id))
					.put("title", xpath.evaluate("/circuits/circuit/informations/information/titre", circuit));
			String distance = xpath.evaluate("/circuits/circuit/distance", circuit);
			if (!distance.isEmpty()) {
				trek.put("distance", Double.parseDouble(distance));
			}
			write(new File(dir, "trek.json"), trek.toString());
			write(new File(dir, "trek_poi.json"), new JSONObject().put("id", String.valueOf(id)).put("address", new JSONObject()).toString());
			StringBuilder coordinates = new StringBuilder();
			NodeList points = (NodeList) xpath.evaluate("/circuits/circuit/trace/point", circuit, XPathConstants.NODESET);
			for (int i = 0; i < points.getLength(); i++) {
				Node point = points.item(i);
				coordinates.append(xpath.evaluate("lng", point)).append(',').append(xpath.evaluate("lat", point)).append(' ');
			}
			write(new File(dir, "trace.kml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
					+ "<Placemark><LineString><coordinates>" + coordinates.toString().trim() + "</coordinates></LineString></Placemark></kml>");
			StubServer.send(exchange, 200, new JSONObject().put("id", String.valueOf(id)).toString());
		} catch (Exception e) {
			refuse(exchange, 400, "bad circuit XML: " + e.getMessage());
		}
	}

	static void refuse(HttpExchange exchange, int status, String reason) throws IOException {
		StubServer.send(exchange, status, "{\"reason\": " + JSONObject.quote(reason) + "}");
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
