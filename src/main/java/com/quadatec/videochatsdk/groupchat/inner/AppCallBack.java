/*
 * Process-wide holder for the two app-supplied hooks, a GroupCallListener and an
 * IDisplayAlgorithm, so other group-call classes can reach them through getInstance. Both start as
 * null and stay null until their setters run. The getters do no checks, so callers must handle
 * null.
 */
package com.quadatec.videochatsdk.groupchat.inner;

import com.quadatec.videochatsdk.groupchat.api.GroupCallListener;
import com.quadatec.videochatsdk.groupchat.api.IDisplayAlgorithm;

/**
 * app call back
 *
 */
public class AppCallBack {
    private volatile static AppCallBack sInstance = null;

    private GroupCallListener mGroupCallListener;

    private IDisplayAlgorithm mIDisplayAlgorithm;

    private AppCallBack() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock ensures only one instance is created.
     */
    public static AppCallBack getInstance() {
        if (null == sInstance) {
            synchronized (AppCallBack.class) {
                if (null == sInstance) {
                    sInstance = new AppCallBack();
                }
            }
        }
        return sInstance;
    }

    public GroupCallListener getGroupCallListener() {
        return mGroupCallListener;
    }

    public void setGroupCallListener(GroupCallListener mGroupCallListener) {
        this.mGroupCallListener = mGroupCallListener;
    }

    /**
     * @return the mIDisplayAlgorithm
     */
    public IDisplayAlgorithm getIDisplayAlgorithm() {
        return mIDisplayAlgorithm;
    }

    /**
     * @param mIDisplayAlgorithm the mIDisplayAlgorithm to set
     */
    public void setIDisplayAlgorithm(IDisplayAlgorithm mIDisplayAlgorithm) {
        this.mIDisplayAlgorithm = mIDisplayAlgorithm;
    }
}
