/*
 * Pairs a group-call history status with its entries; despite the field names, the list holds
 * HistoryGroupCallInfo items, which the constructor stores as passed.
 */
package com.quadatec.videochatsdk.api.queryresult;

import java.util.List;

public class HistoryGroupCallResult {
    public enum HistoryGroupCallStatus {
        OK, ERROR_NETWORK, ERROR_JSON,
        ERROR_PARAM, ERROR_UNKNOWN, URL_NULL
    }

    public HistoryGroupCallResult(HistoryGroupCallStatus historyCallStatus,
            List<HistoryGroupCallInfo> historyCallInfoList) {

        this.historyCallStatus = historyCallStatus;
        this.historyCallInfoList = historyCallInfoList;
    }

    public HistoryGroupCallStatus historyCallStatus;
    public List<HistoryGroupCallInfo> historyCallInfoList;
}
