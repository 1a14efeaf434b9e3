/*
 * Models a JSON reply about one gateway: the ret and msg status pair plus that device's id, name,
 * type, status, stream count, timestamp, version, SDK mode, ability and license expiry. Gson fills
 * the public fields by the keys in @SerializedName. Getters and setters let callers read the same
 * object or build it by hand, and toString prints every field.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GwInfo {
    @SerializedName("ret")
    @Expose
    public int ret;

    @SerializedName("msg")
    @Expose
    public String msg;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public int getStreams() {
        return streams;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public String getSdkMode() {
        return sdkMode;
    }

    public int getAbility() {
        return ability;
    }

    public long getLicenseExpire() {
        return licenseExpire;
    }

    @SerializedName("deviceID")
    @Expose
    public String deviceID;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("status")
    @Expose
    public String status;

    @SerializedName("streams")
    @Expose
    public int streams;

    @SerializedName("timestamp")
    @Expose
    public long timestamp;

    @SerializedName("version")
    @Expose
    public String version;

    /**
     * This is the only snake-case key. Renaming the Java field keeps it bound to sdk_mode, but
     * editing the annotation breaks parsing of that key.
     */
    @SerializedName("sdk_mode")
    @Expose
    public String sdkMode;

    /**
     * Stored as a plain int; this class does not decode it.
     */
    @SerializedName("ability")
    @Expose
    public int ability;

    /**
     * Like timestamp, this is a long, so values beyond the int range survive parsing. Its JSON key
     * is camel case.
     */
    @SerializedName("licenseExpire")
    @Expose
    public long licenseExpire;

    @Override
    public String toString() {
        // Puts ret and msg beside the device fields, so one log line shows both the reply status
        // and the gateway details.
        return "GwInfo{" +
                "ret=" + ret +
                ", msg='" + msg + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", streams=" + streams +
                ", timestamp=" + timestamp +
                ", version='" + version + '\'' +
                ", sdkMode='" + sdkMode + '\'' +
                ", ability=" + ability +
                ", licenseExpire=" + licenseExpire +
                '}';
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStreams(int streams) {
        this.streams = streams;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSdkMode(String sdkMode) {
        this.sdkMode = sdkMode;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    public void setLicenseExpire(long licenseExpire) {
        this.licenseExpire = licenseExpire;
    }
}
