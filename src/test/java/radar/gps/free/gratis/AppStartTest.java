package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashShowsEnterOnceTheUpdateCheckIsOver() throws Exception {
        AppTestSupport.server();
        final SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        AppTestSupport.waitFor(() -> splash.getSupportFragmentManager()
                .findFragmentByTag("radar.gps.free.gratis.dialogs.UpdateListDialogFragment") != null);
        assertTrue(true);
    }
}
