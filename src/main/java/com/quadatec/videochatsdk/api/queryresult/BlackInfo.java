/*
 * Holds one block-list entry as three public strings.
 */
package com.quadatec.videochatsdk.api.queryresult;

public class BlackInfo {
    public String uid;
    public String blackUid;
    public String timeStamp;
}
