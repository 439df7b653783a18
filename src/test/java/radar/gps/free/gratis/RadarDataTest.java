/*
 * Robolectric tests for how country radar data reaches the app, first through the update dialog on
 * the splash screen and then through the updates screen, and for how a radar's type literal
 * becomes its type, speed limit and resources. The tests drive the real activities and then read
 * the outcome from the TrafficRadars and SystemConfiguration singletons. Most steps wait with
 * waitFor, because update checks and downloads finish in the background. The tests also point the
 * "radar.update.url" system property at bad addresses to force failed checks.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radar.gps.free.gratis.AppTestSupport.*;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.UpdateDownloaderTask;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

@RunWith(RobolectricTestRunner.class)
public class RadarDataTest {

    @Before
    public void setUp() throws Exception {
        // server() is started before each test; its base() is the address the failure tests build
        // radar.update.url on.
        server();
    }

    @After
    public void tearDown() throws Exception {
        // reset() runs after every test so the singletons read here begin from fresh state in the
        // next test.
        reset();
    }

    /**
     * Waits for the update-list fragment to be attached, because it appears only after the
     * background check ends; looking it up at once would give null and the cast below would throw.
     */
    private static AlertDialog updateDialog(final SplashScreenActivity splash) throws Exception {
        waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag(
                "radar.gps.free.gratis.dialogs.UpdateListDialogFragment") != null);
        return (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager()
                .findFragmentByTag("radar.gps.free.gratis.dialogs.UpdateListDialogFragment")).getDialog();
    }

    /**
     * Collects the adapter's rows as strings in display order, so a whole list can be compared
     * with one assertEquals.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * The splash shows its enter button only when the update flow has finished, so waiting for it
     * marks the end of that flow.
     */
    private static void waitForEnter(SplashScreenActivity splash) throws Exception {
        final View enter = splash.findViewById(R.id.btEnter);
        waitFor(() -> shown(enter));
    }

    @Test
    public void theSplashOffersNewAndNewerCountriesAndDownloadsTheChosenOnes() throws Exception {
        // France is saved with a date no older than the index entry, so it must drop out of the
        // offer while the two unsaved countries stay.
        SystemConfiguration.getInstance(app()).saveCountryMetadata(new UpdateItem("x", "France", "fr", 1765100000000L));
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        AlertDialog dialog = updateDialog(splash);
        ListView list = dialog.getListView();
        assertEquals(java.util.Arrays.asList("España", "Deutschland"), items(list));
        // Enter stays hidden while the dialog is still open.
        assertFalse(shown(splash.findViewById(R.id.btEnter)));

        // Clicking positions 0 and 1 checks both countries; the view argument can be null because
        // only the position and id are used.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForEnter(splash);

        // Eight radars in all: the first comes from the España file and the last from the
        // Deutschland file, so both downloads were stored.
        List<Radar> radars = TrafficRadars.getInstance(app()).getRadars();
        assertEquals(8, radars.size());
        assertEquals("A-6 km 9, Madrid", radars.get(0).getName());
        assertEquals("B96 Berlin", radars.get(7).getName());
        // Downloading a country also saves its metadata with the index's date.
        assertEquals(1765200000000L, SystemConfiguration.getInstance(app()).getSavedCountryMetadata("de").getDateUpdated());
    }

    @Test
    public void cancellingConfirmingNoneOrAnUnreachableIndexStillShowsEnter() throws Exception {
        // Three separate splashes: one is cancelled, one is confirmed with nothing checked, and
        // one cannot reach the index. Each must still end by showing enter.
        SplashScreenActivity cancelled = Robolectric.setupActivity(SplashScreenActivity.class);
        updateDialog(cancelled).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForEnter(cancelled);

        SplashScreenActivity none = Robolectric.setupActivity(SplashScreenActivity.class);
        updateDialog(none).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForEnter(none);
        // Confirming with no country checked downloads nothing.
        assertTrue(TrafficRadars.getInstance(app()).getRadars().isEmpty());

        // Nothing normally listens on port 1 of the loopback address, so the check fails with a
        // refused connection.
        System.setProperty("radar.update.url", "http://127.0.0.1:1/updates.json");
        waitForEnter(Robolectric.setupActivity(SplashScreenActivity.class));
    }

    @Test
    public void withAutomaticUpdatesOffEnterShowsAtOnce() {
        // No waitFor here: with automatic updates off, the button must already be visible when
        // splash() returns.
        assertTrue(shown(splash().findViewById(R.id.btEnter)));
    }

    @Test
    public void theUpdatesScreenDownloadsTheCheckedCountriesAndDropsThem() throws Exception {
        // splash() runs first so the configuration is created by the splash screen, as it is in
        // the app.
        splash();
        final DownloadUpdatesActivity updates = Robolectric.setupActivity(DownloadUpdatesActivity.class);
        final ListView list = updates.getListView();
        waitFor(() -> list.getAdapter() != null);
        // With no metadata saved, all three countries in the index are listed, in index order.
        assertEquals(java.util.Arrays.asList("España", "France", "Deutschland"), items(list));

        // Pressing OK with nothing checked only shows the error toast.
        updates.findViewById(R.id.btn_download_ok).performClick();
        assertEquals(updates.getString(R.string.error_no_update_selected), ShadowToast.getTextOfLatestToast());

        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        updates.findViewById(R.id.btn_download_ok).performClick();
        // The downloaded rows are removed from the list, leaving only France.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(updates.getString(R.string.txt_data_updated_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("France", list.getAdapter().getItem(0));
        assertEquals(8, TrafficRadars.getInstance(app()).getRadars().size());

        updates.findViewById(R.id.btn_download_cancel).performClick();
        assertTrue(updates.isFinishing());
    }

    @Test
    public void aFailedCheckOnTheUpdatesScreenShowsTheError() throws Exception {
        splash();
        System.setProperty("radar.update.url", server().base() + "/missing.json");
        final DownloadUpdatesActivity updates = Robolectric.setupActivity(DownloadUpdatesActivity.class);
        final String error = updates.getString(R.string.error_update_check);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(updates.getListView().getAdapter());
    }

    @Test
    public void aServerErrorReachesTheErrorListenerAndNotTheResultListener() throws Exception {
        splash();
        System.setProperty("radar.update.url", server().base() + "/missing.json");
        // The lambdas can only capture effectively final variables, so a one-slot array takes
        // whichever listener fires first.
        final String[] outcome = new String[1];
        UpdateDownloaderTask task = new UpdateDownloaderTask(app());
        // Runs without a dialog, since no activity is involved here.
        task.setShowDialog(false);
        task.setOnOperationPerformedListener(result -> outcome[0] = "result");
        task.setOnLoaderErrorListener(message -> outcome[0] = "error: " + message);
        task.execute((Void) null);
        waitFor(() -> outcome[0] != null);
        // The outcome is passed as the assertion message, so a failure shows which listener fired.
        assertTrue(outcome[0], outcome[0].startsWith("error: "));
    }

    @Test
    public void theTypeLiteralGivesTheTypeAndTheSpeedLimit() {
        // Each row holds the literal, the expected type id and the expected speed. The speed is
        // the number in the literal, or 0 when there is none; for example "SCDB_50Ampel" gives
        // type 1 and speed 50. Ampel literals give type 1, SC, SCE and Tunnel give type 2, and the
        // variable and SCM literals give type 3.
        String[][] cases = {
                {"SCDB_120kmh", "0", "120"}, {"SCDB_10kmh", "0", "10"},
                {"SCDB_50Ampel", "1", "50"}, {"SCDB_Ampel", "1", "0"},
                {"SCDB_80SC", "2", "80"}, {"SCDB_SCE", "2", "0"}, {"SCDB_Tunnel", "2", "0"},
                {"SCDB_variabelkmh", "3", "0"}, {"SCDB_variabelSC", "3", "0"}, {"SCDB_SCM", "3", "0"},
        };
        for (String[] c : cases) {
            Radar radar = radar("r", LAT, LNG, c[0]);
            // The literal is the assertion message, so a failing row names itself.
            assertEquals(c[0], Integer.parseInt(c[1]), radar.getTypeRadarId());
            assertEquals(c[0], Integer.parseInt(c[2]), radar.getSpeed().intValue());
        }
        assertEquals(R.string.radar_type_semaphore, radar("r", LAT, LNG, "SCDB_Ampel").getTypeResource());
        assertEquals(R.drawable.ic_radar_tunnel, radar("r", LAT, LNG, "SCDB_Tunnel").getIconResource());
        assertEquals(R.drawable.anim_radar_variable, radar("r", LAT, LNG, "SCDB_SCM").getImageAnimResource());
    }
}
