// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};
    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() {}
}
