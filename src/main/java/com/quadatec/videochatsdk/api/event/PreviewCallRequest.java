package com.quadatec.videochatsdk.api.event;

/**
 * 预览回调请求
 */

public class PreviewCallRequest {
}
