/*
 * Runs the app once by hand through JUnit rather than testing it: it starts ApiServer on port
 * 8080, builds MainActivity under Robolectric, and waits until the decor view shows any text. It
 * then draws the view into a bitmap, writes target/screen.png and prints the texts it found. The
 * finally block stops the server even when launching or saving fails.
 */
package gr.cytaza.bikesharing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The start command (see README): starts the API stand-in on this machine (port 8080),
 * launches MainActivity under Robolectric, prints the texts on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(8080);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("API stand-in at " + SecurePreferences.getStringValue(activity, "api_url", ""));
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            // The first screen fills in when the API stand-in answers; give it up to 20 s.
            for (int i = 0; i < 200 && texts.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
                AppTestBase.collect(root, texts);
            }
            // Uses the root's laid-out size; Bitmap.createBitmap throws if either size is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream fails when the target directory does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen texts:");
            texts.forEach(t -> System.out.println("  " + t));
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
