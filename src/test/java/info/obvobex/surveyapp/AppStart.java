package info.obvobex.surveyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import info.obvobex.surveyapp.app.SurveyApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import surveyserver.SurveyServer;

/**
 * The start command of README (not a test; surefire runs it only when named: -Dtest=AppStart).
 * Robolectric creates SurveyApp from the manifest; the survey server stand-in runs on this machine
 * and the server preference points at it; the launcher activity is launched, then each activity
 * the app starts in turn, and a PNG of each screen reached is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        int port = SurveyServer.start(0);
        SurveyApp app = (SurveyApp) RuntimeEnvironment.getApplication();
        app.setServer("localhost:" + port);
        app.resetApi();

        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = null;
            for (int wait = 0; wait < 100 && intent == null; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) Thread.sleep(100);
            }
            File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen + ": " + png);
        }
        SurveyServer.stop();
    }
}
