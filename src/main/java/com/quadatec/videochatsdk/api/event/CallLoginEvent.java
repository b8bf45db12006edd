/*
 * Login outcome, either SUCCESS or FAILED, with an optional reason string and the user name.
 */
package com.quadatec.videochatsdk.api.event;

public class CallLoginEvent {
    public LogInResult logInResult;
    public String reason;
    public String user;

    public enum LogInResult {
        SUCCESS,
        FAILED
    }
}
