// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;
    public RTCStats(String type, Map<String, Object> members) { this.type = type; this.members = members; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
