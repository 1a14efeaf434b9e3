/*
 * A plain holder of stream statistics such as fps, bps, rtt, jitter and packet counts. Callers
 * fill it through its public fields, and toString prints it on one line.
 */
package com.tencent.trro.api;

public class TrroMediaState {

    @Override
    public String toString() {
        return "TrroMediaState{" +
                "fps=" + fps +
                ", bps=" + bps +
                ", rtt=" + rtt +
                ", decd=" + decd +
                ", jitter=" + jitter +
                ", packetsLost=" + packetsLost +
                ", packetsReceived=" + packetsReceived +
                ", stun=" + stun +
                ", lagK100=" + lagK100 +
                ", lagK150=" + lagK150 +
                ", duration=" + duration +
                '}';
    }

    public int fps;
    public int bps;
    public int rtt;
    /**
     * decd, the packet counters and duration are long, so large running totals do not overflow an
     * int.
     */
    public long decd;
    public int jitter;
    public long packetsLost;
    public long packetsReceived;
    public int stun;
    public double lagK100;
    public double lagK150;
    public long duration;
}
