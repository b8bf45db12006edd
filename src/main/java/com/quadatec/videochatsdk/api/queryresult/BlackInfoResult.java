/*
 * Bundles the answer to a block-list query: a status, a boolean result flag and the list of
 * entries, all stored as passed.
 */
package com.quadatec.videochatsdk.api.queryresult;

import java.util.List;

public class BlackInfoResult {

    public enum BlackInfoStatus {
        OK, ERROR_NETWORK, ERROR_JSON,
        ERROR_PARAM, ERROR_UNKNOWN, URL_NULL
    }

    /**
     * The list is kept by reference and is not copied or checked for null.
     */
    public BlackInfoResult(BlackInfoStatus status, boolean bResult, List<BlackInfo> blackInfoList){
        this.blackInfoList = blackInfoList;
        blackInfoStatus = status;
        resultFlag = bResult;
    }

    public List<BlackInfo> blackInfoList;
    public BlackInfoStatus blackInfoStatus;
    public boolean resultFlag;

}
