/*
 * Stand-in for the phone's display surface: a shadow of android.view.SurfaceView whose holder
 * hands out a canvas over a bitmap of the view's size, so that a test can see what the preview
 * posted. Only the tests that look at the preview name it.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreviewSurface extends ShadowSurfaceView {
    /** What the preview posted last. */
    public static volatile Bitmap posted;

    @RealObject
    private SurfaceView surfaceView;
    private Bitmap drawing;

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // No surface before the view is laid out.
            if (surfaceView.getWidth() == 0 || surfaceView.getHeight() == 0) return null;
            drawing = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Posts the bitmap from the last lockCanvas and ignores the canvas argument, whereas
            // Android puts the given canvas on the screen.
            posted = drawing;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
