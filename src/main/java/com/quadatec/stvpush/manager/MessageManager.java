/*
 * Keeps a temporary cache from message id to package name, used to find which app a message
 * belongs to. It also hands out sequence ids from a counter guarded by a lock. Entries stay in the
 * cache until remove is called for their id.
 */
package com.quadatec.stvpush.manager;

import android.util.SparseArray;

public class MessageManager {

    private static SparseArray<String> sReqMessages = new SparseArray<String>();

    /**
     * 临时缓存某一条消息id以及该消息的应用程序pkgName
     * 
     * @param msgId 消息id
     * @param pkgName 消息对应的应用程序包名
     */
    public static void addMessage(int msgId, String pkgName) {
        if (null != sReqMessages) {
            // put replaces any package already cached under the same id.
            sReqMessages.put(msgId, pkgName);
        }
    }

    /**
     * 根据消息id获取缓存中该条消息对应的应用程序包名
     * 
     * @param msgId 消息id
     */
    public static String get(int msgId) {
        if (null != sReqMessages) {
            // Returns null for an id that was never added or has been removed.
            return sReqMessages.get(msgId);
        }
        return null;
    }

    /**
     * 将缓存中消息id为msgId移除
     * 
     * @param msgId 消息id
     */
    public static void remove(int msgId) {
        if (null != sReqMessages) {
            sReqMessages.remove(msgId);
        }
    }

    private static int sSeqId = 0;

    private static Object lock = new Object();

    /**
     * 获取自增的消息id
     */
    public static int optSeqId() {
        synchronized (lock) {
            // The counter is pre-incremented, so ids start at 1. When the counter reaches
            // Integer.MAX_VALUE it is set to 0 and 0 is returned, so the sequence runs 1 up to
            // MAX_VALUE-1, then 0, then 1 again.
            if (Integer.MAX_VALUE == ++sSeqId) {
                sSeqId = 0;
            }
            return sSeqId;
        }
    }

}
