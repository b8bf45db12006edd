/*
 * Carries a tag and a message string, both null until assigned.
 */
package com.quadatec.videochatsdk.api.event;

public class UploadLogEvent {

    public String tag;
    public String msg;
}
