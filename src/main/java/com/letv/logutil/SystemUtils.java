/*
 * Static Android helpers for device identity, installed packages, network and foreground state,
 * hidden system properties, power-save mode and wake locks. They use system services, a sysfs file
 * and reflection. The file-reading and reflective helpers catch exceptions, log them through the
 * shared logger, and fall back to null, 0 or false. Other helpers let exceptions reach the caller.
 */
package com.letv.logutil;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class SystemUtils {

	private static LogUtils log = LogUtils.getInstance("util", "SystemUtils");	

    public static String getWifiMac (Context context)
    {
        if (null == context) {
            return null;
        }

        String mac = null;
        try {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // Any exception is logged, and the method returns null.
            mac = info.getMacAddress();
        } catch (Exception e) {
        	log.e(e);
        }

        return mac;
    }

    public static String getEthMac()
    {
        String ethMac = null;
        // Reads and trims the first line of this file. It returns null when the file is absent,
        // empty or unreadable.
        File f = new File("/sys/class/net/eth0/address");
        if (f.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr  = new FileReader(f);
                br = new BufferedReader(fr);
                ethMac = br.readLine();
                if (null != ethMac) {
                    ethMac = ethMac.trim();
                }
            } catch (Exception e) {
            	log.e(e);
            }  finally {
               // Each reader is closed in its own try, so a failure closing one still lets the
               // other close.
               if (null != br) {
                   try {
                       br.close();
                   } catch (IOException e) {
                   	log.e(e);
                   }
               }
               if (null != fr) {
                   try {
                       fr.close();
                   } catch (IOException e) {
                   	log.e(e);
                   }
               }
            }
        }

        return ethMac;
    }

    public static String getIMEI(Context context)
    {
        if (null == context) {
            return null;
        }

        // This lookup has no try, so any exception from the service reaches the caller.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
    
    public static int getVersionCode (Context context)
    {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
        	log.e(e);
        }

        return versionCode;
    }
    
	public static boolean packageExist(Context context, String packageName) {
		// A null or empty name returns false without querying. Otherwise the installed packages
		// are scanned for an exact name match.
		if (packageName != null && packageName.length() != 0) {
			List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
			if (null != packageInfoList && packageInfoList.size() != 0)
				for (PackageInfo mPackageInfo : packageInfoList) {
					if (packageName.equals(mPackageInfo.packageName)) {
						return true;
					}
				}
		}
		return false;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Returns false when the context is null or there is no active network.
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	public static boolean isRunningForeground(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the top activity of the single most recent task and compares its package name with
		// packageName.
		ComponentName cn = (am.getRunningTasks(1).get(0)).topActivity;
		String currentPackageName = cn.getPackageName();
		if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(packageName)) {
			return true;
		}
		return false;
	}

	// android.os.SystemProperties and its method is hidden.
	public static String getSystemProperty(String key) {
		String pValue = null;
		try{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method m = c.getMethod("get", String.class);
			// The reflected get returns the value as a string. Any reflective failure leaves
			// pValue null.
			pValue = m.invoke(null, key).toString();
		}catch(Exception e){
			log.e(e);
		}

		return pValue;
	}

	public static boolean setSystemProperty(String key, String value) {
		boolean success = true;
		try{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method m = c.getMethod("set", String.class, String.class);
			// Returns false on any reflective failure or any exception thrown by set.
			m.invoke(null, key, value);
		}catch (Exception e){
			success = false;
			log.e(e);
		}

		return success;
	}
	
	/**
	 * Whether the system is power saving mode or not
	 * invoke the PowerManager's method isPowerSaveMode()
	 * @param context 
	 * @return true: system is in power saving mode; false: system is not in power saving mode or 
	 *               has no such power management manager
	 */
	public static boolean isPowerSaveMode(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		boolean powerSaveMode = false;
		try {
			// The method is looked up by name at runtime. If the lookup or the call fails, the
			// result stays false.
			Method m = pm.getClass().getMethod("isPowerSaveMode");
			powerSaveMode = (Boolean) m.invoke(pm);
		} catch (Exception e) {
			log.e("invoke the PowerManager's method fail.");
		}
		return powerSaveMode;
	}
	
	public static PowerManager.WakeLock getWakeLock(Context context) {
		if (context == null) {
			return null;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				context.getPackageName());
		// Without reference counting, one release() frees the lock no matter how many acquire()
		// calls came before it.
		wakeLock.setReferenceCounted(false);
		return wakeLock;
	}
	
	public static String getTvBuildType() {
		String buildId = getSystemProperty("ro.build.id");
		// Returns the character at index 17 as a string, but only for ids of 19 or more
		// characters. A shorter or missing id gives null.
		if (null != buildId && buildId.length() > 18) {
			return String.valueOf(buildId.charAt(17));
		}
		return null;
	}
}
