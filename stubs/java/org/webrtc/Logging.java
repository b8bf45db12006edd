// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): tracing is recorded only.
package org.webrtc;

import java.util.EnumSet;

/** Engine tracing switch; the stand-in keeps what it was told. */
public class Logging {
    public enum TraceLevel {
        TRACE_NONE, TRACE_STATEINFO, TRACE_WARNING, TRACE_ERROR, TRACE_CRITICAL, TRACE_APICALL,
        TRACE_DEFAULT, TRACE_MODULECALL, TRACE_MEMORY, TRACE_TIMER, TRACE_STREAM, TRACE_DEBUG,
        TRACE_INFO, TRACE_TERSEINFO, TRACE_ALL
    }

    public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }

    static String tracePath;
    static EnumSet<TraceLevel> traceLevels;
    static Severity traceSeverity;

    public static synchronized void enableTracing(String path, EnumSet<TraceLevel> levels, Severity severity) {
        // Only stored here; the real class passes them to native tracing code.
        tracePath = path;
        traceLevels = levels;
        traceSeverity = severity;
    }
}
