/*
 * Models a JSON reply that lists gateways: a status code ret with its message msg, a count, and an
 * array of Gateways entries. Each field is mapped from the key named in @SerializedName. Gson
 * fills the public fields, the getters hand them back, and toString renders the whole reply
 * including every entry.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class GateWayList {
    @SerializedName("ret")
    @Expose
    public int ret;

    @SerializedName("msg")
    @Expose
    public String msg;

    public int getCount() {
        return count;
    }

    public Gateways[] getGateways() {
        return gateways;
    }

    public String getMsg() {
        return msg;
    }

    public int getRet() {
        return ret;
    }

    /**
     * This array stays null when the JSON has no gateways key. count is read separately and is not
     * checked against the array's length.
     */
    @SerializedName("gateways")
    @Expose
    public Gateways[] gateways;

    @SerializedName("count")
    @Expose
    public int count;

    /**
     * One gateway entry. timestamp is a long, so JSON values past the int range parse without
     * overflow.
     */
    public static class Gateways{
        @SerializedName("deviceID")
        @Expose
        public String deviceID;

        public String getDeviceID() {
            return deviceID;
        }

        public String getName() {
            return name;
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

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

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

        @Override
        public String toString() {
            // Strings are wrapped in single quotes and numbers are left bare, so a missing string
            // field prints as 'null'.
            return "Gateways{" +
                    "deviceID='" + deviceID + '\'' +
                    ", name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    ", status='" + status + '\'' +
                    ", streams=" + streams +
                    ", timestamp=" + timestamp +
                    ", version='" + version + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a missing array and otherwise calls each entry's
        // toString. The label reads GateWayInfo rather than the class name.
        return "GateWayInfo{" +
                "ret=" + ret +
                ", msg='" + msg + '\'' +
                ", gateways=" + Arrays.toString(gateways) +
                ", count=" + count +
                '}';
    }
}
