/*
 * Shows one point of interest, chosen by the "poi-id" extra and loaded with AppDirUtils.loadPoi,
 * and can hand its KML marker back to the caller. onCreate checks the layout, then fills in the
 * title, photo, address, altitude and description, and lists the .jpg files from the POI's photos
 * folder in a horizontal RecyclerView. A null POI or a load exception hides the details block and
 * shows the error text instead. The map menu action returns pois/<id>/marker.kml as a
 * StreamProvider content URI in an RESULT_OK result, after checking that the file stays inside the
 * pois directory and exists. poiId is the state the two paths share.
 */
package com.at.ewalk.plugin.ign.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.at.ewalk.plugin.ign.R;
import androidx.appcompat.app.ActionBar;
import com.commonsware.cwac.provider.StreamProvider;

import common.util.AppDirUtils;

import app.plugin.core.shared.common.activity.BaseActivity;
import app.plugin.core.shared.common.data.model.Poi;
import app.plugin.core.shared.common.data.model.PoiAddress;
import base.common.core.plugin.main.adapters.PhotosAdapter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

public class PoiDetailsActivity extends BaseActivity
{
	/**
	 * Read from the intent in onCreate and reused by onOptionsItemSelected to build the marker
	 * path; it is null when the extra is absent.
	 */
	public String poiId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_poi_details);
        ActionBar actionBar = this.getSupportActionBar();

    	TextView titleTextView = (TextView) findViewById(R.id.title_textview);
    	ImageView imageView = (ImageView) findViewById(R.id.imageview);
    	TextView detailsTextView = (TextView) findViewById(R.id.details_textview);
    	TextView altitudeTextView = (TextView) findViewById(R.id.altitude_textview);
    	TextView descriptionTextView = (TextView) findViewById(R.id.description_textview);
    	LinearLayout descriptionLinearLayout = (LinearLayout) findViewById(R.id.description_linearlayout);
    	RecyclerView photosRecyclerView = (RecyclerView) findViewById(R.id.photos_recyclerview);
    	LinearLayout photosLinearLayout = (LinearLayout) findViewById(R.id.photos_linearlayout);

    	// Each view is used without further checks, so a layout missing any of them fails here at
    	// once.
    	if (
    			(actionBar == null)
    			|| (titleTextView == null)
    			|| (imageView == null)
    			|| (detailsTextView == null)
    			|| (altitudeTextView == null)
    			|| (descriptionTextView == null)
    			|| (descriptionLinearLayout == null)
    			|| (photosRecyclerView == null)
    			|| (photosLinearLayout == null)
    			) {
			throw new RuntimeException("Invalid layout.");
		}

    	actionBar.setDisplayHomeAsUpEnabled(true);
    	
        Intent intent = getIntent();
        this.poiId = intent.getStringExtra("poi-id");
        
    	try {
			Poi poi = AppDirUtils.loadPoi(this, this.poiId);
			
			// The two error views are looked up only on this path and when loading fails. The
			// details block is hidden and only the error text shows.
			if(poi == null) {
				// load final error views
				TextView loadingErrorTextView = (TextView) findViewById(R.id.loading_error_textview);
	        	LinearLayout poiDetailsLinearLayout = (LinearLayout) findViewById(R.id.poi_details_linearlayout);
	
	        	if (
	        			(loadingErrorTextView == null)
	        			|| (poiDetailsLinearLayout == null)
	        			) {
	    			throw new RuntimeException("Invalid layout.");
	    		}

	        	loadingErrorTextView.setVisibility(View.VISIBLE);
	        	poiDetailsLinearLayout.setVisibility(View.GONE);
			} else {
				// Built from the loaded record's id, not from the poiId extra.
				File poiDirFile = new File(AppDirUtils.getAppDir(this), "/pois/" + poi.id);
				
				PoiAddress address = poi.address;
				
				// address and address.street are dereferenced without checks, so loadPoi must
				// return both; only the street name and the city may be null.
				String streetaddress = address.street.name;
				String city = address.city;
				Double altitude = poi.altitude;
				String description = poi.description;
				File iconFile = new File(AppDirUtils.getAppDir(this), "/pois/" + poi.id + "/photo.jpg");

				// populate UI (except photos list)
				titleTextView.setText(poi.name);
				// decodeFile returns null when photo.jpg is missing or can't be decoded, which
				// leaves the image view empty.
				imageView.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
				String details = null;
				// With street "1 Main St" and city "Town", the text is "1 Main St, Town". An empty
				// street gives "Town", an empty city gives "1 Main St", and if both are empty or
				// null the view is hidden.
				if((streetaddress != null) && (city != null)	// nominal case 
						&& !streetaddress.isEmpty() && !city.isEmpty()) {
					details = streetaddress + ", " + city;
				} else if((city != null) && !city.isEmpty())
					details = city;
				else if((streetaddress != null) && !streetaddress.isEmpty())
					details = streetaddress;

				if(details != null)
					detailsTextView.setText(details);
				else
					detailsTextView.setVisibility(View.GONE);

				// A missing altitude shows "-" rather than hiding the row.
				if(altitude != null)
					altitudeTextView.setText(AppDirUtils.formatAltitude(altitude, 1));
				else
					altitudeTextView.setText("-");

				if((description != null) && !description.isEmpty()) {
					descriptionTextView.setText(poi.description);
					descriptionTextView.setTextIsSelectable(true);
				} else
					descriptionTextView.setVisibility(View.GONE);

				// populate photos list
				File poiPhotosDirFile = new File(poiDirFile, "/photos");

	    		// listFiles returns null when the photos folder is missing or isn't a directory,
	    		// hence the null guard; the order of the files is not guaranteed.
	    		File[] photosList = poiPhotosDirFile.listFiles();
	    		ArrayList<String> photosPathList = new ArrayList<String>();
				if(photosList != null) {
		    		for(File photo : photosList) {
		    			// The extension is compared case-sensitively with "jpg", and a null
		    			// extension is skipped.
		    			String fileExt = AppDirUtils.getFileExtension(photo);
			    		if((fileExt != null) && fileExt.equals("jpg"))
							photosPathList.add(photo.getAbsolutePath());
		    		}
				}
				
				if(!photosPathList.isEmpty()) {
					// improve performance
					photosRecyclerView.setHasFixedSize(true);

					LinearLayoutManager photosLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
			        photosRecyclerView.setLayoutManager(photosLayoutManager);

					// The two sizes are given in dp and converted to pixels for this screen's
					// density.
					PhotosAdapter photosAdapter = new PhotosAdapter(this,
							photosPathList,
    						AppDirUtils.dpToPx(this, 300),
    						AppDirUtils.dpToPx(this, 200),
							16);
			        photosRecyclerView.setAdapter(photosAdapter);
				} else
					photosLinearLayout.setVisibility(View.GONE);
			}
		} catch (IOException | JSONException | ParseException e) {
			e.printStackTrace();
			findViewById(R.id.loading_error_textview).setVisibility(View.VISIBLE);
			findViewById(R.id.poi_details_linearlayout).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.poi_details_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			this.finish();
		    return true;
		} else if (itemId == R.id.poi_details_activity_menu_action_show_position_on_map) {
			File poisDirFile = new File(AppDirUtils.getAppDir(this), "/pois");
			// poiId comes straight from the intent, so a value holding ".." could resolve outside
			// the pois folder. isInsideDir compares canonical paths to accept only files under it.
			File markerFile = new File(AppDirUtils.getAppDir(this), "/pois/"+this.poiId+"/marker.kml");

			boolean markerInPoisDir;
			try {
				markerInPoisDir = isInsideDir(poisDirFile, markerFile);
			} catch (IOException e) {
				// A path that cannot be made canonical counts as outside.
				markerInPoisDir = false;
			}
			
			if(!markerInPoisDir) {
				Log.e(this.getClass().getName(), "File is outside of the POI directory : " + markerFile.getAbsolutePath());
			} else if(!markerFile.exists()) {
				Log.e(this.getClass().getName(), "File does not exists : " + markerFile.getAbsolutePath());
			} else {
		        // create a new Uri instance for kml file using its file path
		        final Uri uriForMap = StreamProvider.getUriForFile("com.at.ewalk.plugin.ign.filesharing", markerFile);
		        
		        if(uriForMap != null) {
					Intent intent = new Intent("com.at.ewalk.plugin.ign.ACTION_RETURN_POI");
					
					// let the receiving app read the shared kml file
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// The MIME type is whatever the content resolver reports for the provider URI.
					intent.setDataAndType(uriForMap, getContentResolver().getType(uriForMap));
					intent.putExtra("name", markerFile.getName());
					intent.putExtra("is-kmz-file", false);
					this.setResult(RESULT_OK, intent);
					this.finish();
		        } else
		        	Log.e(this.getClass().getName(), "URI is null");
			}

		    // The item counts as handled even when only an error was logged and the activity stays
		    // open.
		    return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		// The trailing separator matters: without it, "/app/pois-old/x" would pass the check
		// because it starts with "/app/pois".
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
}
