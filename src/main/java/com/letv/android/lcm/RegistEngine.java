/*
 * Sends requests from the calling app to the push service as service intents, and blocks the
 * caller until the matching reply arrives. The requests are register, unregister, bind, pause,
 * resume and app-state query. Each public call runs three steps. A *Before helper addresses an
 * intent to the push component, a *Wrap helper adds the package name, arguments and an extra_push
 * operation value, and a *After helper starts the service and waits on that operation's waiter.
 * The on*Receive callbacks hand the reply's result code and data to the same waiter, which wakes
 * the caller; a nonzero code becomes a PushException.
 */
package com.letv.android.lcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadatec.stvpush.serialize.DataPref;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

import java.util.List;

/**
 * <p>Title: RegistEngine.java</p>
 * <p>Description: 注册引擎</p>
 */
public class RegistEngine implements PushRegistInterface {

    private final Context context;

    /**
     * Waiters are kept one per operation so a reply only wakes the call of its own kind;
     * onRegistReceive fills this one with the registration id.
     */
    private final WaitForString registWait = new WaitForString();

    private final WaitForResult unRegistWait = new WaitForResult();

    /**
     * Shared by bindUser and unbindUser, which both end in bindAfter, and filled by onBindReceive
     * for either.
     */
    private final WaitForResult binderWait = new WaitForResult();

    private final WaitForResult pauseWait = new WaitForResult();

    /**
     * Filled by onResumeReceive; resume shares its intent setup with pause but not its waiter.
     */
    private final WaitForResult resumeWait = new WaitForResult();

    private final WaitForString getAppStateWait = new WaitForString();

    /**
     * Used only to clear the stored registration id and its expiry when an unregister reply
     * reports success.
     */
    private DataPref mDataPref;

    /**
     * Push service component that every request intent is addressed to; looked up once here rather
     * than per call.
     */
    private ComponentName component;

    RegistEngine(Context context) {
        this.context = context;
        mDataPref = DataPref.getInstance(context);
        component = SystemUtils.getPushComponent(context);
    }

    /**
     * Returns the registration id from the reply. It throws PushException with the reply's code,
     * or with the timeout code if no reply comes within the waiter's limit.
     */
    @Override
    public String register(String appid, String appKey, String token) throws PushException {
        Intent intent = registBefore();
        registerWrap(intent, appid, appKey, token);
        return registAfter(intent);
    }

    /**
     * Same as the form above with a null token, so registerWrap leaves the token extra out.
     */
    @Override
    public String register(String appid, String appKey) throws PushException {
        Intent intent = registBefore();
        registerWrap(intent, appid, appKey, null);
        return registAfter(intent);
    }

    /**
     * Sends the ids joined by commas under the register2 operation; sendIds must not be null,
     * since registerWrap calls size() on it.
     */
    @Override
    public String register(List<String> sendIds) throws PushException {
        Intent intent = registBefore();
        registerWrap(intent, null, sendIds);
        return registAfter(intent);
    }

    @Override
    public String register(String token, List<String> sendIds) throws PushException {
        Intent intent = registBefore();
        registerWrap(intent, token, sendIds);
        return registAfter(intent);
    }

    /**
     * Uses the UNREGISTER operation with app_id and app_key. Like every boolean call here, it
     * returns true or throws, because waitFor never yields false.
     */
    @Override
    public boolean unRegister(String appid, String appkey) throws PushException {
        Intent intent = unRegistBefore();
        unRegisterWrap(intent, appid, appkey);
        return unRegistAfter(intent);
    }

    /**
     * Unregisters every sendId by sending the literal "[all]" as the sendid extra.
     */
    @Override
    public boolean unRegister() throws PushException {
        Intent intent = unRegistBefore();
        unregisterWrap(intent, null, "[all]");
        return unRegistAfter(intent);
    }

    /**
     * A null sendId is also turned into "[all]" by unregisterWrap, so it unregisters everything.
     */
    @Override
    public boolean unRegister(String sendId) throws PushException {
        Intent intent = unRegistBefore();
        unregisterWrap(intent, null, sendId);
        return unRegistAfter(intent);
    }

    @Override
    public boolean bindUser(String token) throws PushException {

        // TextUtils.isEmpty is true for both null and "", so either is rejected before the service
        // check and before any intent is sent.
        if (TextUtils.isEmpty(token)) {
            throw new PushException(PushException.CODE_NULL_POINTER, "tokencan't be null");
        }
        Intent intent = bindBefore();
        bindUserWrap(intent, token);
        return bindAfter(intent);
    }

    @Override
    public boolean unbindUser() throws PushException {
        // Reuses bindBefore and bindAfter, so the unbind reply also arrives through onBindReceive
        // and binderWait.
        Intent intent = bindBefore();
        unBindUserWrap(intent);
        return bindAfter(intent);
    }

    @Override
    public boolean pause(String appId) throws PushException {
        Intent intent = pauseBefore();
        pauseWrap(intent, appId);
        return pauseAfter(intent);
    }

    @Override
    public boolean resume(String appId) throws PushException {
        // Resume builds its intent with pauseBefore because the setup is identical; only the
        // extra_push value and the waiter differ.
        Intent intent = pauseBefore();
        resumeWrap(intent, appId);
        return resumeAfter(intent);
    }

    @Override
    public String getAppState(String appId) throws PushException {
        Intent intent = getAppStateBefore();
        getAppStateWrap(intent, appId);
        return getAppStateAfter(intent);
    }

    private Intent getAppStateBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        // This intent carries the ACTION_SERVICE_PUSH action as well as the explicit component,
        // and sdk_version from LetvPushManager.
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        intent.putExtra("sdk_version", LetvPushManager.getSdkVersion());
        return intent;
    }

    private Intent registBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        // Built without an action; the explicit component set below is what addresses it.
        Intent intent = new Intent();
        LogUtils.i("push service name:" + component.getPackageName());
        intent.setComponent(component);
        // For the appid/appKey forms, registerWrap later puts sdk_version again from SystemUtils,
        // and that later put replaces this value; the sendIds forms keep this one.
        intent.putExtra("sdk_version", LetvPushManager.getSdkVersion());
        return intent;
    }

    /**
     * Starts the service and blocks until onRegistReceive sets the reply or the wait times out.
     */
    private String registAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return registWait.waitFor(context, intent);
    }

    private Intent unRegistBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private Intent bindBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private Intent pauseBefore() throws PushException {
        // 检查push service
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    /**
     * Each *After helper differs only in the waiter it blocks on, which must match the callback
     * that answers that operation.
     */
    private boolean unRegistAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return unRegistWait.waitFor(context, intent);
    }

    private boolean bindAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return binderWait.waitFor(context, intent);
    }

    private boolean pauseAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return pauseWait.waitFor(context, intent);
    }

    private boolean resumeAfter(Intent intent) throws PushException {
        return resumeWait.waitFor(context, intent);
    }

    private String getAppStateAfter(Intent intent) throws PushException {
        // Wait until push service send the response.
        return getAppStateWait.waitFor(context, intent);
    }

    @Override
    public void onRegistReceive(Bundle bundle, int result) {
        // Stays empty on success; only a nonzero result reads value_error_info, which is null if
        // the reply lacks that key.
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }
        // Read whatever the result; on failure waitFor throws instead of returning it.
        String regID = bundle.getString("value_regid");
        registWait.setResult(regID, result, errorInfo);
    }

    @Override
    public void onUnRegistReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        } else {
            // Cleared before the waiter is woken, so the caller sees the reset id and expiry once
            // unRegister returns.
            mDataPref.setRegId(null);
            mDataPref.setRegIdExpire(0L);
        }
        unRegistWait.setResult(result, errorInfo);
    }

    @Override
    public void onBindReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }
        binderWait.setResult(result, errorInfo);
    }

    private void registerWrap(Intent intent, String appid, String appKey, String token) {
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appid);
        intent.putExtra("app_key", appKey);
        // Overwrites the sdk_version put in registBefore under the same key.
        intent.putExtra("sdk_version", SystemUtils.getSdkVersion());
        if (null != token) {
            intent.putExtra("token", token);
        }
        // extra_push names the operation the service should run; this value selects register with
        // app id and key.
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_REGISTER");
    }

    private void unRegisterWrap(Intent intent, String appid, String appKey) {
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appid);
        intent.putExtra("app_key", appKey);
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER");
    }

    /**
     * 将sendIds以逗号拼接后放入intent
     *
     * @param intent
     * @param token
     * @param sendIds
     */
    private void registerWrap(Intent intent, String token, List<String> sendIds) {
        intent.putExtra("pkg", context.getPackageName());
        if (null != token) {
            intent.putExtra("token", token);
        }
        StringBuilder builder = new StringBuilder();
        // Each id gets a trailing comma and the last comma is dropped, e.g. ["a","b","c"] gives
        // "a,b,c". An empty list gives "" and skips deleteCharAt, which would throw on an empty
        // builder.
        int size = sendIds.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                builder.append(sendIds.get(i) + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
        }

        intent.putExtra("sendids", builder.toString());
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_REGISTER2");
    }

    private void unregisterWrap(Intent intent, String token, String sendId) {
        intent.putExtra("pkg", context.getPackageName());
        if (null != token) {
            intent.putExtra("token", token);
        }
        // A null sendId means all of them, sent as "[all]".
        if (null == sendId) {
            sendId = "[all]";
        }
        intent.putExtra("sendid", sendId);
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2");
    }

    private void bindUserWrap(Intent intent, String token) {
        intent.putExtra("pkg", context.getPackageName());
        if (null != token) {
            intent.putExtra("token", token);
        }
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_BIND_USER");
    }

    private void unBindUserWrap(Intent intent) {
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER");
    }

    private void pauseWrap(Intent intent, String appId) {
        // Pause and resume send the same package and app_id extras and differ only in this
        // operation value.
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_PAUSE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }

    private void resumeWrap(Intent intent, String appId) {
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_RESUME");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }

    private void getAppStateWrap(Intent intent, String appId) {
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_GET_APP_STATE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }

    @Override
    public void onPauseReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }

        pauseWait.setResult(result, errorInfo);
    }

    @Override
    public void onResumeReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }

        resumeWait.setResult(result, errorInfo);
    }

    @Override
    public void onGetAppStateReceive(Bundle bundle, int result) {
        String errorInfo = "";
        if (result != 0) {
            errorInfo = bundle.getString("value_error_info");
        }

        // Returned to getAppState's caller on success; on a nonzero result waitFor throws and this
        // value is not used.
        String appState = bundle.getString("app_state");

        getAppStateWait.setResult(appState, result, errorInfo);
    }
}
