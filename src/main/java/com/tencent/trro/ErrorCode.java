/*
 * Maps each failure kind to a fixed negative integer code, read through getValue or the public
 * mValue field.
 */
package com.tencent.trro;

public enum ErrorCode {
    INVALID_PARAM(-1),
    INIT_FALID(-2),
    CONNETCT_TIME_OUT(-3),
    INVALID_CONTORL_DATA_PARAM(-4),
    INVALID_CONNECT_PARAM(-5),
    CONNETCT_FAILED(-6);

    public int mValue;

    ErrorCode(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }

}
