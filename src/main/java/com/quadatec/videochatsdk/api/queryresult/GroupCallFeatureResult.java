/*
 * Reports group-call support along with a SUCCESS or FAILED query status.
 */
package com.quadatec.videochatsdk.api.queryresult;

public class GroupCallFeatureResult {
    public enum GroupCallFeatureStatus {
        SUCCESS,FAILED
    }

    public boolean isSupportGroupCall;

    public GroupCallFeatureStatus status;
}
