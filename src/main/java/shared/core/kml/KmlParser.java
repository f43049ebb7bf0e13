/*
 * Reads a KML file or KMZ archive into a KmlDocument's placemarks. For a zipped document, parse
 * moves to the first entry ending in .kml and checks that the root element is kml. For each
 * Placemark it takes the name and description through text and the geometry through coordinates,
 * which turns lon,lat tuples into Waypoints.
 */
package shared.core.kml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import shared.core.map.geo.LatLon;
import shared.core.map.geo.Waypoint;

/**
 * Reads the placemarks of a KML file, or of the first .kml entry of a KMZ archive, into a
 * KmlDocument: their name, description, Point and LineStrings (a MultiGeometry's too).
 */
public class KmlParser {
	/**
	 * Raised for content that opens but is not usable KML, apart from I/O and XML errors.
	 */
	public static class KmlParseException extends Exception {
		public KmlParseException(String message) {
			super(message);
		}
	}

	/** Reads the file when given, else the stream; either is closed. */
	public static void parse(KmlDocument document, InputStream stream, File file)
			throws KmlParseException, IOException, ParserConfigurationException, SAXException {
		try (InputStream in = file != null ? new FileInputStream(file) : stream) {
			InputStream kml = in;
			if (document.zipped) {
				ZipInputStream zip = new ZipInputStream(in);
				ZipEntry entry;
				// Names are lowercased with Locale.ROOT, so "DOC.KML" matches in any device
				// locale; other entries, such as images, are skipped.
				do {
					entry = zip.getNextEntry();
				} while (entry != null && !entry.getName().toLowerCase(Locale.ROOT).endsWith(".kml"));
				if (entry == null) {
					throw new KmlParseException("no KML file in the KMZ archive");
				}
				// A ZipInputStream reads only the current entry's bytes, so the XML parser sees
				// just this KML.
				kml = zip;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getLocalName returns null and the check below would
			// reject every file; "*" then matches elements with or without the KML namespace.
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(kml).getDocumentElement();
			if (!"kml".equals(root.getLocalName())) {
				throw new KmlParseException("not a KML document: " + root.getLocalName());
			}
			// The search covers all descendants, so placemarks inside nested Folders are found
			// too.
			NodeList placemarks = root.getElementsByTagNameNS("*", "Placemark");
			for (int i = 0; i < placemarks.getLength(); i++) {
				Element element = (Element) placemarks.item(i);
				KmlDocument.Placemark placemark = new KmlDocument.Placemark();
				placemark.name = text(element, "name");
				placemark.description = text(element, "description");
				NodeList points = element.getElementsByTagNameNS("*", "Point");
				if (points.getLength() > 0) {
					placemark.point = coordinates((Element) points.item(0)).get(0).location;
				}
				NodeList lines = element.getElementsByTagNameNS("*", "LineString");
				for (int j = 0; j < lines.getLength(); j++) {
					placemark.lines.add(coordinates((Element) lines.item(j)));
				}
				// This only records that a MultiGeometry is present; its LineStrings were already
				// collected above, since the search reaches nested ones.
				placemark.multiGeometry = element.getElementsByTagNameNS("*", "MultiGeometry").getLength() > 0;
				document.placemarks.add(placemark);
			}
		}
	}

	/** The trimmed text of the first element of that name inside the given one, null when none. */
	static String text(Element parent, String name) {
		NodeList elements = parent.getElementsByTagNameNS("*", name);
		return elements.getLength() == 0 ? null : elements.item(0).getTextContent().trim();
	}

	/** The "lon,lat[,alt]" tuples of a geometry's coordinates. */
	static ArrayList<Waypoint> coordinates(Element geometry) throws KmlParseException {
		String text = text(geometry, "coordinates");
		ArrayList<Waypoint> points = new ArrayList<>();
		// A missing coordinates element gives "null", which fails to parse and becomes a
		// KmlParseException. "2.35,48.85,35 2.36,48.86" gives two waypoints, and the altitude is
		// dropped.
		for (String tuple : String.valueOf(text).split("\\s+")) {
			String[] values = tuple.split(",");
			try {
				// KML puts longitude first, so values[1] is the latitude. A lone value or a
				// non-number throws a RuntimeException, which is caught below.
				points.add(new Waypoint(new LatLon(Double.parseDouble(values[1]), Double.parseDouble(values[0]))));
			} catch (RuntimeException e) {
				throw new KmlParseException("bad coordinates: " + tuple);
			}
		}
		return points;
	}
}
