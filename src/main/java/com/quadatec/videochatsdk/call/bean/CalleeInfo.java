/*
 * Mutable holder pairing a callee identifier with a calleeDevids array; both fields are public, so
 * code can change them without going through the setters.
 */
package com.quadatec.videochatsdk.call.bean;

public class CalleeInfo {
    public String callee;
    public String[] calleeDevids;

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String[] getCalleeDevids() {
        return calleeDevids;
    }

    public void setCalleeDevids(String[] calleeDevids) {
        this.calleeDevids = calleeDevids;
    }
}
