/*
 * Maps package names to CtrlCallBack instances in a static HashMap. put, get, remove and
 * containsKey wrap the map. The field starts non-null, so the null checks matter only if it is
 * ever set to null.
 */
package com.quadatec.stvpush.manager;

import com.quadatec.stvpush.aidl.CtrlCallBack;

import java.util.HashMap;
import java.util.Map;

public class CtrlManager {

    private static Map<String, CtrlCallBack> sCallbacks = new HashMap<String, CtrlCallBack>();

    public static boolean containsKey(String pkgName) {
        if (null != sCallbacks) {
            return sCallbacks.containsKey(pkgName);
        }
        return false;
    }

    public static CtrlCallBack get(String pkgName) {
        if (null != sCallbacks) {
            return sCallbacks.get(pkgName);
        }
        return null;
    }

    public static void put(String pkgName, CtrlCallBack callback) {
        if (null == sCallbacks) {
            sCallbacks = new HashMap<String, CtrlCallBack>();
        }
        // A second put for the same package replaces the earlier callback.
        sCallbacks.put(pkgName, callback);
    }

    public static CtrlCallBack remove(String pkgName) {
        if (null != sCallbacks) {
            // Returns the removed callback, or null when the package had none.
            return sCallbacks.remove(pkgName);
        }
        return null;
    }
}
