/*
 * Kick-off notice giving the time, user id, device kind (phone or TV), device id, name and tag.
 */
package com.quadatec.videochatsdk.api.event;

public class KickOffEvent {

    public String time;
    public String uid;
    public DevTye devType;
    public String devId;
    public String devName;
    public String tag;

    public enum DevTye {
        PHONE,
        TV
    }
}
