// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection without media: it writes a real SDP text with its own ICE user fragment, gathers one
 * host candidate that names it, and reports CONNECTED once both descriptions are set and a
 * candidate carrying the remote side's fragment has arrived.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        IceServer(List<String> urls) { this.urls = urls; }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls;
            Builder(List<String> urls) { this.urls = urls; }
            /**
             * Username and password are dropped in this stub, unlike the library, which keeps them
             * for TURN servers.
             */
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(urls); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public IceTransportsType iceTransportsType;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onConnectionChange(PeerConnectionState state);
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static final Pattern UFRAG = Pattern.compile("a=ice-ufrag:(\\S+)");

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private String ufrag = fragment();
    private SessionDescription local;
    private SessionDescription remote;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.key.equals("IceRestart") && pair.value.equals("true")) ufrag = fragment();
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdp.onCreateFailure("no remote offer");
            return;
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    /**
     * Reports success and the one fixed host candidate at once on the caller's thread, while the
     * library gathers candidates in the background and calls its observers on its own thread.
     */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        local = description;
        sdp.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + ufrag));
        check();
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        if (!UFRAG.matcher(description.description).find()) {
            sdp.onSetFailure("no ice-ufrag");
            return;
        }
        remote = description;
        sdp.onSetSuccess();
        check();
    }

    /**
     * Accepts any candidate and returns true even before a remote description is set, where the
     * library rejects it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate.sdp);
        check();
        return true;
    }

    /**
     * Delivers an empty report here, unlike the library's report of transport and media
     * statistics.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        callback.onStatsDelivered(new RTCStatsReport(new HashMap<>()));
    }

    public void dispose() { state = PeerConnectionState.CLOSED; }

    /**
     * Only onConnectionChange fires, and only into CONNECTED; the signaling, ICE connection and
     * gathering callbacks never fire in this stub, unlike the library.
     */
    private void check() {
        if (local == null || remote == null || state != PeerConnectionState.NEW) return;
        Matcher m = UFRAG.matcher(remote.description);
        if (!m.find()) return;
        for (String c : remoteCandidates) {
            if (c.endsWith("ufrag " + m.group(1))) {
                state = PeerConnectionState.CONNECTED;
                observer.onConnectionChange(state);
                return;
            }
        }
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + ufrag + "\r\n");
        for (int i = 0; i < tracks.size(); i++) {
            sdp.append("m=").append(tracks.get(i).kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i).append("\r\n");
        }
        return sdp.toString();
    }

    private static String fragment() { return UUID.randomUUID().toString().substring(0, 8); }
}
