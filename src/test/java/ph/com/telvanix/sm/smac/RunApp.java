package ph.com.telvanix.sm.smac;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.sm.smac.ui.splash.SplashFragment;

/**
 * The README's run command (mvn -B test -Dtest=RunApp): starts the stand-in server, launches the app's
 * SplashActivity, lets the start finish, prints the texts on screen and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        SplashActivity activity = launch();
        // the start is over once the splash hands over (Welcome, or Main for a stored user) or shows its update screen
        waitFor("the start to settle", () -> !(screen(activity) instanceof SplashFragment)
                || shadowOf(activity).peekNextStartedActivity() != null
                || activity.findViewById(R.id.force_dialog_layout).getVisibility() == View.VISIBLE);
        waitFor("idle", () -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts: " + texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
