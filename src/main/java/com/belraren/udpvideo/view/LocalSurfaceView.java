/*
 * Opens the default camera when its surface is created, previews into that surface and passes each
 * preview frame to VideoUtils' singleton to become a JPEG. When the surface goes away the camera
 * is stopped and released. The camera is held only between those two callbacks, so mCamera is null
 * before the first surface and after each destroy.
 */
package com.belraren.udpvideo.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belraren.udpvideo.receiver.VideoUtils;

/**
 * Local camera preview: while its surface exists the camera previews into it and every preview
 * frame is sent to the peer as a JPEG.
 */
public class LocalSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. If Camera.open throws, it stays null
     * and surfaceDestroyed does nothing.
     */
    Camera mCamera;

    public LocalSurfaceView(Context context) {
        super(context);
        // Registers the view for its own surface events; without this neither the open nor the
        // release ever runs.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Any failure is only printed, so the view stays on screen but produces no preview frames.
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each raw frame goes, with its camera, to decodeToJpeg; VideoTest shows one frame ending
        // as a MSG_BUF frame at the peer.
        VideoUtils.getInstance().decodeToJpeg(data, camera);
    }
}
