package com.tencent.trro;

import com.tencent.trro.api.TrroCloudDef;

/**
 * Receives each captured microphone frame from AudioEngine.
 */
public interface AudioFrameCallback {
    void onAudioFrame(TrroCloudDef.TRROAudioFrame frame);
}
