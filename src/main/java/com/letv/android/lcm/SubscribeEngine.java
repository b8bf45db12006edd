/*
 * Sends topic subscribe, unsubscribe and query requests to the push service as intents, and blocks
 * the caller until the reply arrives. Each public call builds an intent addressed to the push
 * component and adds the package, app id and operation extras. It then starts the service and
 * waits on the waiter kept for that operation. The on*Receive callbacks pass the reply's result
 * code, error text and, for queries, the topics string to that waiter, which wakes the caller. A
 * nonzero result becomes a PushException.
 */
package com.letv.android.lcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

/**
 * <p>Title: SubscribeEngine.java</p>
 * <p>Description: 订阅引擎</p>
 */
public class SubscribeEngine implements SubscribeInterface {

    private final Context context;
    /**
     * One waiter per operation, so a subscribe reply cannot wake a pending unsubscribe or query.
     */
    private final WaitForResult subscribeWait = new WaitForResult();
    private final WaitForResult unSubscribeWait = new WaitForResult();
    /**
     * Filled by onQuerySubscribeReceive with the topics string that querySubscribe returns.
     */
    private final WaitForString querySubWait = new WaitForString();

    ComponentName component;
    LetvPushManager manager;

    SubscribeEngine(Context context) {
        this.context = context;
        component = SystemUtils.getPushComponent(context);
    }

    /**
     * Returns true on a zero result; otherwise throws PushException with the reply's code, or the
     * timeout code if no reply arrives.
     */
    @Override
    public boolean subscribe(String appId, String topic) throws PushException {
        Intent intent = subscribeBefore();
        subscribeWrap(intent, appId, topic);
        return subscribeAfter(intent);
    }

    /**
     * Returns the topics string exactly as the service sends it under "topics"; it is not split or
     * parsed here.
     */
    @Override
    public String querySubscribe(String appId) throws PushException {
        Intent intent = querySubscribeBefore();
        querySubscribeWrap(intent, appId);
        return querySubscribeAfter(intent);
    }

    @Override
    public boolean unsubscribe(String appId, String topic) throws PushException {
        Intent intent = unSubscribeBefore();
        unsubscribeWrap(intent, appId, topic);
        return unSubscribeAfter(intent);
    }

    private Intent subscribeBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private boolean subscribeAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return subscribeWait.waitFor(context, intent);
    }

    private Intent unSubscribeBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private boolean unSubscribeAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return unSubscribeWait.waitFor(context, intent);
    }

    /**
     * Of the three request intents here, only the query one carries sdk_version.
     */
    private Intent querySubscribeBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        intent.putExtra("sdk_version", LetvPushManager.getSdkVersion());
        return intent;
    }

    private String querySubscribeAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return querySubWait.waitFor(context, intent);
    }

    @Override
    public void onSubscribeReceive(Bundle bundle, int result) {
        String errorInfo = "";
        // Only a nonzero result reads value_error_info, which then becomes the PushException
        // message in waitFor.
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }
        // The regid is only logged; subscribeWait takes just the result code and error text.
        String regID = bundle.getString("value_regid");
        subscribeWait.setResult(result, errorInfo);
        LogUtils.d("onSubscribeReceive:regID=" + regID);
    }

    @Override
    public void onUnSubscribeReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }
        unSubscribeWait.setResult(result, errorInfo);
        LogUtils.d("onUnSubscribeReceive:result=" + result);
    }

    @Override
    public void onQuerySubscribeReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }
        String topics = bundle.getString("topics");
        querySubWait.setResult(topics, result, errorInfo);
        LogUtils.d("onQuerySubscribeReceive:topics=" + topics);
    }

    /**
     * The topic goes as a single string extra; subscribe and unsubscribe differ only in the
     * extra_push value.
     */
    void subscribeWrap(Intent intent, String appId, String topic) {
        LogUtils.d("subscribe:appId=" + appId + "\ntopic=" + topic);
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
        intent.putExtra("topic", topic);
    }

    void unsubscribeWrap(Intent intent, String appId, String topic) {
        LogUtils.d("unsubscribe:appId=" + appId + "\ntopic=" + topic);
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
        intent.putExtra("topic", topic);
    }

    void querySubscribeWrap(Intent intent, String appId) {
        LogUtils.d("unsubscribe:appId=" + appId);
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }
}
