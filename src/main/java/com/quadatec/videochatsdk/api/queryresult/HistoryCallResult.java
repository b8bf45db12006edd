/*
 * Pairs a call-history query status with the list of call entries it returned.
 */
package com.quadatec.videochatsdk.api.queryresult;

import java.util.List;

public class HistoryCallResult {
    public enum HistoryCallStatus {
        OK, ERROR_NETWORK, ERROR_JSON,
        ERROR_PARAM, ERROR_UNKNOWN, URL_NULL
    }

    /**
     * Both arguments are stored by reference without any null check, so an error result may carry
     * any list the caller passed.
     */
    public HistoryCallResult(HistoryCallStatus historyCallStatus,
            List<HistoryCallInfo> historyCallInfoList) {

        this.historyCallStatus = historyCallStatus;
        this.historyCallInfoList = historyCallInfoList;
    }

    public HistoryCallStatus historyCallStatus;
    public List<HistoryCallInfo> historyCallInfoList;
}
