// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
    /**
     * Has no optional list, unlike the real class.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
