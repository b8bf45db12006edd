/*
 * Wraps the WebRTC StatsReport array handed to the constructor and stores that same array
 * reference.
 */
package com.quadatec.videochatsdk.api.event;

import org.webrtc.StatsReport;

public class StatsReportEvent {
    public StatsReport[] reports;

    public StatsReportEvent(StatsReport[] reports) {
        this.reports = reports;
    }
}
