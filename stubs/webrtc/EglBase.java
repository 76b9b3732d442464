// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

public interface EglBase {
    interface Context {}
    /**
     * Creates no EGL context here, unlike the real one.
     */
    static EglBase create() { return new EglBase() { public Context getEglBaseContext() { return new Context() {}; } }; }
    Context getEglBaseContext();
}
