/*
 * Public string fields naming the call, its parties, the caller device and version, a tag and a
 * time; all start null.
 */
package com.quadatec.videochatsdk.api.event;

public class CallForUpgradeEvent {
    public String callId;
    public String callee;
    public String caller;
    public String callerDevId;
    public String callerVersion;
    public String tag;
    public String time;
}
