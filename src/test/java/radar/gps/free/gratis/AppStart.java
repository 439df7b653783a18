/*
 * Launches SplashScreenActivity with the package's launcher intent, then waits until either the
 * update list dialog or the Enter button appears. Each screen that comes up is dumped twice: its
 * visible texts go to standard output and its image to a PNG under target. If the dialog comes
 * first, it is captured and cancelled, and the run then waits for Enter.
 */
package radar.gps.free.gratis;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * Starts the app as its launcher does, against the stand-in server, and shows what comes up: the
 * update dialog, then the splash screen with its Enter button. Run by the README's start command;
 * not a test (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + AppTestSupport.server().base());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final SplashScreenActivity splash = (SplashScreenActivity) Robolectric
                .buildActivity(SplashScreenActivity.class, launcher).setup().get();
        final View enter = splash.findViewById(R.id.btEnter);
        // Either outcome ends the wait, since the dialog may come up before Enter is shown.
        AppTestSupport.waitFor(() -> enter.getVisibility() == View.VISIBLE || updateDialog(splash) != null);
        if (updateDialog(splash) != null) {
            Dialog dialog = updateDialog(splash).getDialog();
            show("Update dialog", dialog.getWindow().getDecorView(), "target/app-start-updates.png");
            // Cancelling the dialog is expected to let the splash go on and show Enter.
            dialog.cancel();
            AppTestSupport.waitFor(() -> enter.getVisibility() == View.VISIBLE);
        }
        show("Splash screen", splash.getWindow().getDecorView(), "target/app-start.png");
    }

    private static DialogFragment updateDialog(SplashScreenActivity splash) {
        // Found by the tag it is shown with, which is its full class name.
        return (DialogFragment) splash.getSupportFragmentManager()
                .findFragmentByTag("radar.gps.free.gratis.dialogs.UpdateListDialogFragment");
    }

    private static void show(String title, View root, String png) throws Exception {
        System.out.println("== " + title + " (" + png + ")");
        printTexts(root);
        // createBitmap rejects a width or height of 0, so a view that has not been laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG ignores the quality value; 100 is passed anyway.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed in depth-first order, and empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
