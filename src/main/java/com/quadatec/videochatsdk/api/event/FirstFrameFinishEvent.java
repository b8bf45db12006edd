package com.quadatec.videochatsdk.api.event;

/**
 * 用于控制端通过指令通知被控端是否拨打了第一帧
 */

public class FirstFrameFinishEvent {
}
