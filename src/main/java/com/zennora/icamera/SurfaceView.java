/*
 * Draws each camera bitmap directly onto the surface's canvas, stretched to the view's size and
 * flipped horizontally when the stored turn switch is on.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.tallator.config.SwitchConfig;

/**
 * The live preview: draws each frame scaled to the view, mirrored left-right while the
 * turn-direction switch is on.
 */
public class SurfaceView extends android.view.SurfaceView {
    // Read once: the switch changes only on the settings screen, which starts a new main screen.
    private final boolean mirrored;

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mirrored = new SwitchConfig(context).readTurnLeftRight();
    }

    /**
     * Called on the capture thread; a frame is skipped while no canvas can be had.
     */
    public void SetBitmap(Bitmap bmp) {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // Width and height scale separately, so the aspect ratio can change: a 640*480 frame in a
        // 1280*720 view scales by 2 across and 1.5 down.
        matrix.setScale((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        if (mirrored) {
            // Applied after the stretch, this flips about the vertical line through the view's
            // centre, so an x of 0 lands at the right edge.
            matrix.postScale(-1, 1, getWidth() / 2f, 0);
        }
        canvas.drawBitmap(bmp, matrix, null);
        getHolder().unlockCanvasAndPost(canvas);
    }
}
