/*
 * Network notification whose kind, bandwidth or packet loss, is fixed at construction; the three
 * int figures default to 0 until set.
 */
package com.quadatec.videochatsdk.api.event;

public class NetWorkStatusEvent {
    public int receiveBandwidth;
    public int sendBandwidth;
    public int lostPackets;
    private Type type;

    public NetWorkStatusEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        /**
         * 网络带宽
         */
        BAND,

        /**
         * 丢包率
         */
        PACKET_LOST,

    }

}
