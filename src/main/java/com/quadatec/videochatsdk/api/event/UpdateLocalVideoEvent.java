package com.quadatec.videochatsdk.api.event;

/**
 * SDK设置摄像头事件通知
 */

public class UpdateLocalVideoEvent {
}
