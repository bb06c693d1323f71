/*
 * Launches the app's login screen under native graphics on a fixed 360 by 640 dp xhdpi screen. It
 * draws the window's decor view into a bitmap and writes it as a PNG under target/screenshots. The
 * test passes only when that file is larger than 1000 bytes.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start (README): the stand-in server, then the launcher activity under Robolectric, pointed at the
 *  stand-in; the screen it shows is written to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppRun {
    @Test
    public void showsTheLoginScreen() throws Exception {
        LoginActivity login = launch();
        assertTrue(snapshot(login.getWindow().getDecorView(), "start").length() > 1000);
    }

    /**
     * Draws the view at its current size, so the view must already be laid out: a width or height
     * of zero makes createBitmap throw. mkdirs creates the folder on first use, and compress at
     * quality 100 must report success. Returns the written file.
     */
    static File snapshot(View root, String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, o));
        }
        return out;
    }
}
