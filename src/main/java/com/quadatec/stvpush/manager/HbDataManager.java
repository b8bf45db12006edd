/*
 * Holds a map of heartbeat records by network type, loaded from the database by initHbData. It
 * answers single lookups by exact key. Before loading, the map is null and lookups return null.
 */
package com.quadatec.stvpush.manager;

import android.content.Context;

import com.quadatec.stvpush.db.AsyncDbOpertor;
import com.quadatec.stvpush.model.HbDataEntity;

import java.util.Map;

public class HbDataManager {
    private static Map<String,HbDataEntity> hbData;

    /**
     * 初始化加载数据库不同网络的心跳时间
     */
    public static void initHbData(Context context) {
        AsyncDbOpertor dbOperotor = AsyncDbOpertor.getInstance(context);
        // Each call replaces the whole map with the one AsyncDbOpertor returns.
        hbData = dbOperotor.getHbDataEntities();
    }

    /**
     * 获取不同网络的心跳数据
     *
     * @return 未加载时返回null
     */
    public static Map<String,HbDataEntity> getHbData() {
        return hbData;
    }

    /**
     * 根据网络类型获取对应的心跳数据
     *
     * @return 未找到时返回null
     */
    public static HbDataEntity getEntityByNetworkType(String networkType) {
        if (networkType == null || networkType.length() == 0) {
            return null;
        }
        if (hbData != null) {
            // The lookup is an exact-key match, so the network type string must match the stored
            // key exactly, including case.
            return hbData.get(networkType);
        }
        return null;
    }
}
