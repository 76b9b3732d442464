// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * All arguments are ignored here.
     */
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
