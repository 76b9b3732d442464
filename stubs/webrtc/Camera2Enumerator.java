// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

/** The host has no camera: no devices, so a video call goes on without a picture. */
public class Camera2Enumerator {
    public Camera2Enumerator(android.content.Context context) {}
    /**
     * Always empty; the real one lists cameras.
     */
    public String[] getDeviceNames() { return new String[0]; }
    public boolean isFrontFacing(String name) { return false; }
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        throw new IllegalArgumentException("no camera " + name);
    }
}
