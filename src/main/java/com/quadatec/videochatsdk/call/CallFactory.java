/*
 * Singleton that creates calls and registers each new one in the shared CallStacks, refusing to
 * create a call while any call is already held. Callers receive null whenever creation is refused
 * or registration fails.
 */
package com.quadatec.videochatsdk.call;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.call.util.CallStacks;

public class CallFactory extends AbstractCallFactory {

    private volatile static CallFactory mInstance;
    private CallStacks mCallStack = CallStacks.getInstance();

    private LogUtils sLogUtils = LogUtils.getInstance("videochatsdk",
            CallFactory.class.getSimpleName());

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock makes sure only one instance is created.
     */
    public static CallFactory getInstance() {
        if (null == mInstance) {
            synchronized (CallFactory.class) {
                if (null == mInstance) {
                    mInstance = new CallFactory();
                }
            }
        }
        return mInstance;
    }

    @Override
    public VideoCall createVideoCall(VideoCall.VideoType type) {
        if (mCallStack.size() != 0) {
            sLogUtils.i("can not create call when callStack not null");
            return null;
        }

        VideoCall myCall = new VideoCall(type);
        int ret = mCallStack.addNewCall(myCall);
        // A nonzero code from addNewCall means registration failed, so the new call is dropped and
        // null is returned.
        if (0 != ret) {

            return null;
        }
        return myCall;
    }

    @Override
    public AudioCall createAudioCall() {
        if (mCallStack.size() != 0) {
            sLogUtils.i("can not create call when callStack not null");
            return null;
        }

        AudioCall myCall = new AudioCall();
        int ret = mCallStack.addNewCall(myCall);
        if (0 != ret) {

            return null;
        }
        return myCall;
    }
}
