/*
 * Mutable holder for one caller: identifiers, an SDP offer string, a video-call flag and an icon
 * URL, each reached through a plain getter and setter that stores or returns the value with no
 * checks or conversion.
 */
package com.quadatec.videochatsdk.call.bean;

public class CallerInfo {
    private String caller;
    private String callerDevid;
    /**
     * Kept as the raw offer text; nothing in this class parses or validates it.
     */
    private String sdpOffer;
    /**
     * Stays false until setVideoCallEnabled(true) is called.
     */
    private boolean videoCallEnabled;
    private String callerIconUrl;

    public String getCallerDevid() {
        return callerDevid;
    }

    public void setCallerDevid(String callerDevid) {
        this.callerDevid = callerDevid;
    }

    public String getSdpOffer() {
        return sdpOffer;
    }

    public void setSdpOffer(String sdpOffer) {
        this.sdpOffer = sdpOffer;
    }

    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public void setVideoCallEnabled(boolean videoCallEnabled) {
        this.videoCallEnabled = videoCallEnabled;
    }

    public String getCallerIconUrl() {
        return callerIconUrl;
    }

    public void setCallerIconUrl(String callerIconUrl) {
        this.callerIconUrl = callerIconUrl;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }
}
