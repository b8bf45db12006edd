/*
 * Gathers device and environment facts for the push client: a stored device id, MAC and IMEI,
 * network type and operator, power and running-service state, and manifest credentials.
 * getDeviceId first reads a saved id from DataPref. Otherwise it derives one from a vendor ID, the
 * Ethernet MAC plus the model, or the IMEI, and writes both the id and a device type back.
 * getPushComponent keeps the chosen push service component in a static field until
 * refreshPushComponent clears it. checkRunBefore requires callers to run off the main thread and
 * to have a network.
 */
package com.quadatec.stvpush.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.letv.android.lcm.PushException;
import com.quadatec.stvpush.serialize.DataPref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class SystemUtils {
  /**
   * Fixed numbers handed to callers; getVersionCode returns SERVICE_VERSION whatever context it is
   * given.
   */
  private static final int SERVICE_VERSION = 1403;
  private static final int SDK_VERSION = 1505;
  private static ComponentName sComponentName;
  
  public static int getSdkVersion(){
	  return SDK_VERSION;
  }
  
  public static final String getDeviceId(Context context) {
    //try to get the device id from local file
    String deviceId = DataPref.getInstance(context).getDeviceId();
    if (!TextUtils.isEmpty(deviceId)) {
      return deviceId;
    }
    //try to get the letv device id
    deviceId = getLetvId();
    // A non-empty vendor ID is used as it is, with device type 0.
    if (null != deviceId && deviceId.length() > 0) {
      DataPref.getInstance(context).setDevType(0);
    } else {
      StringBuffer sb = new StringBuffer();
      // Both values are read first, but the MAC takes precedence; the IMEI is used only when no
      // Ethernet MAC is found.
      String mac = getEthMac();
      String imei = getIMEI(context);
      if (null != mac && mac.length() > 0) {
        //remove the colons
        mac = mac.replaceAll(":", "");
        // Example: model "Box TV-2" and MAC "AA:BB:CC:00:11:22" give "Box_TV_2-aabbcc001122-".
        // With an empty model the id starts with the hyphen.
        String model = Build.MODEL;
        if (null != model && model.length() > 0) {
          //append the model
          model = model.replace(" ", "_");
          model = model.replace("-", "_");
          sb.append(model);
        }
        sb.append("-");
        sb.append(mac.toLowerCase(Locale.ENGLISH));
        sb.append("-");
        //save the device type
        DataPref.getInstance(context).setDevType(0);
      } else if (null != imei
          && (imei.trim().length() == 15 || imei.trim().length() == 14 || imei
              .trim().length() == 8)) {
        // Reached only when the trimmed IMEI has length 15, 14 or 8. The id is "--" followed by
        // the untrimmed IMEI, with device type 1.
        sb.append("--");
        sb.append(imei);
        //save the device type
        DataPref.getInstance(context).setDevType(1);
      } else {
        // With neither source available, nothing is saved and null is returned, so the next call
        // tries again.
        return null;
      }
      deviceId = sb.toString();
    }

    DataPref.getInstance(context).setDeviceId(deviceId);
    return deviceId;
  }

  private static String getLetvId() {
    String id = null;
    try {
      // Looked up by reflection so the code still runs where this class is absent; any failure,
      // such as a missing class or method, yields null.
      final Class<?> managerClass = Class.forName("com.android.letvmanager.LetvManager");
      final Method getIdMethod = managerClass.getMethod("getID");
      id = (String) getIdMethod.invoke(managerClass);
    } catch (Exception e) {
      return null;
    }
    return id;
  }

  /**
   * Get the wifi mac address
   */
  public static String getWifiMac(Context context) {
    if (null == context) {
      return null;
    }

    String mac = null;
    // Any exception is logged and null is returned.
    try {
      WifiManager wm =
          (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wm.getConnectionInfo();
      mac = info.getMacAddress();
    } catch (Exception e) {
      LogUtils.e(e);
    }
    return mac;
  }

  public static String getEthMac() {
    //the eth mac address
    File f = new File("/sys/class/net/eth0/address");
    String ethMac = null;
    BufferedReader br = null;
    // Reads only the first line of the sysfs file for eth0. It returns null if the file is absent
    // or unreadable, and the finally block closes the reader whenever it was opened.
    if (f.exists()) {
      try {
        br = new BufferedReader(new FileReader(f));
        ethMac = br.readLine();
        if (null != ethMac) {
          ethMac.trim();
        }
      } catch (Exception e) {
        LogUtils.e(e);
      } finally {
        if (null != br) {
          try {
            br.close();
          } catch (IOException e) {
            LogUtils.e(e);
          }
        }
      }
    }

    return ethMac;
  }

  public static String getIMEI(Context context) {
    if (null == context) {
      return null;
    }

    String imei = null;
    try {
      TelephonyManager tm =
          (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      // Exceptions are logged and yield null, which getDeviceId treats as having no IMEI.
      imei = tm.getDeviceId();
    } catch (Exception e) {
      LogUtils.e(e);
    }
    return imei;
  }

  public static int getVersionCode(Context context) {
    return SERVICE_VERSION;
  }

  public static boolean isRunning(Context context) {
    ActivityManager myManager =
        (ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningService =
        myManager
            .getRunningServices(Integer.MAX_VALUE);
    // Matches on class name only, so a service with this class name in any package counts.
    for (int i = 0; i < runningService.size(); i++) {
      if (runningService.get(i).service.getClassName().equals(
          "com.quadatec.stvpush.service.StvPushService")) {
        return true;
      }
    }
    return false;
  }

  public static boolean packageExist(Context context, String packageName) {
    // A null or empty name returns false before the package list is fetched; otherwise every
    // installed package is scanned in turn.
    if (packageName == null || packageName.length() == 0)
      return false;
    PackageManager manager = context.getPackageManager();
    List<PackageInfo> packageInfoList =
        manager
            .getInstalledPackages(0);
    if (packageInfoList == null || packageInfoList.size() == 0)
      return false;
    for (PackageInfo mPackageInfo : packageInfoList) {
      if (packageName.equals(mPackageInfo.packageName)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNetworkAvailable(Context context) {
    if (context != null) {
      ConnectivityManager mConnectivityManager =
          (ConnectivityManager) context
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mNetworkInfo =
          mConnectivityManager.getActiveNetworkInfo();
      // No active network gives false, as does a null context.
      if (mNetworkInfo != null) {
        return mNetworkInfo.isAvailable();
      }
    }
    return false;
  }

  public static boolean isRunningForeground(Context context,
      String packageName) {
    ActivityManager am =
        (ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE);
    // Compares the package of the top activity in the most recent task with packageName; an empty
    // current package never matches.
    ComponentName cn =
        am.getRunningTasks(1).get(0).topActivity;
    String currentPackageName = cn.getPackageName();
    if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(packageName)) {
      return true;
    }

    return false;
  }

  /**
   * 返回的component缓存了
   */
  public static ComponentName getPushComponent(Context context) {
    // Cached after the first lookup until refreshPushComponent clears it. Order: installed
    // com.quadatec.stvpush package, then a running service with the same class name, then a component
    // in the caller's own package.
    if (null != sComponentName) {
      return sComponentName;
    }
    //first to judge whether exist the stvpush application
    try {
      // A missing package raises NameNotFoundException, which is swallowed so the lookup falls
      // through to the running services.
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo pushApp =
          packageManager.getApplicationInfo("com.quadatec.stvpush",
              PackageManager.GET_UNINSTALLED_PACKAGES);
      if (null != pushApp) {
        LogUtils.i("exist the push app");
        sComponentName = new ComponentName(
            "com.quadatec.stvpush",
            "com.quadatec.stvpush.service.StvPushService");

        return sComponentName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      //not exist
    }

    //not exist the app,try to check whether exist the push service
    ActivityManager am =
        (ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningServices =
        am.getRunningServices(Integer.MAX_VALUE);
    for (ActivityManager.RunningServiceInfo info : runningServices) {
      String serviceName = info.service.getClassName();
      if (null != serviceName
          && "com.quadatec.stvpush.service.StvPushService".equals(serviceName)) {
        LogUtils.i("has push service running");
        // The running service's component keeps its real package, which may differ from
        // com.quadatec.stvpush.
        sComponentName = info.service;
        return sComponentName;
      }
    }

    LogUtils.i("not exist the push app");
    // The fallback points at the caller's own package. It is cached as well, so a push app
    // installed later is found only after refreshPushComponent.
    sComponentName =
        new ComponentName(context,
            "com.quadatec.stvpush.service.StvPushService");

    return sComponentName;
  }

  /**
   * 刷新Component
   */
  public static void refreshPushComponent() {
    // Forces the next getPushComponent call to run the full lookup again.
    sComponentName = null;
  }

  public static boolean isPowerSaveMode(Context context) {
    PowerManager pm =
        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    Method m = null;
    boolean powerSaveMode = false;
    try {
      // Resolved by reflection; any failure, such as a missing method, is logged and reported as
      // false.
      m = pm.getClass().getMethod("isPowerSaveMode");
      powerSaveMode = (Boolean) m.invoke(pm);
    } catch (Exception e) {
      LogUtils.e("invoke the PowerManager's method fail.");
    }

    return powerSaveMode;
  }

  /**
   * get the stv push app id
   */
  public static String getAppId(Context context)
      throws PackageManager.NameNotFoundException {
    ApplicationInfo appInfo =
        context
            .getPackageManager()
            .getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
    // Reads PUSH_APP_ID from the caller's own manifest meta-data. The result is null when there is
    // no meta-data or no such key.
    return null == appInfo.metaData ? null : appInfo.metaData.getString("PUSH_APP_ID");
  }

  /**
   * get the stv push app key
   */
  public static String getAppKey(Context context)
      throws PackageManager.NameNotFoundException {
    ApplicationInfo appInfo =
        context
            .getPackageManager()
            .getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
    // Same lookup as getAppId, for PUSH_APP_KEY.
    return null == appInfo.metaData ? null : appInfo.metaData.getString("PUSH_APP_KEY");
  }

  public static void checkRunBefore(Context context) throws PushException {
    //can't invoke in the main thread
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new PushException(PushException.CODE_MAIN_THREAD,
          "can't invoke in main thread");
    }

    // Checked after the thread test, so a call on the main thread reports CODE_MAIN_THREAD even
    // when there is no network.
    if (!SystemUtils.isNetworkAvailable(context)) {
      throw new PushException(
          PushException.CODE_NET_UNAVAILABLE,
          "network is unavailable");
    }
  }

  public static String getNetworkType(Context context) {
    String networkType = "UNKNOWN";
    ConnectivityManager cm =
        (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // Only an active network that is connected or connecting is classified; otherwise the result
    // stays UNKNOWN, as it does for types not listed below.
    if ((ni != null) && ni.isConnectedOrConnecting()) {
      switch (ni.getType()) {
      case ConnectivityManager.TYPE_MOBILE: {

        // Runs of whitespace become underscores: operator "Op Name" on subtype "LTE" gives
        // "Op_Name_LTE". An empty operator name gives UNKNOWN whatever the subtype.
        String netType = ni.getSubtypeName().replaceAll("\\s+", "_");
        TelephonyManager tel = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        String netName = tel.getNetworkOperatorName().replaceAll("\\s+", "_");
        networkType = netName.isEmpty() ? "UNKNOWN" : netName + "_" + netType;
      }
        break;
      case ConnectivityManager.TYPE_WIFI:
        WifiManager wifiMgr = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        // Without connection info the result stays UNKNOWN; otherwise the access point BSSID is
        // appended after "WIFI_".
        if (null == info) {
          break;
        }
        String bssid = info.getBSSID();
        networkType = "WIFI_" + bssid;
        break;
      case ConnectivityManager.TYPE_ETHERNET:
        networkType = "ETHERNET";
        break;
      default:
        break;
      }
    }

    return networkType;
  }

  /**
   * 获取网络的运营商
   * 
   * @return 运营商的名称
   */
  public static String getNetworkVendor(Context context) {
    String vendor = "UNKNOWN";
    ConnectivityManager cm =
        (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // Unlike getNetworkType, Wi-Fi yields just WIFI, and mobile yields just the operator name with
    // whitespace runs as underscores, or UNKNOWN when that name is empty.
    if ((ni != null) && ni.isConnectedOrConnecting()) {
      switch (ni.getType()) {
      case ConnectivityManager.TYPE_MOBILE:
        TelephonyManager tel = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        String netName = tel.getNetworkOperatorName().replaceAll("\\s+", "_");
        vendor = netName.isEmpty() ? vendor : netName;
        break;
      case ConnectivityManager.TYPE_WIFI:
        vendor = "WIFI";
        break;
      case ConnectivityManager.TYPE_ETHERNET:
        vendor = "ETHERNET";
        break;
      default:
        break;
      }
    }
    return vendor;
  }

  /**
   * 获取唤醒锁
   */
  public static PowerManager.WakeLock getWakeLock(Context context) {
    // A null context gives null. Otherwise the method returns a new partial wake lock tagged
    // StvPush that is not yet held, which the caller must acquire and release.
    if (context == null) {
      return null;
    }

    PowerManager pm = (PowerManager) context
        .getSystemService(Context.POWER_SERVICE);
    return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "StvPush");
  }
}
