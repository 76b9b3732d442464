// Stand-in for WebRTC (stream-webrtc-android) under Robolectric, whose native engine cannot load on the host: only what WebRtcPeerFactory calls.
package org.webrtc.audio;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(android.content.Context context) { return new Builder(); }
    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        /**
         * Builder settings ignored; opens no audio device.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
    public void release() {}
}
