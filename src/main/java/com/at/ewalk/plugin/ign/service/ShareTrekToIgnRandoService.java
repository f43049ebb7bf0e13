/*
 * Uploads a trek file to a remote server as a circuit XML document, as a service that can be both
 * started and bound. onStartCommand marks the upload as running and passes the trek uri to a
 * ShareTrekUploadTask on a new thread. buildCircuitXml parses the trek into map items and writes
 * its titled markers and longest track as XML. postCircuit sends such a document by HTTP POST and
 * turns a server error into an UploadException. failUpload records a failure and shows it on the
 * activity held in callback, which clients reach through LocalBinder along with state.
 */
package com.at.ewalk.plugin.ign.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.at.ewalk.plugin.ign.activity.ShareTrekToIgnRandoActivity;

import shared.core.kml.KmlDocument;
import shared.core.kml.KmlParser;
import shared.core.kml.util.ZipUtils;
import shared.core.map.MapItems;
import shared.core.map.MapItemsBuilder;
import shared.core.map.geo.LatLon;
import shared.core.map.geo.Waypoint;
import shared.core.map.overlay.MapMarker;
import shared.core.map.overlay.MapMultiPolyline;
import shared.core.map.overlay.MapPolyline;
import shared.core.map.source.LocalFileSource;
import shared.core.map.source.UriFileSource;
import shared.core.plugin.ign.common.task.ShareTrekUploadTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ShareTrekToIgnRandoService extends Service
{
	/**
	 * Locales, in language_COUNTRY form, that the circuit XML may declare; any other device locale
	 * falls back to en_GB.
	 */
	public static final String[] LANGUAGES = {"fr_FR", "en_GB", "es_ES", "de_DE"};

	/**
	 * Carries the reason string read from the server's JSON error body in postCircuit.
	 */
	public static class UploadException extends Exception
	{
		public String reason;
		public UploadException(final String reason)
		{
			this.reason = reason;
		}
	}

	public enum UploadError
	{
		NO_INTERNET_ACCESS,
		NO_IDIGN,
		IGN_RANDO_ERROR,
		UNKNOWN_ERROR;

		/**
		 * An enum constant is a single shared instance, so this detail is shared by every use of
		 * that constant.
		 */
		public String detail;
	}
	public enum UploadState
	{
		NOT_STARTED,
		UPLOADING,
		UPLOAD_DONE,
		UPLOAD_FAILED;

		/**
		 * Shared by every use of the constant, like UploadError.detail; onStartCommand and
		 * failUpload overwrite it each time they set state.
		 */
		public UploadError error;
	}

	public UploadState state = UploadState.NOT_STARTED;

	// Binder given to clients
	public final IBinder binder = new LocalBinder();

	/**
	 * failUpload casts this to ShareTrekToIgnRandoActivity, so any other implementation would
	 * throw ClassCastException there; null means failures are only recorded in state.
	 */
	public Callback callback;

	public interface Callback
	{
	}

	/**
	 * Starts the upload of the trek whose uri is given as the EXTRA_TREK_URI extra.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final Uri trekUri = intent.getParcelableExtra("EXTRA_TREK_URI");
		// Clearing error matters because UPLOADING is a singleton and may still hold the error
		// from an earlier upload.
		state = UploadState.UPLOADING;
		state.error = null;

		// onStartCommand runs on the main thread, so the parsing and network work goes to a
		// separate thread; START_NOT_STICKY keeps the system from restarting the service with a
		// null intent after it is killed.
		final Thread thread = new Thread( new ShareTrekUploadTask(this, trekUri) );
		thread.start();
		return START_NOT_STICKY;
	}

	/**
	 * Builds the IGN Rando circuit XML describing the trek file.
	 * @param trekUri uri of the file of the trek
	 * @param ignId id of the IGN Rando user
	 * @return XML definition of the circuit
	 */
	public final String buildCircuitXml( final Uri trekUri, final String ignId)
			throws KmlParser.KmlParseException, IOException, ParserConfigurationException, SAXException
	{
		final String currentLocale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		// For example, a device in fr_FR writes fr_FR, while fr_CA is not listed and gives en_GB.
		final String ignrLocale = (Arrays.asList(LANGUAGES).contains(currentLocale) ? currentLocale : "en_GB" );

		// Load the map items of the trek file
		final UriFileSource kmlFileLoader = new UriFileSource(this, trekUri);
		Log.i("MsaKmlFileLoader", "loadKmlFileSync");
		final MapItems mapItems;
		if ((Object)kmlFileLoader instanceof LocalFileSource)
		{
			final File file = ((LocalFileSource)(Object)kmlFileLoader).file;
			mapItems = new MapItems(kmlFileLoader);
			boolean zipped = false;
			try
			{
				// Opening the file as a ZipFile only probes the format: any exception leaves
				// zipped false and the file is parsed as plain KML.
				new ZipFile(file).close();
				zipped = true;
			}
			catch(final Exception exc)
			{
				// Not a zip archive
			}
			final KmlDocument kmlDocument = new KmlDocument(zipped);
			KmlParser.parse(kmlDocument, null, file);
			Log.i("MsaKmlFileLoader", "loadKmlFileSync");
			MapItemsBuilder.fill(kmlDocument, mapItems);
		}
		else
		{
			// The stream is opened twice because the zip probe reads from the first one, so
			// parsing needs a fresh stream that starts at the beginning.
			final boolean zipped = ZipUtils.isZip(kmlFileLoader.openStream(this));
			mapItems = new MapItems(kmlFileLoader);
			final InputStream stream = kmlFileLoader.openStream(this);
			final KmlDocument kmlDocument = new KmlDocument(zipped);
			KmlParser.parse(kmlDocument, stream, null);
			Log.i("MsaKmlFileLoader", "loadKmlFileSync");
			MapItemsBuilder.fill(kmlDocument, mapItems);
		}

		final StringBuilder xmlBuilder = new StringBuilder();

		xmlBuilder.append("<?xml version='1.0' encoding='UTF-8' ?>");
		xmlBuilder.append("<circuits>");
		// date_creation is in whole seconds: 1,700,000,000,123 ms gives 1700000000.
		xmlBuilder.append("<circuit id_utilisateur=").append("'").append(escapeAttribute(ignId)).append("'")
				.append(" date_creation=").append("'").append( System.currentTimeMillis() / 1000 ).append("'")
				.append(" >");

		xmlBuilder.append("<informations>");
		xmlBuilder.append("<information langue=").append("'").append(ignrLocale).append("'").append(" publication='0'>")
				.append("<titre><![CDATA[").append(escapeCdata(trekUri.getLastPathSegment())).append("]]></titre>")
				.append("</information>");
		xmlBuilder.append("</informations>");

		xmlBuilder.append("<locomotions>");
		xmlBuilder.append("<locomotion type='Rando_pedestre' id_locomotion='20' ></locomotion>");
		xmlBuilder.append("</locomotions>");

		xmlBuilder.append("<prestations_associees>").append("gratuit").append("</prestations_associees>");

		xmlBuilder.append("<infos_parcours>");
		int i = 1;
		for(final MapMarker marker : mapItems.markers)
		{
			// Only markers whose title has more than five characters are written, and numero
			// counts just those: with titles "Start" and "Summit view", "Start" is skipped and
			// "Summit view" gets numero 1.
			if(marker.title != null && marker.title.length() > 5)
			{
				xmlBuilder
						.append("<info_parcours ").append("numero=\"").append(i).append("\"")
						.append(" >");

				// Categories
				xmlBuilder.append("<categories>")
						.append("<categorie nom='Intersection'>").append(15).append("</categorie>")
						.append("</categories>");

				// Infos
				xmlBuilder.append("<informations>")
						.append("<information langue=")
						.append("'").append(ignrLocale).append("'").append(" publication='0'>")
						.append("<titre><![CDATA[").append(escapeCdata(marker.title)).append("]]></titre>")
						.append("<description><![CDATA[").append(escapeCdata(marker.description != null ? marker.description : "")).append("]]></description>")
						.append("</information>")
						.append("</informations>");

				// Position
				xmlBuilder.append("<adresse>")
						.append("<position>").append("<lat>").append(marker.position.latitude).append("</lat>").append("<lng>").append(marker.position.longitude).append("</lng>").append("</position>")
						.append("</adresse>");
				
				xmlBuilder.append("</info_parcours>");

				i += 1;
			}
		}
		xmlBuilder.append("</infos_parcours>");

		// Track
		Double distanceM = null;
		if (!mapItems.polylines.isEmpty() || !mapItems.multiPolylines.isEmpty())
		{
			// Keeps the plain polyline with the most points; because the comparison is strict, the
			// first one wins a tie.
			MapPolyline longestEWalkPolyline = null;
			for (MapPolyline polyline : mapItems.polylines)
				if (longestEWalkPolyline == null || polyline.points.size() > longestEWalkPolyline.points.size())
					longestEWalkPolyline = polyline;

			MapMultiPolyline longestMultiPolyline = null;
			int nbPoints = 0;
			for (MapMultiPolyline multiPolyline : mapItems.multiPolylines)
			{
				int currentNbPoints = 0;
				for (ArrayList<Waypoint> fragment : multiPolyline.fragments)
				{
					currentNbPoints += fragment.size();
				}
				// A multi-polyline is measured by the sum of its fragment sizes, so fragments of 3
				// and 4 points count as 7.
				if (longestMultiPolyline == null || currentNbPoints > nbPoints)
				{
					longestMultiPolyline = multiPolyline;
					nbPoints = currentNbPoints;
				}
			}

			Log.i(getClass().getName(), "polyline null: " + (longestEWalkPolyline == null));
			Log.i(getClass().getName(), "multiPolyline null: " + (longestMultiPolyline == null));

			ArrayList<Waypoint> posList = new ArrayList<>();
			// A plain polyline is used whenever one exists, even if a multi-polyline has more
			// points; its points list is used directly and is only read below.
			if (longestEWalkPolyline != null)
			{
				posList = longestEWalkPolyline.points;
			} else if (longestMultiPolyline != null)
			{
				// Fragments are joined end to end, so the step from the last point of one fragment
				// to the first of the next is added to the distance.
				for (ArrayList<Waypoint> fragment : longestMultiPolyline.fragments)
				{
					posList.addAll(fragment);
				}
			}

			// At least two points are needed for a segment; with fewer, neither a trace nor a
			// distance is written.
			if (posList.size() > 1)
			{
				distanceM = 0.;
				for (int pointIndex = 1; pointIndex < posList.size(); pointIndex += 1)
				{
					final Waypoint wp1 = posList.get(pointIndex - 1);
					final Waypoint wp2 = posList.get(pointIndex);
					final LatLon from = wp1.location;
					final LatLon to = wp2.location;
					// Haversine distance, on a sphere of the WGS84 equatorial radius
					final double dLat = Math.toRadians(to.latitude - from.latitude);
					final double dLon = Math.toRadians(to.longitude - from.longitude);
					final double sinHalfDLat = Math.sin(dLat / 2.0);
					final double sinHalfDLon = Math.sin(dLon / 2.0);
					final double cosProduct = Math.cos(Math.toRadians(to.latitude)) * Math.cos(Math.toRadians(from.latitude));
					final double h = sinHalfDLon * (sinHalfDLon * cosProduct) + sinHalfDLat * sinHalfDLat;
					// The central angle 2·atan2(√h, √(1−h)) times the radius gives metres. For
					// example, two points 0.001° of latitude apart on one meridian give h ≈
					// 7.6e-11, an angle ≈ 1.745e-5 rad and about 111.3 m.
					distanceM = Math.abs(Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h)) * 2.0 * 6378137.0) + distanceM;
				}

				// Points
				xmlBuilder.append("<trace>");
				for (Waypoint geoPoint : posList)
				{
					xmlBuilder
							.append("<point>")
							.append("<lat>").append(geoPoint.location.latitude).append("</lat>")
							.append("<lng>").append(geoPoint.location.longitude).append("</lng>")
							.append("</point>");
				}
				xmlBuilder.append("</trace>");
			}
		}

		// distance
		if (distanceM != null && distanceM > 0d )
		{
			// The distance is omitted when it stays null (no usable track) or is zero, as when all
			// track points coincide.
			xmlBuilder.append("<distance>").append(distanceM).append("</distance>");
		}

		// Other stuff
		xmlBuilder.append("<diffusion publie='0' mobile='1' cirkwi='0' reseau='1' prive='0'></diffusion>");


		xmlBuilder.append("</circuit>");
		xmlBuilder.append("</circuits>");

		return xmlBuilder.toString();
	}

	/**
	 * Escapes a text so that it can't close the CDATA section it is written in.
	 */
	private static String escapeCdata(final String text)
	{
		// Each "]]>" is split across two CDATA sections, so "a]]>b" becomes "a]]]]><![CDATA[>b";
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(text).replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Escapes a text written in a single-quoted XML attribute.
	 */
	private static String escapeAttribute(final String text)
	{
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	public final void failUpload(final UploadError error)
	{
		// The failure is recorded in state before the activity is told, so a client that binds
		// later can still read it.
		state = UploadState.UPLOAD_FAILED;
		state.error = error;

		if(callback != null)
		{
			final ShareTrekToIgnRandoActivity activity = (ShareTrekToIgnRandoActivity)callback;
			activity.runOnUiThread( () -> activity.showUploadFailure(error));
		}
	}

	/**
	 * Posts the circuit XML to the IGN Rando server.
	 * @throws UploadException with the reason given by the server when the request fails
	 */
	public final void postCircuit(final String ignRandoUrl, final String circuitXml)
			throws UploadException, IOException, JSONException
	{
		final URL url = new URL(ignRandoUrl);
		final HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/xml");

		con.setDoOutput(true);
		// Sets the body as UTF-8 bytes, matching the encoding declared in the XML header.
		final DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.write( circuitXml.getBytes("UTF-8") );
		wr.flush();
		wr.close();

		// getResponseCode waits for the server's reply; the log lines after it include the full
		// circuit XML.
		final int responseCode = con.getResponseCode();
		Log.i("ShareTrekToIgnRando","Sending 'POST' request to URL : " + ignRandoUrl);
		Log.i("ShareTrekToIgnRando","Post parameters : " + circuitXml);
		Log.i("ShareTrekToIgnRando","Response Code : " + responseCode);
		Log.i("ShareTrekToIgnRando","Response Message : " + con.getResponseMessage());

		try
		{
			// HttpURLConnection's getInputStream throws for error status codes, which moves
			// control to the catch block that reads the error stream; a successful response is
			// only logged.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			final StringBuilder response = new StringBuilder();

			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();

			// print result
			Log.i("ShareTrekToIgnRando", response.toString());
		}
		catch(final Exception exc)
		{
			exc.printStackTrace();
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getErrorStream()));
			String inputLine;
			final StringBuilder response = new StringBuilder();

			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();

			Log.e("ShareTrekToIgnRando", response.toString());
			// The error body must be JSON with a "reason" key; otherwise JSONException is thrown
			// in place of UploadException.
			final JSONObject returnedObj = new JSONObject(response.toString());

			final String reason = returnedObj.getString("reason");

			throw new UploadException(reason);
		}
	}

  @Override
  public IBinder onBind(final Intent intent)
  {
    return binder;
  }

	@Override public void onDestroy()
	{
		stopSelf();

		super.onDestroy();
	}

	@Override public void onCreate()
	{

	}

	/**
	 * Class used for the client Binder. 
	 */
	public class LocalBinder extends Binder
  {
		/**
		 * Returns the service instance itself, so a bound client in the same process calls its
		 * methods and fields directly.
		 */
		public ShareTrekToIgnRandoService getService()
		{
			return ShareTrekToIgnRandoService.this;
		}
  }
}
