/*
 * Drives the map screen reached from the main screen's place button, with two radars stored 100 m
 * and 1000 m north of the start point and a fix at that point. Most results are not views, so
 * tests read the screen's private fields by name (markers, destination, route, action mode, the
 * map). They also wait while the radar loader and the route request run in the background. Routing
 * goes to the local server, and one test repoints the directions URL to a missing path. The last
 * test parses a directions answer directly, without any screen.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radar.gps.free.gratis.AppTestSupport.*;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import radar.gps.free.gratis.maps.GMapV2Direction;
import radar.gps.free.gratis.model.TrafficRadars;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Degrees of latitude per metre, the same conversion as location(), so positions in metres
     * line up with simulated fixes.
     */
    private static final double METRE = 1 / 111195.0;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's application has its URL settings pointed at the
        // local server.
        server();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /** The map from the main screen's map button, at the current location (LAT, LNG). */
    private static MapsActivity openMap() throws Exception {
        return openMapController().get();
    }

    /**
     * Entering main, simulating one fix at speed 0 and pressing the place button open the map at
     * the current location. Markers load in the background, so the method waits until at least one
     * is visible.
     */
    private static ActivityController<MapsActivity> openMapController() throws Exception {
        MainActivity main = enterMain(radar("Near", LAT + 100 * METRE, LNG, "SCDB_80kmh"),
                radar("Far", LAT + 1000 * METRE, LNG, "SCDB_Ampel"));
        simulateLocation(location(0, 0f));
        main.findViewById(R.id.btn_footer_place).performClick();
        final ActivityController<MapsActivity> map = Robolectric.buildActivity(MapsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> !markers(map.get()).isEmpty());
        return map;
    }

    private static LinkedList<Marker> markers(MapsActivity map) throws Exception {
        // Returns the screen's own list object through reflection, so later reads see its changes.
        return field(map, "visibleMarkers");
    }

    private static List<String> titles(MapsActivity map) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** A long press 50 px above the map's centre. */
    private static void longPressCentre(MapsActivity map) {
        // Targets 50 px above the centre. In these tests that lands about 50 m north of the start
        // point, as the long-press test checks within 5 m.
        View view = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f - 50;
        // The down and cancel events hand the view the pressed point without completing a tap, and
        // performLongClick then fires the long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
        view.performLongClick();
    }

    private static void startRouting(final MapsActivity map) throws Exception {
        longPressCentre(map);
        // The long press opens an action mode. The test calls its callback directly with a fake
        // start-routing item instead of going through a menu.
        ActionMode.Callback callback = field(map, "actionModeCallback");
        callback.onActionItemClicked(field(map, "actionMode"), new RoboMenuItem(R.id.action_start_routing));
    }

    @Test
    public void theMapShowsTheRadarsInViewAndFollowsTheCamera() throws Exception {
        MapsActivity map = openMap();
        GoogleMap googleMap = field(map, "mMap");
        assertEquals(LAT, googleMap.getCameraPosition().target.latitude, 1e-9);
        // At the start only Near, 100 m away, is in view; Far, at 1000 m, is not.
        assertEquals(Arrays.asList("Near"), titles(map));
        // A fixed radar's snippet joins the type name and its limit.
        assertEquals(map.getString(R.string.radar_type_fixed) + ", limit 80 km/h", markers(map).get(0).getSnippet());

        // Moving 1000 m north moves the camera, so Far comes into view and Near drops out. The
        // traffic-light snippet carries no limit.
        simulateLocation(location(1000, 0f));
        waitFor(() -> titles(map).equals(Arrays.asList("Far")));
        assertEquals(map.getString(R.string.radar_type_semaphore), markers(map).get(0).getSnippet());

        // A 10 m move followed by a second of looper time leaves the marker list unchanged.
        simulateLocation(location(1010, 0f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Far"), titles(map));
    }

    @Test
    public void theButtonsSetTheMapType() throws Exception {
        MapsActivity map = openMap();
        GoogleMap googleMap = field(map, "mMap");
        map.findViewById(R.id.btn_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
        map.findViewById(R.id.btn_hybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap.getMapType());
        map.findViewById(R.id.btn_map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap.getMapType());
    }

    @Test
    public void aLongPressSetsTheDestinationWhichShowsOnAMapAppOrNeedsTheInternet() throws Exception {
        MapsActivity map = openMap();
        ConnectivityManager connectivity = map.getSystemService(ConnectivityManager.class);
        // Makes both the Wi-Fi and the mobile network report disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        longPressCentre(map);
        // Without a network the destination is still placed, but no action mode opens.
        assertEquals(map.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertNotNull(field(map, "destination"));
        assertNull(field(map, "actionMode"));

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        longPressCentre(map);
        Marker destination = field(map, "destination");
        // The 50 px offset shows up as about 50 m north, within 5 m.
        assertEquals(LAT + 50 * METRE, destination.getPosition().latitude, 5 * METRE);
        ActionMode.Callback callback = field(map, "actionModeCallback");
        callback.onActionItemClicked(field(map, "actionMode"), new RoboMenuItem(R.id.action_show_on_map));
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The map-app link carries the current location as saddr and the destination as daddr.
        assertTrue(view.getDataString(), view.getDataString().contains("saddr=" + LAT + "," + LNG + "&daddr="
                + destination.getPosition().latitude + "," + destination.getPosition().longitude));
    }

    @Test
    public void routingDrawsTheRouteAndShowsItsAddressAndDistance() throws Exception {
        MapsActivity map = openMap();
        startRouting(map);
        // The route request runs in the background, so the test waits for the polyline.
        waitFor(() -> field(map, "route") != null);
        Polyline route = field(map, "route");
        Marker destination = field(map, "destination");
        assertEquals(Color.RED, route.getColor());
        // The route starts at the current location and ends at the destination, within 1e-6
        // degrees.
        assertEquals(new LatLng(LAT, LNG), route.getPoints().get(0));
        LatLng end = route.getPoints().get(route.getPoints().size() - 1);
        assertEquals(destination.getPosition().latitude, end.latitude, 1e-6);
        assertEquals(destination.getPosition().longitude, end.longitude, 1e-6);
        assertTrue(shown(map.findViewById(R.id.layout_map_menu_bottom)));
        // The address line shows the destination's coordinates to five decimals in the US locale.
        // The distance of about 50 m shows as 0.05 km.
        assertEquals(String.format(java.util.Locale.US, "%.5f, %.5f", destination.getPosition().latitude, destination.getPosition().longitude),
                ((TextView) map.findViewById(R.id.txt_map_menu_address)).getText().toString());
        assertEquals("0.05 km", ((TextView) map.findViewById(R.id.txt_map_menu_distance)).getText().toString());
        // While routing, the options menu switches to the routing menu.
        assertEquals(R.menu.menu_map_routing, (int) field(map, "menuRes"));

        map.findViewById(R.id.btn_map_menu_close).performClick();
        assertFalse(shown(map.findViewById(R.id.layout_map_menu_bottom)));

        // Stopping routing removes only the route. The destination stays until it is cleared
        // separately.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_routing));
        assertNull(field(map, "route"));
        assertNotNull(field(map, "destination"));
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_destination));
        assertNull(field(map, "destination"));
    }

    @Test
    public void withoutARouteTheMessageShows() throws Exception {
        MapsActivity map = openMap();
        // Points the directions URL at a missing path on the local server, so routing gets no
        // route.
        System.setProperty("radar.directions.url", server().base() + "/missing");
        startRouting(map);
        final String noRoute = map.getString(R.string.error_no_route);
        waitFor(() -> noRoute.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(field(map, "route"));
    }

    @Test
    public void arrivingWithin15MetresClearsTheRouteAndTheDestination() throws Exception {
        MapsActivity map = openMap();
        startRouting(map);
        waitFor(() -> field(map, "route") != null);
        double destination = ((Marker) field(map, "destination")).getPosition().latitude;

        final Polyline first = field(map, "route");
        // Worked example: with the destination about 50 m north, this fix lands about 20 m north,
        // 30 m short. The route is requested again, and a new polyline replaces the first.
        simulateLocation(location((destination - LAT) / METRE - 30, 5f));
        waitFor(() -> field(map, "route") != first && field(map, "route") != null);
        // 14 m short, under the 15 m of the test name, ends the route. The arrival toast shows,
        // and both route and destination are cleared.
        simulateLocation(location((destination - LAT) / METRE - 14, 5f));
        assertEquals(map.getString(R.string.txt_arrive_destnation), ShadowToast.getTextOfLatestToast());
        assertNull(field(map, "route"));
        assertNull(field(map, "destination"));
    }

    @Test
    public void anAlertWhileTheMapIsInFrontIsSpoken() throws Exception {
        MapsActivity map = openMap();
        ShadowTextToSpeech tts = speechReady(map);
        // Near, 100 m from the fix, is the closest radar in range, and the broadcast with its id
        // makes the map speak the alert.
        int near = TrafficRadars.getInstance(map).getClosestRadarInRange().getId();
        map.sendBroadcast(new Intent("alert_change").putExtra("radar_id", near));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fixed radar in 100 m, limit 80 kilometres per hour", tts.getLastSpokenText());
    }

    @Test
    public void shownAgainTheMapFollowsTheCarWithOneMarkerARadarAndOneEngineThatSpeaksNoOldAlert() throws Exception {
        ActivityController<MapsActivity> controller = openMapController();
        MapsActivity map = controller.get();
        // A second map whose client connects before its map is ready.
        Robolectric.buildActivity(MapsActivity.class).create().get().onConnected(null);
        int near = TrafficRadars.getInstance(map).getClosestRadarInRange().getId();
        map.sendBroadcast(new Intent("alert_change").putExtra("radar_id", near));
        shadowOf(Looper.getMainLooper()).idle();
        // The alert came before the engine was ready.
        ShadowTextToSpeech first = speechReady(map);
        assertEquals("Fixed radar in 100 m, limit 80 kilometres per hour", first.getLastSpokenText());

        // When the map is shown again, a new engine starts, the old one is shut down, and the
        // earlier alert is not repeated.
        controller.pause().stop().restart().resume();
        ShadowTextToSpeech second = speechReady(map);
        assertTrue(first.isShutdown());
        assertNull(second.getLastSpokenText());
        // Waits until the radar loader has done its initial load and finished, then checks that
        // the map object holds exactly one marker.
        waitFor(() -> (boolean) field(field(map, "taskRadarLoader"), "initialLoad")
                && ((AsyncTask<?, ?, ?>) field(map, "taskRadarLoader")).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, ((List<?>) field(field(map, "mMap"), "markers")).size());

        controller.pause().resume();
        // After another pause and resume, a 1000 m move still brings Far into view, so the camera
        // keeps following the car.
        simulateLocation(location(1000, 0f));
        waitFor(() -> titles(map).equals(Arrays.asList("Far")));
    }

    @Test
    public void aDirectionsAnswerGivesThePointsTheAddressAndTheDistance() throws Exception {
        // Two steps give three points: the first step's start, then each step's end, so the point
        // they share appears once.
        String xml = "<DirectionsResponse><status>OK</status><route><leg>"
                + "<step><start_location><lat>1.5</lat><lng>2.5</lng></start_location>"
                + "<end_location><lat>1.6</lat><lng>2.5</lng></end_location><distance><value>11</value></distance></step>"
                + "<step><start_location><lat>1.6</lat><lng>2.5</lng></start_location>"
                + "<end_location><lat>1.6</lat><lng>2.7</lng></end_location><distance><value>22</value></distance></step>"
                + "<distance><value>12345</value></distance><end_address>Calle Mayor 1</end_address>"
                + "</leg></route></DirectionsResponse>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        GMapV2Direction direction = new GMapV2Direction();
        assertEquals(Arrays.asList(new LatLng(1.5, 2.5), new LatLng(1.6, 2.5), new LatLng(1.6, 2.7)),
                direction.getDirection(doc));
        assertEquals("Calle Mayor 1", direction.getEndAddress(doc));
        // The distance is the leg's value, 12345, not the sum 33 of the step values 11 and 22.
        assertEquals(12345, direction.getDistanceValue(doc));
    }
}
