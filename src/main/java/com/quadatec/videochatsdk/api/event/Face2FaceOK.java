package com.quadatec.videochatsdk.api.event;

/**
 * 远端第一帧数据来了消息
 */

public class Face2FaceOK {

}
