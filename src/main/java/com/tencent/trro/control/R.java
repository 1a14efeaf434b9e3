package com.tencent.trro.control;

public final class R {
    private R() { // non-instantiatable
    }
}
