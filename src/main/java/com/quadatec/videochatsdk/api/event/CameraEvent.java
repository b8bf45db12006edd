/*
 * Camera notification whose kind is fixed at construction: an existence check, an open result or
 * the first frame. The public flags, error text and operation are filled in according to that
 * kind, and getType exposes the kind read-only.
 */
package com.quadatec.videochatsdk.api.event;

public class CameraEvent {
    public boolean bOk;
    public boolean exist;
    public boolean isLocal;
    public String error;
    public CameraOpt opt;
    private Type type;

    public CameraEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        /**
         * 摄像头存在检测
         */
        EXIST,

        /**
         * 摄像头启动结果回调
         */
        OPEN_RESULT,


        /**
         * 首帧图像返回
         */
        CAMERA_FIRST_FRAME,
    }

    public enum CameraOpt {
        /**
         * 打开
         */
        CAMERA_OPEN,

        /**
         * 摄像头切换
         */
        CAMERA_SWITCH
    }

    /**
     * Prints only bOk, opt and error, leaving out exist, isLocal and the type, and the string
     * starts with a space.
     */
    @Override
    public String toString() {
        return
                " bOk=" + bOk +
                        " opt=" + opt +
                        " error=" + error;
    }
}
