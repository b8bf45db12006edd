/*
 * Holds the forward-app records loaded from the database by initApps. It finds one record by
 * service id or by package name with a linear scan that returns the first match. Until initApps
 * runs the list is null, and both lookups return null.
 */
package com.quadatec.stvpush.manager;

import android.content.Context;

import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.model.ForwardAppEntity;

import java.util.Vector;

public class ForwardAppManager {

    /**
     * Replaced wholesale by initApps. getApps exposes the same list without copying it.
     */
    private static Vector<ForwardAppEntity> sApps;

    /**
     * 初始化加载所有转发app信息。
     */
    public static void initApps(Context context) {
        AsyncDbOpertor dbOperotor = AsyncDbOpertor.getInstance(context);
        sApps = dbOperotor.getForwardAppEntities();
    }

    /**
     * 获取已加载的所有转发app信息
     *
     * @return 未加载时返回null
     */
    public static Vector<ForwardAppEntity> getApps() {
        return sApps;
    }

    public static ForwardAppEntity getEntityByServiceId(String serviceId) {
        // A null or empty service id returns null without scanning.
        if (serviceId == null || serviceId.length() == 0) {
            return null;
        }
        if (sApps != null) {
            for (ForwardAppEntity entity : sApps) {
                if (serviceId.equals(entity.getServiceId())) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static ForwardAppEntity getEntityByPkg(String pkg) {
        // A null or empty package name returns null without scanning.
        if (pkg == null || pkg.length() == 0) {
            return null;
        }
        if (sApps != null) {
            for (ForwardAppEntity entity : sApps) {
                if (pkg.equals(entity.getPackageName())) {
                    return entity;
                }
            }
        }
        return null;
    }
}
