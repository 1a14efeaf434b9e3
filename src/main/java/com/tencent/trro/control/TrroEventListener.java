package com.tencent.trro.control;

import com.tencent.trro.api.TrroRemoteListener;

/**
 * JNI call the methods of this class, so the method name cannot be fuzzy mangled.
 */
public interface TrroEventListener extends TrroRemoteListener {

    /**
     * 切换解码方式
     */
    public void onSwitchDecoder(boolean isSW);
}
