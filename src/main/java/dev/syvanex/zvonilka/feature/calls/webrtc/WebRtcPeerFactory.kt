/*
 * Builds one shared WebRTC PeerConnectionFactory on first use, together with an audio device
 * module, codecs on the shared EGL context, and a single microphone track and camera track.
 * create() then wraps one PeerConnection per remote user in a Link and adds both shared tracks to
 * it. Each Link turns the callback-based SDP API into suspend calls through sdpCall. It forwards
 * ICE candidates and connection state to its PeerListener and publishes incoming video tracks into
 * remoteVideo, keyed by user id. setCameraEnabled starts and stops capture, and the video track is
 * enabled only while capture is actually running. release tears everything down under the same
 * lock that ensureFactory uses, so the next ensureFactory or create call rebuilds the factory from
 * scratch.
 */
package dev.syvanex.zvonilka.feature.calls.webrtc

import android.content.Context
import android.util.Log

import dev.syvanex.zvonilka.client.core.api.IceServer
import dev.syvanex.zvonilka.feature.calls.engine.LinkStats
import dev.syvanex.zvonilka.feature.calls.engine.PeerFactory
import dev.syvanex.zvonilka.feature.calls.engine.PeerLink
import dev.syvanex.zvonilka.feature.calls.engine.PeerListener
import dev.syvanex.zvonilka.feature.calls.engine.PeerState

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Общий фабричный слой WebRTC на устройстве.
 *
 * Владеет `AudioDeviceModule` (с аппаратным AEC/NS), кодеками и локальными
 * дорожками микрофона+камеры; от него собираются [PeerLink] по одной на
 * собеседника.
 *
 * `PeerConnectionFactory.initialize` зовётся один раз на процесс, поэтому
 * guard на volatile-флаге.
 *
 * Потоки ([localVideo]/[remoteVideo]) заполняются при появлении видеодорожек и
 * дают UI материал для рендера.
 */
internal class WebRtcPeerFactory(context: Context) : PeerFactory {

    /**
     * Only the application context is stored, so this object does not keep the passed-in Context
     * reachable.
     */
    private val app = context.applicationContext

    /**
     * This field and the ones below it are null until the first ensureFactory call and become null
     * again after release; ensureFactory fills them together while holding lock.
     */
    private var factory: PeerConnectionFactory? = null
    private var audioDevice: JavaAudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    /**
     * True only once capturer.startCapture has returned without throwing, and reset by
     * stopCapture; it makes start and stop repeatable and decides whether the video track may be
     * enabled.
     */
    private var capturing = false

    /** Контекст EGL для рендера видео; общий для encoder/decoder/рендереров. */
    val eglBase: EglBase by lazy { EglBase.create() }

    private val _localVideo = MutableStateFlow<VideoTrack?>(null)

    /** Локальная видеодорожка (null — камера выключена). */
    val localVideo: StateFlow<VideoTrack?> = _localVideo

    /**
     * Link.onAddTrack adds an entry, Link.close removes its own user, and release clears the whole
     * map.
     */
    private val _remoteVideo = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())

    /** Видеодорожки собеседников по userId. */
    val remoteVideo: StateFlow<Map<String, VideoTrack>> = _remoteVideo

    /**
     * Plain copy read by startCapture to choose a device; both this and _frontCamera change only
     * when a switch completes or on release.
     */
    private var frontCamera = true
    private val _frontCamera = MutableStateFlow(true)

    /** Текущее направление камеры (true — фронтальная). */
    val isFrontCamera: StateFlow<Boolean> = _frontCamera

    /**
     * Guards ensureFactory and release, so two callers cannot build or dispose the factory at the
     * same time.
     */
    private val lock = Any()

    /**
     * Returns the existing factory when there is one. Otherwise it runs the process-wide
     * initialize at most once, because the companion flag survives release. It then builds the
     * audio module, the factory, and the sources and tracks in that order, since the tracks need
     * the factory.
     */
    private fun ensureFactory(): PeerConnectionFactory {
        synchronized(lock) {
            factory?.let { return it }
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                        .builder(app)
                        .createInitializationOptions(),
                )
                initialized = true
            }
            // Asks the platform for hardware echo cancellation and noise suppression instead of
            // software processing.
            val adm = JavaAudioDeviceModule.builder(app)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            val pcFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                .createPeerConnectionFactory()
            audioDevice = adm
            audioSource = pcFactory.createAudioSource(MediaConstraints())
            audioTrack = pcFactory.createAudioTrack("zv-mic", audioSource)
            // false marks this as a camera source rather than a screencast.
            videoSource = pcFactory.createVideoSource(false)
            // Локальная дорожка создаётся сразу (на неё подвешен sender), но
            // выключена, пока камера не включена — трафика нет.
            videoTrack = pcFactory.createVideoTrack("zv-cam", videoSource).apply { setEnabled(false) }
            factory = pcFactory
            return pcFactory
        }
    }

    /**
     * The Link is passed as the PeerConnection observer before its pc field is set, so nothing in
     * Link may touch pc until this method has assigned it.
     */
    override fun create(userId: String, iceServers: List<IceServer>, listener: PeerListener): PeerLink {
        val f = ensureFactory()
        // The username and password are set only when the spec carries them; servers without
        // credentials are built from their URLs alone.
        val rtcServers = iceServers.map { spec ->
            PeerConnection.IceServer.builder(spec.urls).apply {
                spec.username?.let { setUsername(it) }
                spec.credential?.let { setPassword(it) }
            }.createIceServer()
        }
        // With continual gathering, new local candidates keep arriving through onIceCandidate
        // after setup, and max-bundle with required RTCP mux keeps all media on one transport.
        val config = PeerConnection.RTCConfiguration(rtcServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }

        val link = Link(userId, listener)
        // createPeerConnection can return null; that case becomes an IllegalStateException with
        // this message.
        val pc = checkNotNull(f.createPeerConnection(config, link)) { "PeerConnection не создан" }
        link.pc = pc

        // Общие локальные дорожки всем участникам: захват не дублируется
        // (один микрофон/камера на устройство).
        pc.addTrack(audioTrack, listOf(STREAM_ID))
        // The video sender exists from the start even while the track is disabled, so turning the
        // camera on later only flips the track.
        pc.addTrack(videoTrack, listOf(STREAM_ID))
        return link
    }

    /**
     * ensureFactory makes a mute issued before any call apply to the track that the first call
     * will use.
     */
    override fun setMicEnabled(enabled: Boolean) {
        ensureFactory()
        // Глушим отправку по дорожке; захват не трогаем.
        audioTrack?.setEnabled(enabled)
    }

    /**
     * Example: if enabled is true but the device has no camera, startCapture returns without
     * setting capturing. The track then stays disabled and localVideo stays null.
     */
    override fun setCameraEnabled(enabled: Boolean) {
        if (enabled) {
            ensureFactory()
            startCapture()
        } else {
            stopCapture()
        }
        // Кадры уходят только когда дорожка включена И захват идёт.
        videoTrack?.setEnabled(enabled && capturing)
        // Превью отдаём подписчикам только пока камера реально включена.
        _localVideo.value = videoTrack.takeIf { enabled && capturing }
    }

    /**
     * Does nothing until a capturer exists, meaning the camera has been started at least once
     * since the last release.
     */
    override fun switchCamera() {
        val cap = capturer ?: return
        // The direction follows the camera only once the switch is done; a failed switch keeps it.
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                frontCamera = isFrontCamera
                _frontCamera.value = isFrontCamera
            }

            override fun onCameraSwitchError(errorDescription: String?) = Unit
        })
    }

    /**
     * Capture stops before the capturer and its texture helper are disposed, and tracks are
     * disposed before their sources. The factory goes before the audio module is released. Every
     * field is nulled so ensureFactory rebuilds, and the camera direction resets to front.
     */
    override fun release() = synchronized(lock) {
        stopCapture()
        capturer?.dispose(); capturer = null
        textureHelper?.dispose(); textureHelper = null
        _localVideo.value = null
        _remoteVideo.value = emptyMap()
        videoTrack?.dispose()
        videoSource?.dispose()
        audioTrack?.dispose()
        audioSource?.dispose()
        factory?.dispose()
        audioDevice?.release()
        videoTrack = null; videoSource = null; audioTrack = null; audioSource = null
        factory = null; audioDevice = null
        frontCamera = true; _frontCamera.value = true
    }

    /**
     * Reuses the existing capturer. On first use it picks a camera whose facing matches
     * frontCamera and falls back to the first device listed.
     */
    private fun startCapture() {
        if (capturing) return
        try {
            // With no video source, as after release, there is nothing to feed, so it returns
            // quietly without starting capture.
            val source = videoSource ?: return
            val cap = capturer ?: run {
                val enumerator = Camera2Enumerator(app)
                val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == frontCamera }
                    ?: enumerator.deviceNames.firstOrNull()
                    ?: return   // камер нет (эмулятор/headless) — звонок продолжается без видео
                // If creating or initializing the capturer throws, this helper is disposed before
                // the error is rethrown to the outer catch below.
                val helper = SurfaceTextureHelper.create("zv-camera", eglBase.eglBaseContext)
                val newCapturer = try {
                    enumerator.createCapturer(name, null).also { it.initialize(helper, app, source.capturerObserver) }
                } catch (error: RuntimeException) {
                    helper.dispose()
                    throw error
                }
                // Stored only after initialize succeeded, so a failed attempt leaves no half-built
                // capturer behind for the next call.
                textureHelper = helper
                capturer = newCapturer
                newCapturer
            }
            // Requests 1280×720 at 30 frames per second from the companion constants.
            cap.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
            capturing = true
        } catch (error: RuntimeException) {
            // Камера заблокирована другим приложением/недоступна — не валим звонок:
            // аудио продолжается, превью просто не появится.
            Log.w(TAG, "камера не запустилась", error)
        }
    }

    /**
     * The capturer is kept after stopping, so the next startCapture resumes on the same device
     * without enumerating again.
     */
    private fun stopCapture() {
        if (!capturing) return
        try {
            capturer?.stopCapture()
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that the InterruptedException cleared; capturing is
            // still reset below.
            Thread.currentThread().interrupt()
        }
        capturing = false
    }

    // region SDP callback → suspend
    private suspend fun sdpCall(start: (SdpObserver) -> Unit): SessionDescription? =
        suspendCancellableCoroutine { cont ->
            start(object : SdpObserver {
                // Create callbacks resume with the description, while set callbacks resume with
                // null, so callers apply checkNotNull only to create calls. Failures resume with
                // an IllegalStateException carrying the native message.
                override fun onCreateSuccess(sdp: SessionDescription) = cont.resume(sdp)
                override fun onSetSuccess() = cont.resume(null)
                override fun onCreateFailure(error: String?) = cont.resumeWithException(IllegalStateException("SDP: $error"))
                override fun onSetFailure(error: String?) = cont.resumeWithException(IllegalStateException("SDP: $error"))
            })
        }
    // endregion

    /** PeerConnection к одному собеседнику; транслирует события в [PeerListener]. */
    private inner class Link(
        private val userId: String,
        private val listener: PeerListener,
    ) : PeerLink, PeerConnection.Observer {

        /**
         * Assigned by create right after this Link is constructed.
         */
        lateinit var pc: PeerConnection
        /**
         * Cumulative totals from the previous stats call; they start at zero, so the first
         * interval covers the call up to that point.
         */
        private var lastLost = 0L
        private var lastReceived = 0L

        /**
         * The local description is applied before the SDP text is returned for signalling;
         * IceRestart is added only when asked.
         */
        override suspend fun createOffer(iceRestart: Boolean): String {
            val constraints = MediaConstraints().apply {
                if (iceRestart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
            val offer = checkNotNull(sdpCall { pc.createOffer(it, constraints) })
            sdpCall { pc.setLocalDescription(it, offer) }
            return offer.description
        }

        override suspend fun createAnswer(): String {
            val answer = checkNotNull(sdpCall { pc.createAnswer(it, MediaConstraints()) })
            sdpCall { pc.setLocalDescription(it, answer) }
            return answer.description
        }

        override suspend fun setRemote(sdp: String, isOffer: Boolean) {
            val type = if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
            sdpCall { pc.setRemoteDescription(it, SessionDescription(type, sdp)) }
        }

        /**
         * The IceCandidate constructor takes mid, index and the SDP line, in that order.
         */
        override fun addRemoteIce(candidate: String, mid: String, index: Int) {
            pc.addIceCandidate(IceCandidate(mid, index, candidate))
        }

        override suspend fun stats(): LinkStats? = suspendCancellableCoroutine { cont ->
            pc.getStats { report ->
                // Подсчитываем по *входящим* RTP: рост packetsLost относительно
                // разности packetsReceived — честная доля потерь за интервал. Кумулятивный
                // packetsLost/(lost+recv) с начала звонка маскировал бы текущий всплеск.
                var lostSum = 0L
                var recvSum = 0L
                var rttSeconds: Double? = null
                // All inbound-rtp entries are summed, so audio and video packets count together.
                for (stat in report.statsMap.values) {
                    when (stat.type) {
                        "inbound-rtp" -> {
                            lostSum += (stat.members["packetsLost"] as? Number)?.toLong() ?: 0L
                            recvSum += (stat.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                        }
                        "candidate-pair" ->
                            if (stat.members["nominated"] == true && stat.members["state"] == "succeeded") {
                                (stat.members["currentRoundTripTime"] as? Number)?.let { rttSeconds = it.toDouble() }
                            }
                    }
                }
                // Example: the previous call saw 10 lost and 990 received, and this call sees 30
                // and 1950. That gives 20 lost and 960 received, 980 in total, for a loss of about
                // 2.04%. Totals below the previous ones give zero, not a negative delta.
                val deltaLost = (lostSum - lastLost).coerceAtLeast(0L)
                val deltaRecv = (recvSum - lastReceived).coerceAtLeast(0L)
                lastLost = lostSum
                lastReceived = recvSum
                val total = deltaLost + deltaRecv
                val lossPercent = if (total == 0L) 0.0 else deltaLost * 100.0 / total
                // Returns null only when the interval had no packets and no nominated, succeeded
                // pair reported an RTT; RTT is converted from seconds to milliseconds.
                cont.resume(
                    if (total != 0L || rttSeconds != null) {
                        LinkStats(lossPercent = lossPercent, rttMs = rttSeconds?.times(1000.0))
                    } else {
                        null
                    },
                )
            }
        }

        /**
         * The user's remote video is removed from the shared map before the PeerConnection is
         * disposed.
         */
        override fun close() {
            _remoteVideo.update { it - userId }
            pc.dispose()
        }

        // region PeerConnection.Observer
        override fun onIceCandidate(candidate: IceCandidate) {
            listener.onLocalIce(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
        }

        /**
         * NEW and any other unlisted state are reported as CONNECTING.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            listener.onState(
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> PeerState.CONNECTED
                    PeerConnection.PeerConnectionState.DISCONNECTED -> PeerState.DISCONNECTED
                    PeerConnection.PeerConnectionState.FAILED -> PeerState.FAILED
                    PeerConnection.PeerConnectionState.CLOSED -> PeerState.CLOSED
                    else -> PeerState.CONNECTING
                },
            )
        }

        /**
         * Only video tracks are published; a later video track for the same user replaces the
         * earlier entry.
         */
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            (receiver.track() as? VideoTrack)?.let { video ->
                _remoteVideo.update { it + (userId to video) }
            }
        }

        /**
         * These callbacks are not used; connection state comes only through onConnectionChange.
         */
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        // endregion
    }

    private companion object {
        const val TAG = "ZvCalls"

        /** Разрешение/частота камеры для видеозвонка (720p30). */
        const val CAPTURE_WIDTH = 1280
        const val CAPTURE_HEIGHT = 720
        const val CAPTURE_FPS = 30

        const val STREAM_ID = "zv"
        /**
         * Stored in the companion, so it is shared by all instances and outlives release; it is
         * written only inside ensureFactory while holding lock.
         */
        @Volatile
        var initialized = false
    }
}
