/*
 * Holds three decoder switches that Gson can fill from JSON or that callers set through the nested
 * Builder, then read through the is-getters.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExperimentOptions {
    public boolean isEnableNativeDecoder() {
        return enableNativeDecoder;
    }

    public boolean enableNativeDecoder;

    public boolean isEnableSoftwareDecoder() {
        return enableSoftwareDecoder;
    }

    @SerializedName("enable_software_decoder")
    @Expose
    public boolean enableSoftwareDecoder;

    public boolean isPrintDecodeTime() {
        return printDecodeTime;
    }

    @SerializedName("print_decode_time")
    @Expose
    public boolean printDecodeTime;

    public static class Builder {
        public final ExperimentOptions mOptions;

        /**
         * All three flags start false: two are set here explicitly and enableNativeDecoder keeps
         * the boolean default.
         */
        public Builder() {
            mOptions = new ExperimentOptions();
            mOptions.enableSoftwareDecoder = false;
            mOptions.printDecodeTime = false;
        }

        /**
         * Returns the builder's own instance, not a copy, so setter calls made after build still
         * change it.
         */
        public ExperimentOptions build(){
            return mOptions;
        }

        public Builder enableNativeDecoder(boolean enable){
            mOptions.enableNativeDecoder = enable;
            return this;
        }

        public Builder enableSoftwareDecoder(boolean enable){
            mOptions.enableSoftwareDecoder = enable;
            return this;
        }

        public Builder printDecodeTime(boolean printTime){
            mOptions.printDecodeTime = printTime;
            return this;
        }
    }
}
