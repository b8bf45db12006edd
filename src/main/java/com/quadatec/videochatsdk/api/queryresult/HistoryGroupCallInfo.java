/*
 * Holds one group-call history entry whose state and direction arrive as string codes. The two
 * getters turn those codes into enums each time they are called, so they follow any later change
 * to CallState or CallMethod.
 */
package com.quadatec.videochatsdk.api.queryresult;

import java.util.List;

public class HistoryGroupCallInfo {
    public String RoomId;
    public String RoomName;
    public String UserId;
    public List<String> UserIds;
    public String CallStartTime;
    public String CallEndTime;
    public String CallState;
    public String CallMethod;

    public enum CallStatus{
        ACCEPT, IGNORE,ALL
    }
    public enum CallDirection{
        OUT, IN ,ALL
    }
    /**
     * "0" gives ACCEPT and "1" gives IGNORE; "2", any other text and null all give ALL, and null
     * cannot throw because the literal is the receiver of equals.
     */
    public CallStatus getCallState(){
        if ("0".equals(CallState)){
            return CallStatus.ACCEPT;
        }else if ("1".equals(CallState)){
            return CallStatus.IGNORE;
        }else if ("2".equals(CallState)){
            return CallStatus.ALL;
        }else {
            return CallStatus.ALL;
        }
    }
    /**
     * "0" gives OUT and "1" gives IN; "2", unknown codes and null all fall through to ALL.
     */
    public CallDirection getCallDirection(){
        if ("0".equals(CallMethod)){
            return CallDirection.OUT;
        }else if ("1".equals(CallMethod)){
            return CallDirection.IN;
        }else if ("2".equals(CallMethod)){
            return CallDirection.ALL;
        }else {
            return CallDirection.ALL;
        }
    }
}
