/*
 * Declares the three blocking topic calls and the three callbacks through which the push service's
 * reply Bundle and result code come back.
 */
package com.letv.android.lcm;

import android.os.Bundle;

interface SubscribeInterface {
    boolean subscribe(String appId, String topic) throws PushException;

    String querySubscribe(String appId) throws PushException;

    boolean unsubscribe(String appId, String topic) throws PushException;

    void onSubscribeReceive(Bundle bundle, int result);

    void onUnSubscribeReceive(Bundle bundle, int result);

    void onQuerySubscribeReceive(Bundle bundle, int result);
}
