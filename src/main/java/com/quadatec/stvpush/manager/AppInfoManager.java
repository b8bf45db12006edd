/*
 * Keeps an in-memory list of app records, loaded from the database by initApps. It answers lookups
 * by app id, package name or registration id with a linear scan that returns the first match.
 * Until initApps runs the list is null, and every lookup returns null.
 */
package com.quadatec.stvpush.manager;

import android.content.Context;

import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.model.AppEntity;

import java.util.Vector;

public class AppInfoManager {

    /**
     * initApps replaces the whole list. The lookups iterate it without copying it.
     */
    private static Vector<AppEntity> sApps;

    /**
     * 初始化加载所有app信息。
     */
    public static void initApps(Context context) {
        AsyncDbOpertor dbOperotor = AsyncDbOpertor.getInstance(context);
        // Reloading swaps in the list returned by AsyncDbOpertor. References handed out earlier by
        // getApps keep pointing to the old list.
        sApps = dbOperotor.getAppEntities();
    }

    /**
     * 获取已加载的所有app信息
     * 
     * @return 未加载时返回null
     */
    public static Vector<AppEntity> getApps() {
        return sApps;
    }

    public static AppEntity getAppByAppID(String appId) {
        // A null or empty id returns null without scanning, so it can never match a record.
        if (appId == null || appId.length() == 0) {
            return null;
        }
        if (sApps != null) {
            for (AppEntity entity : sApps) {
                if (appId.equals(entity.getAppId())) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static AppEntity getAppByPkg(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        if (sApps != null) {
            for (AppEntity entity : sApps) {
                if (packageName.equals(entity.getPackageName())) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static AppEntity getAppByRegId(String regId) {
        if (regId == null || regId.length() == 0) {
            return null;
        }
        if (sApps != null) {
            for (AppEntity entity : sApps) {
                // Here equals is called on the entity's registration id with the argument passed
                // in, which is the reverse of the order used in the other two lookups.
                if (entity.getRegId().equals(regId)) {
                    return entity;
                }
            }
        }
        return null;
    }

}
