/*
 * Tests the local and remote video views and the JPEG frames on UDP 6151, with the test's socket
 * as the peer. One test follows which view becomes visible for each call type as media starts and
 * stops. Another opens the fake camera through the local view's surface callbacks, expects a
 * MSG_BUF frame at the peer for one preview frame, then a released camera. A third sends JPEG
 * frames to the library and checks that they are drawn only on a visible remote view, using a view
 * whose surface holder draws into a 4×4 bitmap.
 */
package com.belraren.udpvideo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.belraren.udpvideo.mamager.DecodeAndEnCode;
import com.belraren.udpvideo.mamager.VideoCall;
import com.belraren.udpvideo.message.BaseMessage;
import com.belraren.udpvideo.view.RemoteSufaceView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

/** The preview views and the JPEG frames on UDP 6151. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends PeerTest {

    /**
     * Fresh containers for each test; initCameraConfig adds the preview views into them.
     */
    LinearLayout local = new LinearLayout(context), remote = new LinearLayout(context);

    /** A remote view whose surface is a bitmap, as the host's surface is not drawable here. */
    static class BitmapRemoteView extends RemoteSufaceView {
        final Bitmap screen = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        BitmapRemoteView(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            // Every holder call returns null except lockCanvas, which wraps the bitmap, so
            // unlockCanvasAndPost does nothing and the drawn pixels stay in screen.
            return (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        }
    }

    void startVideo() throws InterruptedException {
        VideoUtils video = VideoUtils.getInstance();
        // Waits for the video socket, then sends to the peer's port on loopback.
        waitFor(() -> bound(video.socket, 6151));
        VideoUtils.Port = peer.getLocalPort();
        video.setSenderIp("127.0.0.1");
    }

    @Test
    public void previewViewsFollowTheCallType() {
        // Without a remote container, no remote view is kept.
        VideoCall.initCameraConfig(context, local, null);
        assertNull(DecodeAndEnCode.getInstance().mRemoteView);
        VideoCall.initCameraConfig(context, local, remote);
        // The second initCameraConfig adds another view to the same local container, and that
        // newer one is checked.
        View localView = local.getChildAt(1), remoteView = remote.getChildAt(0);
        assertEquals(View.INVISIBLE, localView.getVisibility());
        assertEquals(View.INVISIBLE, remoteView.getVisibility());

        // An audio call shows neither view, whichever method is called.
        MessageUtils.getInstance().setCallType(MessageUtils.CallType.CALLTYPE_AUDIO);
        VideoCall.refreshCamra();
        VideoCall.sendPreImage();
        VideoCall.receivePreImage();
        assertEquals(View.INVISIBLE, localView.getVisibility());
        assertEquals(View.INVISIBLE, remoteView.getVisibility());

        MessageUtils.getInstance().setCallType(MessageUtils.CallType.CALLTYPE_VIEWDOOR);
        assertEquals(MessageUtils.CallType.CALLTYPE_VIEWDOOR, VideoCall.getCallType());
        // For a door-view call, refreshCamra alone shows nothing; sendPreImage shows the local
        // view and receivePreImage the remote one.
        VideoCall.refreshCamra();
        assertEquals(View.INVISIBLE, localView.getVisibility());
        VideoCall.sendPreImage();
        assertEquals(View.VISIBLE, localView.getVisibility());
        assertEquals(View.INVISIBLE, remoteView.getVisibility());
        VideoCall.receivePreImage();
        assertEquals(View.VISIBLE, remoteView.getVisibility());

        VideoCall.stopRefreshCamra();
        MessageUtils.getInstance().setCallType(MessageUtils.CallType.CALLTYPE_VIDEO);
        // A video call shows both views at once, and stopping hides both.
        VideoCall.refreshCamra();
        assertEquals(View.VISIBLE, localView.getVisibility());
        assertEquals(View.VISIBLE, remoteView.getVisibility());
        VideoCall.stopRefreshCamra();
        assertEquals(View.INVISIBLE, localView.getVisibility());
        assertEquals(View.INVISIBLE, remoteView.getVisibility());
    }

    @Test
    public void cameraFramesGoToThePeerWhileTheLocalSurfaceExists() throws Exception {
        startVideo();
        VideoCall.initCameraConfig(context, local, remote);
        MessageUtils.getInstance().setCallType(MessageUtils.CallType.CALLTYPE_VIDEO);
        VideoCall.sendPreImage();
        SurfaceView localView = (SurfaceView) local.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(localView).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own, so its callbacks are run by hand to
        // open the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = (Camera) field(localView, "mCamera");
        // A buffer of 640 × 480 × 3 / 2 = 460800 bytes, a 640×480 frame at 12 bits per pixel, must
        // reach the peer as a MSG_BUF frame.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        receive(BaseMessage.MSG_BUF);

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Destroying the surface must release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void receivedJpegIsDrawnOnTheVisibleRemoteView() throws Exception {
        startVideo();
        BitmapRemoteView view = new BitmapRemoteView(context);
        DecodeAndEnCode.getInstance().mRemoteView = view;
        // While the remote view is hidden, a received blue JPEG must leave the bitmap untouched,
        // with pixel value 0, after 300 ms.
        view.setVisibility(View.INVISIBLE);
        send(new Frame().build(jpeg(Color.BLUE), BaseMessage.MSG_BUF), 6151);
        Thread.sleep(300);
        assertEquals(0, view.screen.getPixel(2, 2));
        view.setVisibility(View.VISIBLE);
        send(new Frame().build(jpeg(Color.RED), BaseMessage.MSG_BUF), 6151);
        // Drawing happens on the library's thread, so the test waits for the pixel to change. JPEG
        // is lossy, hence the loose colour bounds.
        waitFor(() -> view.screen.getPixel(2, 2) != 0);
        int pixel = view.screen.getPixel(2, 2);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 16×16 picture at quality 90, which the remote view stretches onto the 4×4 screen.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
