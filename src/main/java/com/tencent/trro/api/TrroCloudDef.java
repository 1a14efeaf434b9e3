package com.tencent.trro.api;

/**
 * Audio types shared by the SDK and its callers.
 */
public class TrroCloudDef {

    /**
     * Where captured audio is played back: the loudspeaker or the earpiece.
     */
    public enum TXAudioRoute {
        TXAudioRouteSpeakerphone,
        TXAudioRouteEarpiece
    }

    /**
     * One frame of 16-bit PCM audio.
     */
    public static class TRROAudioFrame {
        public byte[] data;
        public int sampleRate;
        public int channel;
        public long timestamp;
    }
}
