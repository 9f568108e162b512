/*
 * Runs ImageLoader on real files under Robolectric: one listener records each stage of a load, and
 * the tests check the order of those stages, the bitmap or error image set on the view, and the
 * memory cache. Loads finish asynchronously, so each test polls with waitForLoad before asserting.
 */
package images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> calls = new ArrayList<>();

    private final ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
        @Override
        public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
            calls.add("start");
            return false;
        }

        @Override
        public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
            calls.add("success");
            return false;
        }

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable error) {
            calls.add("failed");
            return false;
        }

        @Override
        public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean success) {
            calls.add("complete " + success);
        }
    };

    /**
     * Polls at most 200 times with a 10 ms sleep, about two seconds, stopping once a complete
     * stage is recorded; each round idles the main looper so callbacks posted to it run.
     */
    private static void waitForLoad(List<String> calls) throws InterruptedException {
        for (int i = 0; i < 200 && !calls.toString().contains("complete"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsAFileScaledDownToTheLoaderSizeIntoTheView() throws Exception {
        File png = folder.newFile("wide.png");
        // An 800 by 400 image with size 100 must come out 100 by 50 units, keeping the aspect
        // ratio; the units are scaled by display density, so at density 2 the bitmap is 200 by 100
        // pixels.
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        loader.setSize(100);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        loader.load(png.getAbsolutePath(), view, listener);
        waitForLoad(calls);

        assertEquals("[start, success, complete true]", calls.toString());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(100 * density), shown.getWidth());
        assertEquals(Math.round(50 * density), shown.getHeight());
        // The cache key is the absolute path that was passed to load.
        assertNotNull(loader.getMemoryCache().get(png.getAbsolutePath()));
    }

    @Test
    public void aMissingImageShowsTheErrorImage() throws Exception {
        // The third constructor argument is the image the view shows when loading fails, as the
        // last assert checks by resource id.
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), 0, android.R.drawable.ic_delete);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        loader.load(new File(folder.getRoot(), "none.png").getAbsolutePath(), view, listener);
        waitForLoad(calls);

        // A missing file skips success: the order is start, failed, then complete with false.
        assertEquals("[start, failed, complete false]", calls.toString());
        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
