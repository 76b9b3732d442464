// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * Starts no thread, unlike WebRTC.
     */
    public static SurfaceTextureHelper create(String name, EglBase.Context context) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
