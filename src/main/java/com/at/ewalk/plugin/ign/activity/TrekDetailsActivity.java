/*
 * Shows the details of one trek, chosen by the "trek-id" intent extra, and can hand that trek's
 * KML trace back to the calling app as the activity result. onCreate looks up every view, loads
 * the trek and its matching POI through AppDirUtils, then fills each section in turn, hiding a
 * section or writing "-" or "?" where its data is absent. If the trek or POI is not found, or
 * loading throws IOException or JSONException, the details are hidden and an error text is shown
 * instead. The trekId field, set in onCreate, is read later by onOptionsItemSelected to find
 * trace.kml in the trek's folder.
 */
package com.at.ewalk.plugin.ign.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.at.ewalk.plugin.ign.R;
import androidx.appcompat.app.ActionBar;
import com.commonsware.cwac.provider.StreamProvider;

import common.util.AppDirUtils;
import base.common.core.plugin.main.data.model.RouteTypes;

import base.common.core.plugin.main.adapters.DurationAndLevelAdapter;
import base.common.core.plugin.main.adapters.PhotosAdapter;
import base.common.core.plugin.main.adapters.StepsAdapter;
import base.common.core.plugin.main.data.model.Address;
import base.common.core.plugin.main.data.model.Trek;
import base.common.core.plugin.main.data.model.TrekPoi;
import app.plugin.core.shared.common.activity.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class TrekDetailsActivity extends BaseActivity
{
    /**
     * Set from the "trek-id" extra in onCreate. If it is null, the show-trace menu action does
     * nothing.
     */
    public String trekId = null;

	
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The layout must be set before the findViewById calls below, or every one of them returns
        // null.
        setContentView(R.layout.activity_trek_details);

        // The pattern comes from a string resource, so the expiration date follows the localized
        // format. It is used only for a paid trek that has an expiration date.
        final SimpleDateFormat expirationDateFormat = new SimpleDateFormat(getString(R.string.common_date_time_format),
                                                                           Locale.getDefault());

        final ActionBar  actionBar = getSupportActionBar();

        final TextView titleTextView = (TextView) findViewById(R.id.title_textview);
        ImageView imageView = (ImageView) findViewById(R.id.imageview);
        final TextView detailsTextView = (TextView) findViewById(R.id.details_textview);
        final TextView descriptionTextView = (TextView) findViewById(R.id.description_textview);
        final LinearLayout photosLinearLayout = (LinearLayout) findViewById(R.id.photos_linearlayout);
        final RecyclerView photosRecyclerView = (RecyclerView) findViewById(R.id.photos_recyclerview);
        final TextView distanceTextView = (TextView) findViewById(R.id.distance_textview);
        final TextView distanceUnitTextView = (TextView) findViewById(R.id.distance_unit_textview);
        final TextView routeTypeTextView = (TextView) findViewById(R.id.route_type_textview);
        ImageView routeTypeImageView = (ImageView) findViewById(R.id.route_type_imageview);
        final TextView maxAltitudeTextView = (TextView) findViewById(R.id.max_altitude_textview);
        final TextView minAltitudeTextView = (TextView) findViewById(R.id.min_altitude_textview);
        final TextView positiveHeightDifferenceTextView = (TextView) findViewById(R.id.positive_height_difference_textview);
        final TextView negativeHeightDifferenceTextView = (TextView) findViewById(R.id.negative_height_difference_textview);
        final TextView canBeAccessedByDisabledPeopleTextView = (TextView) findViewById(R.id.is_accessible_to_disabled_persons_textview);
        final TextView canBeAccessedByTransportTextView = (TextView) findViewById(R.id.is_accessible_by_public_transport_textview);
        final TextView isPaidTextView = (TextView) findViewById(R.id.is_paid_textview);
        final TextView expirationDateTextView = (TextView) findViewById(R.id.expiration_date_textview);
        final LinearLayout expirationDateLinearLayout = (LinearLayout) findViewById(R.id.expiration_date_linearlayout);
        final LinearLayout descriptionLinearLayout = (LinearLayout) findViewById(R.id.description_linearlayout);
        final RecyclerView durationAndLevelRecyclerView = (RecyclerView) findViewById(R.id.duration_and_level_recyclerview);
        final LinearLayout durationAndLevelLinearLayout = (LinearLayout) findViewById(R.id.duration_and_level_linearlayout);
        final RecyclerView stepsRecyclerView = (RecyclerView) findViewById(R.id.steps_recyclerview);
        final LinearLayout stepsLinearLayout = (LinearLayout) findViewById(R.id.steps_linearlayout);

        // A missing view or action bar means the layout does not match this code, so it fails here
        // at once rather than with scattered null dereferences later. The error text and details
        // container are not in this list; they are looked up only on the failure path.
        if( null == actionBar ||
            null == titleTextView ||
            null == imageView ||
            null == detailsTextView ||
            null == descriptionTextView ||
            null == photosLinearLayout ||
            null == photosRecyclerView ||
            null == distanceTextView ||
            null == distanceUnitTextView ||
            null == routeTypeTextView ||
            null == routeTypeImageView ||
            null == maxAltitudeTextView ||
            null == minAltitudeTextView ||
            null == positiveHeightDifferenceTextView ||
            null == negativeHeightDifferenceTextView ||
            null == canBeAccessedByDisabledPeopleTextView ||
            null == canBeAccessedByTransportTextView ||
            null == isPaidTextView ||
            null == expirationDateTextView ||
            null == expirationDateLinearLayout ||
            null == durationAndLevelRecyclerView ||
            null == durationAndLevelLinearLayout ||
            null == stepsRecyclerView ||
            null == stepsLinearLayout )
        {
            throw new RuntimeException("Invalid layout.");
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        // A null id matches no POI in the loop below, because the comparison runs only when trekId
        // is non-null.
        trekId = getIntent().getStringExtra("trek-id");

		try
		{
			// The trek and the POI list are loaded separately. The POI supplies only the address,
			// and the trek supplies everything else.
			Trek trek = AppDirUtils.loadTrek(this, trekId);

			TrekPoi poi = null;
			// Linear search that keeps the first POI with the same id; any later duplicate is
			// ignored.
			for( TrekPoi p : AppDirUtils.loadTrekPois(this) )
			{
				if( trekId != null && trekId.equals(p.id) )
				{
					poi = p;
					break;
				}
			}

			// If either lookup fails, the error text is shown, the details are hidden, and the
			// method returns before any field is filled.
			if( trek == null || poi == null )
			{
				TextView loadingErrorTextView = (TextView) findViewById(R.id.loading_error_textview);
				LinearLayout detailsLinearLayout = (LinearLayout) findViewById(R.id.poi_details_linearlayout);

				if( loadingErrorTextView == null || detailsLinearLayout == null )
				{
					throw new RuntimeException("Invalid layout.");
				}

				loadingErrorTextView.setVisibility(View.VISIBLE);
				detailsLinearLayout.setVisibility(View.GONE);
				return;
			}

			// A trek's files live in "treks/<id>" under the directory AppDirUtils.getAppDir(this) returns.
			// photo.jpg there is the header image, and photos/ holds the gallery.
			File dirTrek = new File(AppDirUtils.getAppDir(this), "/treks/" + trek.id);

			String description = trek.description;
			File imageFile = new File(dirTrek, "/photo.jpg");

			Address address = poi.address;
			// Builds "city, region" when both are non-empty, e.g. "Lyon" and "Rhône" give "Lyon,
			// Rhône". If the city is null or empty, the region alone is used. If the region is
			// missing, the city alone stays. If neither is usable, the result is null, which hides
			// the details line below.
			String detailsText = address.city.name;
			if(detailsText != null && address.region != null && !address.city.name.isEmpty() && !address.region.isEmpty())
			{
				detailsText += ", " + address.region;
			}
			else if( address.region != null && !address.region.isEmpty() )
			{
				detailsText = address.region;
			}
			else if( detailsText == null || detailsText.isEmpty() )
			{
				detailsText = null;
			}

			// The cache budget is an eighth of the heap limit, in KiB. For example, a 256 MiB heap
			// is 262144 KiB, which gives a 32768 KiB cache.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // in kilo octets

			final int cacheSize = maxMemory / 8;
			LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(cacheSize)
			{
				@Override
				protected int sizeOf(String key, Bitmap value)
				{
					// Sizes are in KiB to match the budget. LruCache evicts the least recently
					// used bitmaps once these sizes add up past cacheSize. The same cache is
					// passed to both the photos adapter and the steps adapter.
					return value.getByteCount() / 1024; // in kilo octets
				}
			};

			titleTextView.setText(trek.title);
			if( detailsText != null )
			{
				detailsTextView.setText(detailsText);
			}
			else
			{
				detailsTextView.setVisibility(View.GONE);
			}

			// decodeFile returns null when photo.jpg is missing or can't be decoded, which leaves
			// the header image empty.
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			imageView.setImageBitmap(bitmap);

			if( description != null && !description.isEmpty() )
			{
				descriptionTextView.setText(trek.description);
				// Selectable text lets the user copy the description.
				descriptionTextView.setTextIsSelectable(true);
			}
			else
			{
				descriptionLinearLayout.setVisibility(View.GONE);
			}

			// list photo files
			File dirPhotos = new File(dirTrek, "/photos");
			// listFiles returns null when the photos folder does not exist or can't be read, hence
			// the null check. Only files whose extension AppDirUtils reports as "jpg" are kept.
			File[] files = dirPhotos.listFiles();

			ArrayList<String> filePaths = new ArrayList<String>();
			if(files != null)
			{
				for (File file : files)
				{
					String extension = AppDirUtils.getFileExtension(file);
					if (extension != null && extension.equals("jpg"))
					{
						filePaths.add(file.getAbsolutePath());
					}
				}
			}

			if( !filePaths.isEmpty() )
			{
				photosRecyclerView.setHasFixedSize(true);
				// The photos are shown as a horizontal strip. The whole photos section is hidden
				// when no jpg was found.
				photosRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
				photosRecyclerView.setAdapter(new PhotosAdapter(this, filePaths, 300, 200, 16, lruCache));
			}
			else
			{
				photosLinearLayout.setVisibility(View.GONE);
			}

			if( trek.distance != null )
			{
				distanceUnitTextView.setVisibility(View.VISIBLE);
				// A distance under 1000 m is shown in metres; otherwise it is divided by 1000 and
				// shown in kilometres. For example, 2500.0 is passed on as 2.5 with the kilometre
				// unit.
				if( trek.distance < 1000.0 )
				{
					distanceTextView.setText(AppDirUtils.formatAltitude(trek.distance, 1));
					distanceUnitTextView.setText(getString(R.string.common_unit_abbreviation_meter));
				}
				else
				{
					distanceTextView.setText(AppDirUtils.formatAltitude(trek.distance/1000.0, 1));
					distanceUnitTextView.setText(getString(R.string.common_unit_abbreviation_kilometer));
				}
			}
			else
			{
				distanceTextView.setText("-");
				distanceUnitTextView.setVisibility(View.GONE);
			}

			// A routeType of 0 shows "-" and no icon. Any other value selects a string resource
			// and a drawable resource through RouteTypes.
			if( trek.routeType != 0 )
			{
				routeTypeTextView.setText(getString(RouteTypes.getName(trek.routeType)));
				Bitmap internalBitmap = BitmapFactory.decodeResource(getResources(), RouteTypes.getIcon(trek.routeType));
				routeTypeImageView.setImageBitmap(internalBitmap);
			}
			else
			{
				routeTypeTextView.setText("-");
			}

			// The altitude and height-difference fields are nullable, and a null value shows "-"
			// instead of a number.
			if( trek.minAltitude != null )
			{
				minAltitudeTextView.setText(AppDirUtils.formatAltitude(trek.minAltitude, 1));
			}
			else
			{
				minAltitudeTextView.setText("-");
			}

			if( trek.maxAltitude != null )
			{
				maxAltitudeTextView.setText(AppDirUtils.formatAltitude(trek.maxAltitude, 1));
			}
			else
			{
				maxAltitudeTextView.setText("-");
			}

			if( trek.positiveHeightDifference != null )
			{
				positiveHeightDifferenceTextView.setText(AppDirUtils.formatAltitude(trek.positiveHeightDifference, 1));
			}
			else
			{
				positiveHeightDifferenceTextView.setText("-");
			}

			if( trek.negativeHeightDifference != null )
			{
				negativeHeightDifferenceTextView.setText(AppDirUtils.formatAltitude(trek.negativeHeightDifference, 1));
			}
			else
			{
				negativeHeightDifferenceTextView.setText("-");
			}

			// These flags are tri-state Booleans: null shows "?", and true or false shows the
			// localized yes or no.
			if( trek.isAccessibleToDisabledPersons != null )
			{
				canBeAccessedByDisabledPeopleTextView.setText(trek.isAccessibleToDisabledPersons ? getString(R.string.common_yes) : getString(R.string.common_no));
			}
			else
			{
				canBeAccessedByDisabledPeopleTextView.setText("?");
			}

			if( trek.isAccessibleByPublicTransport != null )
			{
				canBeAccessedByTransportTextView.setText(trek.isAccessibleByPublicTransport ? getString(R.string.common_yes) : getString(R.string.common_no));
			}
			else
			{
				canBeAccessedByTransportTextView.setText("?");
			}

			if( trek.isPaid != null )
			{
				isPaidTextView.setText(trek.isPaid ? getString(R.string.common_yes) : getString(R.string.common_no));
			}
			else
			{
				isPaidTextView.setText("?");
			}

			// The expiration row appears only when isPaid is true and a date is set. A free trek,
			// an unknown price, or a missing date hides the row.
			if( trek.isPaid == null || !trek.isPaid || trek.expirationDate == null )
			{
				expirationDateLinearLayout.setVisibility(View.GONE);
			}
			else
			{
				expirationDateTextView.setText(expirationDateFormat.format(trek.expirationDate));
			}

			if( trek.durationsAndLevels == null || trek.durationsAndLevels.size() <= 0 )
			{
				durationAndLevelLinearLayout.setVisibility(View.GONE);
			}
			else
			{
				DurationAndLevelAdapter adapter = new DurationAndLevelAdapter(this, trek.durationsAndLevels);

				durationAndLevelRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
				durationAndLevelRecyclerView.setAdapter(adapter);
				// Nested scrolling is turned off so this list doesn't scroll on its own inside the
				// page.
				durationAndLevelRecyclerView.setNestedScrollingEnabled(false);
			}

			if( trek.steps == null || trek.steps.size() <= 0 )
			{
				stepsLinearLayout.setVisibility(View.GONE);
			}
			else
			{
				// StepsAdapter also gets the trek id and the shared bitmap cache, so step images
				// count against the same memory budget as the photos.
				StepsAdapter adapter = new StepsAdapter(this, trek.id, trek.steps, lruCache);

				stepsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
				stepsRecyclerView.setAdapter(adapter);
				stepsRecyclerView.setHasFixedSize(true);
				stepsRecyclerView.setNestedScrollingEnabled(false);
				// Auto-measure lets the list size itself to its content.
				stepsRecyclerView.getLayoutManager().setAutoMeasureEnabled(true);
			}
		}
		catch (IOException | JSONException e)
		{
			// A load failure shows the same error state as a missing trek or POI.
			e.printStackTrace();
			findViewById(R.id.loading_error_textview).setVisibility(View.VISIBLE);
			findViewById(R.id.poi_details_linearlayout).setVisibility(View.GONE);
		}

	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trek_details_activity_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        // Up/Home closes the screen without setting a result.
        if( itemId == android.R.id.home ) // The ID for action bar home/up button is always android.R.id.home
        {
            // Respond to the action bar's Up/Home button
            finish();

            return true;
        }

        if( itemId == R.id.trek_details_activity_menu_action_show_trace_on_map )
        {
			if(trekId != null)
            {
                // This path matches the trek folder used in onCreate: treks/<id>/trace.kml under
                // the app directory.
                File file = new File(AppDirUtils.getAppDir(this), "/treks/" + trekId + "/trace.kml");
                if( !file.exists() )
                {
					// A missing trace is only logged. Returning true consumes the click and keeps
					// the screen open.
					Log.e(getClass().getName(), "File does not exists : " + file.getAbsolutePath());
					return true;
                }

                // StreamProvider builds a content URI for this authority, which must match the
                // provider the plugin declares. A null URI is logged and the click is consumed.
                Uri uri = StreamProvider.getUriForFile("com.at.ewalk.plugin.ign.filesharing", file);
                if( uri == null )
                {
                    Log.e(getClass().getName(), "URI is null");
                    return true;
                }

				// The result carries the URI with a read grant so the calling app can open the
				// file. Its MIME type is whatever the content resolver reports, and "is-kmz-file"
				// is false because the file is plain .kml.
				Intent intent = new Intent("com.at.ewalk.plugin.ign.ACTION_RETURN_TREK");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, getContentResolver().getType(uri));
				intent.putExtra("name", file.getName());
				intent.putExtra("is-kmz-file", false);
				setResult(RESULT_OK, intent);
				finish();
			}

            return true;
        }

        // Any other item falls through to the base activity.
        return super.onOptionsItemSelected(item);
    }
}
