/*
 * Single entry point that apps use to talk to the push service. getInstance builds one instance
 * bound to the application context. Its constructor checks that the app both defines and requests
 * its push permission, then registers a receiver for command broadcasts. Outgoing calls such as
 * register, subscribe, pause or setTimePush read the app id from SystemUtils and go to
 * RegistEngine or SubscribeEngine, or, for the time window, straight to the push component. The
 * service's answers come back as broadcasts to RegistReceiver, which dispatches on the
 * value_command extra to the matching engine callback or to timePushWait.
 */
package com.letv.android.lcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import com.quadatec.stvpush.PushApplication;
import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.SystemUtils;

/**
 * 作为SDK接口管理的对外接口类,实现PUSH服务接口的入口类。
 * 
 */
public final class LetvPushManager {

    /**
     * Created once by getInstance and never cleared, so the constructor, permission check and
     * receiver registration run at most once per process.
     */
    private static LetvPushManager sInstance;

    /**
     * Always the application context, so keeping it in a static singleton does not hold an
     * activity or service alive.
     */
    private Context context;

    private PushRegistInterface registImpl; // 注册相关方法的接口封装类

    private SubscribeInterface subscribeImpl; // 订阅相关方法的接口封装类

    /**
     * Static and set by the constructor, so it stays null until getInstance has succeeded once.
     */
    public static String packageName;

    private LetvPushManager(Context context) {
        // Rebinds the parameter as well, so the engines below and getPackageName get the
        // application context rather than the caller's.
        this.context = context = context.getApplicationContext();
        packageName = context.getPackageName();
        registImpl = new RegistEngine(context);
        subscribeImpl = new SubscribeEngine(context);

        try {
            // Only NameNotFoundException is caught. The SecurityException thrown for a missing
            // permission escapes the constructor and getInstance, so no receiver is registered and
            // sInstance stays null.
            checkPermission();
        } catch (NameNotFoundException e) {
            LogUtils.e("Can't find the permission.");
        }

        // 注册广播接收器
        registerReceiver();
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quadatec.stvpush.ACTION_RECEIVE_PUSH_COMMAND");
        // Adds the package name as a category. A command broadcast carrying that category, or
        // none, passes this filter, while one carrying another package's category does not.
        intentFilter.addCategory(context.getPackageName());
        // A new receiver object is registered on each call, which happens once because the
        // constructor runs once.
        RegistReceiver registReceiver = new RegistReceiver();
        // only a sender holding the app's own push permission (the push service) is heard
        context.registerReceiver(registReceiver, intentFilter,
                context.getPackageName() + ".permission.PUSH_RECEIVER", null);
    }

    /**
     * Synchronized so that two threads calling first at the same moment cannot build two instances
     * and register two receivers; the context argument matters only on the first call.
     */
    public static synchronized LetvPushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LetvPushManager(context);
        }
        return sInstance;
    }

    /**
     * 注册接口，无参数
     * 
     * @return regId
     */
    public String register() throws PushException {
        SystemUtils.checkRunBefore(context);
        try {
            String appId = SystemUtils.getAppId(context);
            String appKey = SystemUtils.getAppKey(context);
            // Fails only when both values are null; if just one is missing, the call still reaches
            // the engine with that null.
            if (null == appId && null == appKey) {
                throw new PushException(PushException.CODE_ILLEGAL_ARGUMENT, PushException.ERROR_ILLEGAL_ARGUMENT);
            }
            return registImpl.register(appId, appKey);
        } catch (NameNotFoundException e) {
            LogUtils.e("can't find the app");
            // A missing package is reported to the caller as CODE_SDK_ERROR (2080), and the same
            // mapping is used by every app-id lookup below.
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    /**
     * 绑定用户 需要服务端配合完成，传入用户的token参数值
     * 
     * @param token
     * @return
     * @throws PushException
     */
    public boolean bindUser(String token) throws PushException {
        // The constructor always sets both engines, so this guard, repeated before every
        // delegation below, recreates one only if it is null.
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        return registImpl.bindUser(token);
    }

    /**
     * 解绑用户 需要服务端配合完成
     * 
     * @return
     * @throws PushException
     */
    public boolean unbindUser() throws PushException {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        return registImpl.unbindUser();
    }

    /**
     * 订阅
     * 
     * @param topicName
     */
    public boolean subscribe(String topicName) throws PushException {
        if (subscribeImpl == null) {
            subscribeImpl = new SubscribeEngine(context);
        }
        try {
            // Subscription calls pass only the app id and topic, while register also sends the app
            // key.
            return subscribeImpl.subscribe(SystemUtils.getAppId(context), topicName);
        } catch (NameNotFoundException e) {
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    /**
     * 查询订阅
     */
    public String querySubscribe() throws PushException {
        if (subscribeImpl == null) {
            subscribeImpl = new SubscribeEngine(context);
        }
        try {
            return subscribeImpl.querySubscribe(SystemUtils.getAppId(context));
        } catch (NameNotFoundException e) {
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    /**
     * 退订
     * 
     * @param topicName
     */
    public boolean unsubscribe(String topicName) throws PushException {
        if (subscribeImpl == null) {
            subscribeImpl = new SubscribeEngine(context);
        }
        try {
            return subscribeImpl.unsubscribe(SystemUtils.getAppId(context), topicName);
        } catch (NameNotFoundException e) {
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    /**
     * Pause, resume and state queries send only the app id; the matching PAUSE, RESUME and
     * GET_APP_STATE broadcasts are routed by RegistReceiver to the engine's callbacks.
     */
    public boolean pause() throws PushException {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        try {
            return registImpl.pause(SystemUtils.getAppId(context));
        } catch (NameNotFoundException e) {
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    public boolean resume() throws PushException {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        try {
            return registImpl.resume(SystemUtils.getAppId(context));
        } catch (NameNotFoundException e) {
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    public String getAppState() throws PushException {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        try {
            return registImpl.getAppState(SystemUtils.getAppId(context));
        } catch (NameNotFoundException e) {
            throw new PushException(PushException.CODE_SDK_ERROR, PushException.ERROR_SDK_ERROR);
        }
    }

    /**
     * 校验是否拥有权限
     */
    private void checkPermission() throws NameNotFoundException {
        PackageManager mPackageMgr = context.getPackageManager();
        String packageName = context.getPackageName();
        // GET_PERMISSIONS fills both permissions, the ones the app defines, and
        // requestedPermissions, the ones it lists as uses-permission.
        PackageInfo pack = mPackageMgr.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        PermissionInfo[] infos = pack.permissions;
        boolean havePermission = false;

        // For a package named p this is p.permission.PUSH_RECEIVER, the same name registerReceiver
        // requires of senders.
        String permission = packageName + ".permission.PUSH_RECEIVER";
        for (int i = 0; i < infos.length; i++) {
            PermissionInfo info = infos[i];
            if (null != info) {
                String name = info.name;
                if (permission.equals(name)) {
                    havePermission = true;
                    break;
                }
            }
        }
        // The permission must be both defined and requested. Defined but not requested, or
        // requested but not defined, falls through to the SecurityException.
        if (havePermission) {
            String[] usesPermissionsArray = pack.requestedPermissions;
            for (int i = 0; i < usesPermissionsArray.length; i++) {
                if (permission.equals(usesPermissionsArray[i])) {
                    return;
                }
            }
        }
        throw new SecurityException("Permission denied (missing " + permission + " permission?)");
    }

    /**
     * No handler is passed to registerReceiver, so onReceive runs on the main thread and every
     * forwarded callback runs there too.
     */
    private class RegistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }
            String command = bundle.getString("value_command");
            // -2 marks a broadcast that carried no value_result, and it is passed unchanged to the
            // callbacks.
            int result = bundle.getInt("value_result", -2);

            // The register and register2 commands share one callback, as do unregister and
            // unregister2, and bind and unbind; any command that matches nothing is ignored.
            if ("com.quadatec.stvpush.EXTRA_VALUE_REGISTER".equals(command)
                    || "com.quadatec.stvpush.EXTRA_VALUE_REGISTER2".equals(command)) {
                onRegistReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER".equals(command)
                    || "com.quadatec.stvpush.EXTRA_VALUE_UNREGISTER2".equals(command)) {
                onUnRegistReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_BIND_USER".equals(command)
                    || "com.quadatec.stvpush.EXTRA_VALUE_UNBIND_USER".equals(command)) {
                onBindReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_SUBSCRIBE".equals(command)) {
                onSubscribeReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_UNSUBSCRIBE".equals(command)) {
                onUnSubscribeReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_QUERY_TOPIC".equals(command)) {
                onQuerySubscribeReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH".equals(command)) {
                // The time-window answer goes to timePushWait, the object setTimePush used,
                // instead of to an engine.
                onSetTimeReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_PAUSE".equals(command)) {
                onPauseReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_RESUME".equals(command)) {
                onResumeReceive(bundle, result);
            } else if ("com.quadatec.stvpush.EXTRA_VALUE_GET_APP_STATE".equals(command)) {
                onGetAppStateReceive(bundle, result);
            }
        }
    }

    /** 以下将广播回调转交给PushRegistInterface和SubscribeInterface的实现 **/

    private void onRegistReceive(Bundle bundle, int result) {
        // These forwarders only pick the engine; the Bundle and result code reach it untouched.
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onRegistReceive(bundle, result);
    }
    
    private void onPauseReceive(Bundle bundle, int result) {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onPauseReceive(bundle, result);
    }
    
    private void onResumeReceive(Bundle bundle, int result) {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onResumeReceive(bundle, result);
    }
    
    private void onGetAppStateReceive(Bundle bundle, int result) {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onGetAppStateReceive(bundle, result);
    }

    private void onUnRegistReceive(Bundle bundle, int result) {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onUnRegistReceive(bundle, result);
    }

    private void onBindReceive(Bundle bundle, int result) {
        if (registImpl == null) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onBindReceive(bundle, result);
    }

    private void onSubscribeReceive(Bundle bundle, int result) {
        if (subscribeImpl == null) {
            subscribeImpl = new SubscribeEngine(context);
        }
        subscribeImpl.onSubscribeReceive(bundle, result);
    }

    private void onUnSubscribeReceive(Bundle bundle, int result) {
        if (subscribeImpl == null) {
            subscribeImpl = new SubscribeEngine(context);
        }
        subscribeImpl.onUnSubscribeReceive(bundle, result);
    }

    private void onQuerySubscribeReceive(Bundle bundle, int result) {
        if (subscribeImpl == null) {
            subscribeImpl = new SubscribeEngine(context);
        }
        subscribeImpl.onQuerySubscribeReceive(bundle, result);
    }

    /**
     * Shared by setTimePush, which hands it the request intent, and onSetTimeReceive, which gives
     * it the service's answer; being final, both always see the same object.
     */
    private final WaitForResult timePushWait = new WaitForResult();

    /**
     * 设置接收推送的时段
     */
    public void setTimePush(int startHour, int startMin, int endHour, int endMin) throws PushException {
        SystemUtils.checkRunBefore(context);
        Intent intent = new Intent("com.quadatec.stvpush.ACTION_SERVICE_PUSH");
        intent.setComponent(SystemUtils.getPushComponent(context));
        // The hours and minutes are forwarded as given, and no range check is made here.
        intent.putExtra("extra_push", "com.quadatec.stvpush.EXTRA_VALUE_TIMEPUSH");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("start_hour", startHour);
        intent.putExtra("start_min", startMin);
        intent.putExtra("end_hour", endHour);
        intent.putExtra("end_min", endMin);
        // Sending, and any waiting, are left to timePushWait; setTimePush returns when waitFor
        // returns.
        timePushWait.waitFor(context, intent);
    }

    private void onSetTimeReceive(Bundle bundle, int result) {
        // Error text is read only for a non-zero result. Result 0 gives an empty string, while any
        // other code, including -2 for a missing result, takes value_error_info, which is null
        // when absent.
        timePushWait.setResult(result, result != 0 ? bundle.getString("value_error_info") : "");
    }

    /**
     * 设备标识
     * 
     * @return
     */
    public String getDeviceId() {
        return SystemUtils.getDeviceId(context);
    }

    /**
     * sdk版本
     * 
     * @return
     */
    public static int getSdkVersion() {
        return SystemUtils.getSdkVersion();
    }

    /**
     * These private switches only forward to LogUtils.
     */
    private static void setDebug(boolean debug) {
        LogUtils.setDebug(debug);
    }

    private static void setTag(String tag) {
        LogUtils.setTag(tag);
    }

    private static void setSaveLog(boolean isSave) {
        LogUtils.setSaveLog(isSave);
    }

    /**
     * 初始化推送服务
     */
    public void init() {
        // PushApplication receives the application context held since construction.
        PushApplication pushApp = PushApplication.getInstance(context);
        pushApp.init();
    }

}
