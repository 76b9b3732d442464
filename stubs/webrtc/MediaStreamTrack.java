// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String kind;
    private boolean enabled = true;
    MediaStreamTrack(String kind) { this.kind = kind; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }
    /**
     * Always true; no native track.
     */
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
