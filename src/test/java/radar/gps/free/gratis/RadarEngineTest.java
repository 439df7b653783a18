/*
 * Checks, against one TrafficRadars instance, which stored radars fall inside the configured
 * radius as the location moves, and how distances and speeds are formatted. The radars are written
 * through DBUtils and loaded before the radius is set, and each setCurrentLocation then decides
 * what counts as in range.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static radar.gps.free.gratis.AppTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.utils.ui.Utils;

/** The rules the main screen rests on: the radius, the closest radar, distances and speeds. */
@RunWith(RobolectricTestRunner.class)
public class RadarEngineTest {

    /**
     * Degrees of latitude in one metre, from the 111195 m that a degree spans on a sphere of mean
     * Earth radius; 150 * METRE puts a radar 150 m north.
     */
    private static final double METRE = 1 / 111195.0;

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void radarsEnterAndLeaveTheConfiguredRadiusAndTheClosestOneIsReported() {
        splash();
        new DBUtils(app()).replaceCountryRadars("es", Arrays.asList(radar("North", LAT + 150 * METRE, LNG, "SCDB_50kmh"),
                radar("South", LAT - 100 * METRE, LNG, "SCDB_80kmh")));
        TrafficRadars tr = TrafficRadars.getInstance(app());
        // The radars have to be loaded before the location is set.
        tr.loadRadars();
        SystemConfiguration.getInstance(app()).setRadius(200);

        // At the start South is 100 m away and North 150 m, both inside 200 m, so the nearer one,
        // South, is reported.
        tr.setCurrentLocation(location(0, 0));
        assertEquals("South", tr.getClosestRadarInRange().getName());
        assertEquals(100, tr.distanceToRadar(tr.getClosestRadarInRange()), 0.5);
        // The checks match reading location's first value as metres north of LAT. At 90, North is
        // 60 m away and South 190 m. At 130, South is 230 m away and falls out of range. At 400,
        // North is 250 m away and nothing is left.
        tr.setCurrentLocation(location(90, 0));
        assertEquals("North", tr.getClosestRadarInRange().getName());
        // Id 2 is South, the second radar stored.
        assertEquals("South", tr.getRadarInRangeById(2).getName());
        tr.setCurrentLocation(location(130, 0));
        assertNull(tr.getRadarInRangeById(2));
        tr.setCurrentLocation(location(400, 0));
        assertNull(tr.getClosestRadarInRange());
    }

    @Test
    public void distancesAndSpeedsAreShownRounded() {
        TrafficRadars tr = TrafficRadars.getInstance(app());
        // Values under a kilometre round to whole metres, for example 849.6 becomes 850 m. Larger
        // values are shown in km with two decimals, so 1249.6 becomes 1.25 km.
        assertEquals("850 m", tr.distanceToRadarString(849.6f));
        assertEquals("1.25 km", tr.distanceToRadarString(1249.6f));
        // 13.9 m/s is 50.04 km/h, and the exact 50.0 expected shows the result is rounded.
        assertEquals(50.0f, Utils.getSpeedKmPH(13.9f), 0);
        assertEquals(12.35f, Utils.roundFloat(12.345f, 2), 0);
    }
}
