// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;
    public RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}
