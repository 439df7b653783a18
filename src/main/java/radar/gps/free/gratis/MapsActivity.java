/*
 * Shows a Google map that follows the device location and draws markers for the speed radars that
 * TrafficRadars supplies within the visible region. A long press sets a destination that can be
 * routed on this map or handed to Google Maps, and alerts received as ACTION_ALERT_CHANGE
 * broadcasts are played and spoken through a TextToSpeech engine. Map readiness and the location
 * client's connection can arrive in either order: onConnected does nothing until mMap is set, and
 * onMapReady calls it again if the client is already connected. Once connected, addNearbyRadars
 * loads the full radar list in the background, and VisibleRadarLoaderTask instances turn the
 * radars in view into markers on that load and after each camera change. The shared menuRes field
 * picks the options menu, and every change to it is followed by invalidateOptionsMenu.
 */
package radar.gps.free.gratis;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

import radar.gps.free.gratis.maps.GMapV2Direction;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.services.OverlayService;
import radar.gps.free.gratis.utils.ui.HapticTouchListener;
import radar.gps.free.gratis.utils.ui.LocationUtils;
import radar.gps.free.gratis.utils.ui.Utils;

import timber.log.Timber;

/**
 * The activity is itself the map-ready callback and both Play services connection listeners, so
 * these three entry points meet in onConnected.
 */
@SuppressWarnings("deprecation")
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    protected static final String TAG = "GoogleMapActivity";
    /**
     * Null until onMapReady runs. Location is handled only once it is set. The button handlers
     * dereference it without a check.
     */
    private GoogleMap mMap;
    /**
     * Markers currently drawn for radars. The loader's onProgressUpdate adds to it, onCameraChange
     * drops entries that leave the view, and addNearbyRadars empties it before a full reload.
     * Duplicate checks compare radar positions against this list.
     */
    private LinkedList<Marker> visibleMarkers;
    /**
     * Full radar list from tr.getRadars(). It is null until addNearbyRadars delivers it, and while
     * it is null a camera change starts no loader. Loaders read it on their background thread.
     */
    private List<Radar> radars;
    /**
     * Built in startReceivingLocationUpdates on every onResume: high accuracy, with the interval
     * from AppConstants.
     */
    private LocationRequest mLocationRequest;
    private GoogleApiClient mLocationClient;
    /**
     * A new instance is created on every onResume. onPause removes whichever instance is current,
     * so requesting and removing updates must use the same field value.
     */
    private LocationListener locationListener;
    /**
     * Starts at 17 in onCreate and follows user zoom through onCameraChange, so every camera move
     * to a new location keeps the user's zoom.
     */
    private float currentZoomLevel;
    private TrafficRadars tr;
    private BroadcastReceiver uiUpdaterReceiver;
    private IntentFilter uiUpdaterFilter;
    /**
     * Options menu resource for onCreateOptionsMenu: menu_map (no destination, or a route is
     * loading), menu_map_dest, menu_map_dest_routing or menu_map_routing. A new value shows only
     * after invalidateOptionsMenu.
     */
    private int menuRes;
    private View layoutMenu;
    private Animation animateUp, animateDown;
    private ImageButton btnMapMenuClose;
    /**
     * Red marker placed by a long press. It is null when no destination is set, and the routing
     * menu actions dereference it.
     */
    private Marker destination;
    /**
     * Drawn route polyline. Being non-null means routing is active, which the location listener
     * uses to check for arrival and to re-request the route.
     */
    private Polyline route;
    private SystemConfiguration conf;
    /**
     * Contextual action bar for a new destination. It is null when none is shown, and
     * onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;
    private Button btnMap, btnSatellite, btnHybrid;
    private TextView txtDestAddress, txtDestDistance;
    private TextToSpeech tts;
    /**
     * Only the latest alert is kept while the engine is not ready. It is cleared once an alert is
     * spoken or the engine is shut down.
     */
    private Radar pendingRadarVoiceAlert;
    /**
     * True only after onInit reports success for the current engine. speak needs both this flag
     * and a non-null tts.
     */
    private boolean ttsIsInit;
    /**
     * Holds only the most recently started loader, so onDestroy cancels just that one.
     */
    private VisibleRadarLoaderTask taskRadarLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be requested before setContentView. It enables the indeterminate progress indicator
        // that showRoute toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // Set the basic components
        setContentView(R.layout.activity_map);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mMap stays null for the rest of onCreate.
        mapFragment.getMapAsync(this);
        conf = SystemConfiguration.getInstance(this);
        conf.changeApplicationLanguage();
        currentZoomLevel = 17.0F;
        animateUp = AnimationUtils.loadAnimation(this, R.anim.anim_up);
        animateDown = AnimationUtils.loadAnimation(this, R.anim.anim_down);
        menuRes = R.menu.menu_map;
        tr = TrafficRadars.getInstance(this);
        visibleMarkers = new LinkedList<Marker>();

        // Initialize buttons
        layoutMenu = findViewById(R.id.layout_map_menu_bottom);
        btnMapMenuClose = (ImageButton) findViewById(R.id.btn_map_menu_close);
        btnMapMenuClose.setHapticFeedbackEnabled(true);
        btnMapMenuClose.setOnTouchListener(new HapticTouchListener(3));
        btnMapMenuClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMenu.startAnimation(animateDown);
                layoutMenu.setVisibility(View.GONE);
            }
        });

        btnMap = (Button) findViewById(R.id.btn_map);
        btnMap.setHapticFeedbackEnabled(true);
        btnMap.setOnTouchListener(new HapticTouchListener(3));
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        btnSatellite = (Button) findViewById(R.id.btn_satellite);
        btnSatellite.setHapticFeedbackEnabled(true);
        btnSatellite.setOnTouchListener(new HapticTouchListener(3));
        btnSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        btnHybrid = (Button) findViewById(R.id.btn_hybrid);
        btnHybrid.setHapticFeedbackEnabled(true);
        btnHybrid.setOnTouchListener(new HapticTouchListener(3));
        btnHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        // Setup Action mode for destination
        actionModeCallback = new ActionMode.Callback() {

            // Set only when "start routing" closes the bar. onDestroyActionMode then leaves the
            // menu to showRoute instead of switching to menu_map_dest.
            private boolean routing;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu inflated in onCreateActionMode is used unchanged.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared so clearDestination does not try to finish a bar that is already closed.
                // A bar closed any way except start routing (back, show on map) leaves
                // menu_map_dest. When routing started, showRoute's onPreExecute has already set
                // menu_map, and onPostExecute picks the final menu.
                actionMode = null;
                // Restore the menu
                if (!routing) {
                    menuRes = R.menu.menu_map_dest;
                    invalidateOptionsMenu();
                }
                routing = false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_map_contextual, menu);
                routing = false;
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.action_show_on_map:
                        // getMyLocation is null until the map's location layer has a fix. In that
                        // case only a toast is shown and the bar stays open.
                        if (mMap.getMyLocation() == null) {
                            Toast.makeText(MapsActivity.this, R.string.txt_not_connected, Toast.LENGTH_SHORT).show();
                        } else {
                            showRouteOnGoogleMaps(destination.getPosition());
                            mode.finish(); // Action picked, so close the CAB
                        }
                        break;
                    case R.id.action_start_routing:
                        if (mMap.getMyLocation() == null) {
                            Toast.makeText(MapsActivity.this, R.string.txt_not_connected, Toast.LENGTH_SHORT).show();
                        } else {
                            // With showLoading true, execute runs onPreExecute right away, which
                            // shows the spinner and sets menu_map before the bar closes.
                            showRoute(destination.getPosition(), "driving", true);
                            // Set before finish so that onDestroyActionMode sees it and does not
                            // overwrite the menu chosen by showRoute.
                            routing = true;
                            mode.finish(); // Action picked, so close the CAB
                        }
                        break;
                    default:
                        // Unknown items report false so they are not treated as handled.
                        result = false;
                        break;
                }
                return result;
            }
        };

        // Registered in onResume and unregistered in onPause, so alerts are only played while this
        // activity is in the foreground.
        uiUpdaterFilter = new IntentFilter(AppConstants.ACTION_ALERT_CHANGE);
        uiUpdaterReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // getRadarInRangeById can return null for this id, and then nothing is played or
                // spoken.
                int radarId = intent.getExtras().getInt(AppConstants.PARAM_RADAR_ID);
                Radar radar = tr.getRadarInRangeById(radarId);
                if (radar != null) {
                    tr.playAlertSound(radar);
                    // Passes entering as true. If the engine is not ready, speak stores the radar
                    // for onInit.
                    speak(radar, true);
                }
            }
        };

        // Location
        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    
    /**
     * Checks if the specified radar is already set on the map.
     * 
     * @param radar
     * @return
     */
    private boolean isRadarMarkerAlreadySet(Radar radar) {
        // Linear scan that stops at the first marker with exactly equal latitude and longitude.
        // With three markers and a match at index 1, pos ends at 1 and 1 < 3 gives true. With no
        // match, pos reaches 3 and the result is false.
        int pos = 0;
        for (; pos < visibleMarkers.size() && (visibleMarkers.get(pos).getPosition().latitude != radar.getPosition().latitude
                || visibleMarkers.get(pos).getPosition().longitude != radar.getPosition().longitude); pos++)
            ;
        return pos < visibleMarkers.size();
    }
    
    /**
     * Clears the current destination marker.
     */
    private void clearDestination() {
        // The bottom panel is animated away only when visible, so the animation is not replayed on
        // a hidden view.
        if (destination != null) {
            destination.remove();
            destination = null;
            if (layoutMenu.getVisibility() == View.VISIBLE) {
                layoutMenu.startAnimation(animateDown);
                layoutMenu.setVisibility(View.GONE);
            }
        }
        // Finishing the bar runs onDestroyActionMode, which sets menu_map_dest. clearRoute does
        // the same, so menu_map must be assigned after both calls to stick.
        if (actionMode != null)
            actionMode.finish();
        clearRoute();
        menuRes = R.menu.menu_map;
        invalidateOptionsMenu();
    }
    
    /**
     * Clears the route from current destination to current location.
     */
    private void clearRoute() {
        if (route != null) {
            route.remove();
            route = null;
        }
        // Sets menu_map_dest even when there was no route. Callers that want another menu
        // (clearDestination, showRoute's onPostExecute) assign menuRes after calling this.
        menuRes = R.menu.menu_map_dest;
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        // Starts the voice data check. The engine is only built later in onActivityResult, so
        // alerts that arrive earlier are kept as pending.
        initTextToSpeech();
        super.onStart();
        // Connection completes asynchronously in onConnected or onConnectionFailed.
        mLocationClient.connect();
    }

    @Override
    protected void onStop() {
        // onPause has already removed location updates, so disconnecting here only ends the client
        // session.
        mLocationClient.disconnect();
        // Stop speech here. The engine is released in onDestroy, or when the next start builds one.
        stopTextToSpeech();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the engine and drops any pending alert, then cancels the latest radar loader.
        shutdownTextToSpeech();
        if (taskRadarLoader != null)
            taskRadarLoader.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, 9000);
        /*
         * Thrown if Google Play services cancelled the original
         * PendingIntent
         */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                Log.e(TAG, e.getMessage());
                // Nothing retries after a failed resolution intent. The activity simply stays
                // without location.
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, display a dialog to the
            // user with the error.
            LocationUtils.showErrorDialog(this, getSupportFragmentManager(), connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Timber.d("Location client Connected");
        // The client can connect before the map is ready. onMapReady then calls this again.
        if (mMap == null)
            return;
        // Either fine or coarse permission is enough. Without both, the camera is not moved and no
        // updates are requested.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation can be null. Then the camera is not moved and addNearbyRadars is not
            // called, so radars stays null and camera changes add no markers.
            Location currentlocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            if (currentlocation != null) {
                // Show the current location in Google Map
                CameraUpdate myLoc = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(
                        new LatLng(currentlocation.getLatitude(), currentlocation.getLongitude())).zoom(currentZoomLevel)
                        .build());
                mMap.moveCamera(myLoc);

                // Runs after moveCamera, so the bounds read in its onPostExecute reflect the new
                // camera position.
                addNearbyRadars();
            }

            // Receive Location Updates in the activity
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, locationListener);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Location client disconnected. Please re-connect.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates whichever resource menuRes holds at the moment the menu is rebuilt.
        getMenuInflater().inflate(menuRes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back to parent
                onBackPressed();
                break;
            case R.id.action_clear_destination:
                clearDestination();
                break;
            case R.id.action_stop_routing:
                clearRoute();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Paired with registerReceiver in onResume. Unregistering a receiver that was never
        // registered would throw, so the two must stay balanced.
        unregisterReceiver(uiUpdaterReceiver);
        // Removing updates requires a connected client. A disconnected client has no active
        // request to remove.
        if (mLocationClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, locationListener);
        // Ensure the overlay is enabled
        startService(new Intent(this, OverlayService.class));
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(uiUpdaterReceiver, uiUpdaterFilter);
        // Replaces the listener and request each time. Updates are then requested below only if
        // the client is already connected, and otherwise onConnected requests them.
        startReceivingLocationUpdates();
        // onPause removed the updates. A client that stayed connected gets no new onConnected.
        if (mLocationClient.isConnected() && mMap != null &&
                (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, locationListener);
        // Disable the overlay while this activity is shown
        stopService(new Intent(this, OverlayService.class));
        super.onResume();
    }

    /**
     * Displays known radars on the map.
     */
    private void addNearbyRadars() {
        Timber.d("Add nearby radars");
        // Fetches the full list off the main thread. The map and marker work happens in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, List<Radar>>() {

            @Override
            protected List<Radar> doInBackground(Void... params) {
                return tr.getRadars();
            }

            @Override
            protected void onPostExecute(List<Radar> result) {
                radars = result;
                // Bounds are read when the list arrives, not when the load started, so a camera
                // move in between is taken into account.
                LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                // The loader below runs with initialLoad set, so it adds every radar in view without
                // the duplicate check. The markers are removed just before, after any loader that a
                // camera change queued earlier on the same serial executor has published.
                for (Marker marker : visibleMarkers)
                    marker.remove();
                visibleMarkers.clear();
                // Initiate the current region markers
                taskRadarLoader = new VisibleRadarLoaderTask(MapsActivity.this, true);
                taskRadarLoader.setShowDialog(false);
                taskRadarLoader.execute(bounds);
            }
        }.execute();
    }

    /**
     * Instantiate the Location components and start receiving location updates.
     */
    private void startReceivingLocationUpdates() {
        tr.getBestAvailableLocationProvider();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Hands each fix to the radar model before the camera moves.
                tr.setCurrentLocation(location);
                CameraUpdate myLoc = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(
                        new LatLng(location.getLatitude(), location.getLongitude())).zoom(currentZoomLevel).build());
                // Every fix recentres the camera at the saved zoom, which fires onCameraChange and
                // starts another marker load.
                mMap.moveCamera(myLoc);
                
                // If routing, check when destination is achieved
                if (route != null && destination != null) {
                    // Used only as a coordinate holder so distanceTo can measure the straight-line
                    // distance in metres.
                    Location dest = new Location(tr.getBestAvailableLocationProvider());
                    dest.setLatitude(destination.getPosition().latitude);
                    dest.setLongitude(destination.getPosition().longitude);
                    // Arrival is within 15 metres. A fix 20 m from the marker re-requests the
                    // route instead, while 10 m ends it.
                    if (location.distanceTo(dest) <= 15.0F) {
                        Toast.makeText(MapsActivity.this, R.string.txt_arrive_destnation, Toast.LENGTH_SHORT).show();
                        clearRoute();
                        // clearDestination also removes the route and ends with menu_map, so the
                        // menu is left in the no-destination state.
                        clearDestination();
                    } else {
                        // Update the route
                        showRoute(destination.getPosition(), "driving", false);
                    }
                }
            }
        };

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(AppConstants.UPDATES_MIN_TIME_INTERVAL); // Update location every two seconds (approx)
    }

    /**
     * Displays the route from current location to the specified destination, using Google Maps directly.
     * 
     * @param dest
     *            The destination
     */
    private void showRouteOnGoogleMaps(LatLng dest) {
        // Without location permission nothing happens and no message is shown.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LatLng from = new LatLng(LocationServices.FusedLocationApi.getLastLocation(mLocationClient).getLatitude(), LocationServices.FusedLocationApi.getLastLocation(mLocationClient).getLongitude());
            // Opens a maps URL with the start as saddr and the destination as daddr, each as
            // latitude,longitude. ACTION_VIEW lets whatever app handles the URL show the route.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + from.latitude + "," + from.longitude + "&daddr="
                    + dest.latitude + "," + dest.longitude));
            startActivity(intent);
        }
    }

    /**
     * Displays the route on the map.
     * 
     * @param dest
     *            The destination
     * @param mode
     *            The routing mode
     */
    private void showRoute(final LatLng dest, final String mode, final boolean showLoading) {
        // Without location permission the method returns without any feedback.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            if (currentLocation != null) {
                final LatLng sourcePosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // The same helper fetches the document in the background and then parses points,
                // address and distance from it on the main thread.
                final GMapV2Direction md = new GMapV2Direction();
                new AsyncTask<Void, Void, Document>() {

                    @Override
                    protected void onPreExecute() {
                        // During a user-started load the menu drops to menu_map, so no routing
                        // actions can be picked until the result arrives.
                        if (showLoading) {
                            setProgressBarIndeterminateVisibility(true);
                            menuRes = R.menu.menu_map;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    protected Document doInBackground(Void... params) {
                        // Runs on a worker thread. A null result leads to the error toast and
                        // menu_map_dest in onPostExecute.
                        return md.getDocument(sourcePosition, dest, mode);
                    }

                    @SuppressLint("NewApi")
                    @Override
                    protected void onPostExecute(Document doc) {
                        if (showLoading)
                            setProgressBarIndeterminateVisibility(false);
                        // Removes the previous polyline before drawing, so re-routing on each fix
                        // replaces the line instead of stacking them. It also sets menu_map_dest,
                        // which is overridden below.
                        clearRoute();
                        if (doc != null) {
                            ArrayList<LatLng> directionPoint = md.getDirection(doc);
                            PolylineOptions rectLine = new PolylineOptions().width(10).color(Color.RED);
                            for (int i = 0; i < directionPoint.size(); i++) {
                                rectLine.add(directionPoint.get(i));
                            }
                            // Storing the polyline turns on the arrival check in the location
                            // listener.
                            route = mMap.addPolyline(rectLine);
                            showMenuBottom(md, doc);
                            menuRes = R.menu.menu_map_routing;
                        } else {
                            // The destination marker stays, so the user can try routing again from
                            // the destination menu.
                            menuRes = R.menu.menu_map_dest;
                            Toast.makeText(MapsActivity.this, R.string.error_no_route, Toast.LENGTH_SHORT).show();
                        }
                        invalidateOptionsMenu();
                    }
                }.execute();
            } else {
                Toast.makeText(this, R.string.txt_not_connected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Makes the bottom panel visible and fills it with the trip's end address and distance from
     * the directions document.
     */
    private void showMenuBottom(GMapV2Direction md, Document doc) {
        // Re-authorize visibility of the bottom menu
        layoutMenu.setVisibility(View.VISIBLE);

        // Initialize information TextViews
        if (txtDestAddress == null) {
            // The two views are looked up once and reused on later routes.
            txtDestAddress = (TextView) findViewById(R.id.txt_map_menu_address);
            txtDestDistance = (TextView) findViewById(R.id.txt_map_menu_distance);
        }

        // Gets the trip information
        String address = md.getEndAddress(doc);
        float dist = md.getDistanceValue(doc);
        // The value is divided by 1000 and labelled km, so it is taken as metres: 12500 gives 12.5
        // before Utils.roundFloat rounds to two decimals.
        String strDist = Utils.roundFloat(dist / 1000, 2) + " km";

        // Set values to the view
        txtDestAddress.setText(address);
        txtDestDistance.setText(strDist);
    }

    /**
     * Retrieves the description for a radar to be shown on the tooltip.
     * 
     * @param radar
     * @return
     */
    private String getSnippetInfo(Radar radar) {
        // Starts from the radar type label. The speed is appended only when positive: a radar with
        // speed 80 gets ", " plus the speed format filled with "80", and speed 0 gives the label
        // alone.
        String snippet = getString(radar.getTypeResource());
        if (radar.getSpeed() > 0)
            snippet += ", " + String.format(getString(R.string.txt_radar_info_tooltip_format_speed),
                    String.valueOf(radar.getSpeed()));
        return snippet;
    }
    
    /**
     * Initialize the text to voice engine.
     */
    private void initTextToSpeech() {
        // The data check's result comes back in onActivityResult under TTS_DATA_CHECK and decides
        // whether an engine is built or voice data install is offered.
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // TTS_DATA_CHECK is matched in onActivityResult.
        startActivityForResult(intent, AppConstants.TTS_DATA_CHECK);
    }
    
    /**
     * Stops the text to voice engine.
     */
    private void stopTextToSpeech() {
        // Interrupts current speech but keeps the engine, so it can speak again without another
        // data check.
        if (tts != null)
            tts.stop();
    }
    
    /**
     * Finalizes the text to voice engine.
     */
    private void shutdownTextToSpeech() {
        // Clearing the pending alert keeps a later engine from replaying an alert meant for the
        // old one.
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ttsIsInit = false;
            pendingRadarVoiceAlert = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A passed check builds a new engine. Any other result opens the voice data installer and
        // builds no engine.
        if (requestCode == AppConstants.TTS_DATA_CHECK) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // A check result can arrive while an earlier engine exists, which is released first.
                if (tts != null) {
                    tts.shutdown();
                    ttsIsInit = false;
                }
                // Success, initialize the TTS
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onInit(int status) {
                        // The tts null check covers an engine shut down before its initialization
                        // finished.
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            ttsIsInit = true;
                        } else {
                            Log.e(TAG, "TTS not initialized, code: " + status);
                            return;
                        }
                        // isLanguageAvailable returns a negative code when the language is missing
                        // or unsupported. In that case US English is used.
                        Locale locale = new Locale(conf.getLanguage());
                        if (tts.isLanguageAvailable(locale) >= 0) {
                            tts.setLanguage(locale);
                        } else {
                            tts.setLanguage(Locale.US);
                        }
                        
                        // Plays the latest alert that arrived while the engine was starting, and
                        // speak then clears it.
                        if (pendingRadarVoiceAlert != null)
                            speak(pendingRadarVoiceAlert, true);
                        
                        // Delete the TTS object when is not usable anymore
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            // After each finished or failed utterance the engine is shut down and
                            // the data check starts again. This repeats the same cycle that
                            // onStart starts.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                
                                @Override
                                public void onStart(String utteranceId) {}
                                
                                @Override
                                public void onError(String utteranceId) {
                                    Log.e(TAG, "Utterance error, id: " + utteranceId);
                                    shutdownTextToSpeech();
                                    initTextToSpeech();
                                }
                                
                                @Override
                                public void onDone(String utteranceId) {
                                    shutdownTextToSpeech();
                                    initTextToSpeech();
                                }
                            });
                        } else {
                            // Older platforms only offer the completion callback, which runs the
                            // same shutdown and recheck cycle.
                            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                
                                @Override
                                public void onUtteranceCompleted(String utteranceId) {
                                    shutdownTextToSpeech();
                                    initTextToSpeech();
                                }
                            });
                        }
                    }
                });
            } else {
                // Missing data, install it
                Intent installVoice = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installVoice);
            }
        }
    }
    
    /**
     * Plays a text received by voice in the radar provided.
     * 
     * @param radar
     */
    @SuppressWarnings("deprecation")
    private void speak(Radar radar, boolean entering) {
        // Only the latest alert is kept, so an earlier unspoken alert is overwritten.
        if (!ttsIsInit || tts == null) {
            Log.e(TAG, "Error trying to speak, TTS engine is not initialized");
            // Set the alert to play it when the engine inits
            pendingRadarVoiceAlert = radar;
        } else {
            pendingRadarVoiceAlert = null;
            // Text comes from the radar model and the entering flag is passed through unchanged.
            String text = tr.getTextToSpeech(this, radar, entering);
            // QUEUE_FLUSH drops any speech in progress or queued, so the newest alert interrupts
            // the previous one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            // The same text is shown as a long toast, so the alert is visible even without sound.
            Toast.makeText(MapsActivity.this, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Set first so the onConnected call at the end of this method can proceed.
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // All three listeners are installed only when Play services are available and a location
        // permission is granted. Otherwise long press does nothing and camera moves load no
        // markers.
        if (LocationUtils.servicesConnected(this, getSupportFragmentManager()) &&
                (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                         ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            // Enable the location layer.
            mMap.setMyLocationEnabled(true);

            // Set the event when the icon is clicked
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // Only shows a toast when no last location exists. Returning false lets the
                    // map's default behaviour of centring on the location go ahead.
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        Location currentlocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                        if (currentlocation == null) {
                            Toast.makeText(MapsActivity.this, R.string.txt_not_connected, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    return false;
                }
            });

            // Long press to set destination
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng point) {
                    // Clear previous destination
                    clearDestination();
                    
                    // Set destination
                    destination = mMap.addMarker(new MarkerOptions().position(point)
                            .title(getString(R.string.txt_destination))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

                    // Start the contextual menu for the destination marker
                    if (conf.isConnectedToInternet()) {
                        actionMode = startActionMode(actionModeCallback);
                        menuRes = R.menu.menu_map_dest_routing;
                    } else {
                        Toast.makeText(MapsActivity.this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                        menuRes = R.menu.menu_map_dest;
                    }
                    invalidateOptionsMenu();
                }
            });

            // Update current zoom level to use it accross the views.
            // Also check if more markers should be displayed when the zoom changes.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    if (position.zoom != currentZoomLevel) {
                        // Save the current zoom level
                        currentZoomLevel = position.zoom;
                    }
                    
                    // Manage map visible markers
                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    // Clear the markers that are not in range anymore
                    for (int i = 0; i < visibleMarkers.size(); i++) {
                        if (!bounds.contains(visibleMarkers.get(i).getPosition())) {
                            visibleMarkers.get(i).remove();
                            visibleMarkers.remove(i);
                            i--;
                        }
                    }
                    // No loader runs until addNearbyRadars has supplied the full list.
                    if (radars != null) {
                        // Initiate the current region markers
                        taskRadarLoader = new VisibleRadarLoaderTask(MapsActivity.this, false);
                        taskRadarLoader.setShowDialog(false);
                        taskRadarLoader.execute(bounds);
                    }
                }
            });
        }
        // Covers a client that connected before the map was ready, when onConnected returned
        // early. The null bundle is not read there.
        if (mLocationClient.isConnected())
            onConnected(null);
    }

    /**
     * Scans the shared radar list on a worker thread for positions inside the given bounds and
     * publishes each match. Each published radar is drawn as a marker in onProgressUpdate.
     */
    private class VisibleRadarLoaderTask extends BaseCustomLoaderTask<LatLngBounds, Radar, Void> {

        /**
         * True only for the load from addNearbyRadars, which empties visibleMarkers right before
         * starting it.
         */
        private boolean initialLoad;

        /**
         * Creates a loader for the radars in the visible region.
         * 
         * @param context
         * @param initialLoad
         *            Whether markers are added without checking for existing ones
         */
        public VisibleRadarLoaderTask(Context context, boolean initialLoad) {
            super(context);
            this.initialLoad = initialLoad;
        }

        @Override
        protected Void doInBackgroundCustom(LatLngBounds... params) throws Exception {
            // Only the first bounds value is used.
            LatLngBounds bounds = params[0];
            // Reads the shared radars field. A camera-change loader starts only when it is
            // non-null, and addNearbyRadars sets it before starting its own loader.
            for (Radar radar : radars) {
                if (bounds.contains(radar.getPosition()))
                    publishProgress(radar);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Radar... values) {
            Radar radar = values[0];
            Timber.d("onProgressUpdate %s", radar.getName());
            // With initialLoad set, the duplicate search is skipped, which relies on visibleMarkers
            // having been emptied just before.
            if (initialLoad || !isRadarMarkerAlreadySet(radar)) {
                // Create the marker on the map
                Marker marker = mMap.addMarker(new MarkerOptions().position(radar.getPosition()).title(radar.getName())
                        .snippet(getSnippetInfo(radar)).icon(BitmapDescriptorFactory.fromResource(radar.getIconResource())));
                // Recording the marker lets later duplicate checks and off-screen pruning in
                // onCameraChange find it.
                visibleMarkers.add(marker);
            }
        }
    }
}
