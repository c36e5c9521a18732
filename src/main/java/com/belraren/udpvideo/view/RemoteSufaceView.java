/*
 * Draws one bitmap per call onto its own surface, stretched to the canvas size. If the surface
 * cannot be locked, the picture is dropped.
 */
package com.belraren.udpvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Remote video: draws each received picture scaled over the whole surface.
 */
public class RemoteSufaceView extends SurfaceView {

    public RemoteSufaceView(Context context) {
        super(context);
    }

    public void drawRemoteImage(Bitmap bmp) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        // lockCanvas gives null while no surface exists, so frames arriving then are skipped
        // instead of drawn.
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        holder.unlockCanvasAndPost(canvas);
    }
}
