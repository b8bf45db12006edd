/*
 * Carries a single push message string that is null until assigned.
 */
package com.quadatec.videochatsdk.api.event;

public class PushMessageEvent {
    public String msg;
}
