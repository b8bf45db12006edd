/*
 * Marker event with no fields, so its type alone carries the signal.
 */
package com.quadatec.videochatsdk.api.event;

public class RemoteVideoStreamEvent {
}
