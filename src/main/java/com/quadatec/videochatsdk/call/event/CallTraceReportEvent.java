/*
 * Event object wrapping one CallTrace.CallTraceReport in a public, non-final field set by the
 * constructor.
 */
package com.quadatec.videochatsdk.call.event;

import com.quadatec.videochatsdk.call.util.CallTrace;

public class CallTraceReportEvent {
    public CallTrace.CallTraceReport report;

    public CallTraceReportEvent(CallTrace.CallTraceReport report){
        this.report = report;
    }
}
