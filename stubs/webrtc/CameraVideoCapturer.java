// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {}
    interface CameraSwitchHandler {}
    void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer);
    void startCapture(int width, int height, int fps);
    void stopCapture() throws InterruptedException;
    void switchCamera(CameraSwitchHandler handler);
    void dispose();
}
