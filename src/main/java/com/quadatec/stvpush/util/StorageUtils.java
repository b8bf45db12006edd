/*
 * Resolves and creates the app's working folders on external storage, and deletes file trees.
 * getAppDir builds the root folder and caches it, but only while external media is mounted. The
 * log, crash and database getters each add a subfolder to that root and create it. Each getter
 * returns null until the root has been resolved.
 */
package com.quadatec.stvpush.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
  private static String sAppDir;
  private static String sLogDir;
  private static String sCrashDir;
  private static String sDbDir;
  private static String sExternalPath = null;

  /**
   * del dir
   * 
   * @param saveDir save the dir
   */
  public static boolean delDir(File file, boolean saveDir) {
    // Recurses depth first and passes saveDir down, so with saveDir true every folder in the tree
    // stays and only files are removed. A null argument and a file that does not exist both count
    // as success. Any deletion in the tree that fails makes the result false.
    boolean state = true;

    if (null == file) {
      return true;
    }

    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (File child : files) {
          state &= delDir(child, saveDir);
        }
      }

      if (!saveDir) {
        state = file.delete();
      }
    } else {
      state = !file.exists() || file.delete();
    }

    return state;
  }

  public static String getStorageDir() {
    return sExternalPath;
  }

  public static String getAppDir() {
    // The root is stored only once media is mounted. Until then nothing is cached, so every call
    // checks again, and a null return means there is no usable storage.
    if (sAppDir == null) {
      //check the sdcard state
      if (Environment.MEDIA_MOUNTED
          .equals(Environment.getExternalStorageState())) {
        String externalPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        //set the storage dir
        sAppDir = externalPath + ".PushCom/";

        File file = new File(sAppDir);
        if (!file.exists() || !file.isDirectory()) {
          //create the app dir
          file.mkdirs();
        }
      }
    }

    return sAppDir;
  }

  public static String getLogDir() {
    if (null != getAppDir()) {
      // The path is rebuilt and the folder created again on every call rather than cached, so a
      // folder removed by delDir comes back on the next lookup.
      sLogDir = getAppDir() + "log/";
      File file = new File(sLogDir);
      if (!file.exists() || !file.isDirectory()) {
        //create the log dir
        file.mkdirs();
      }
    }

    return sLogDir;
  }

  public static String getCrashDir() {
    if (null != getAppDir()) {
      // Same pattern as getLogDir: rebuilt and created on each call while the root exists.
      sCrashDir = getAppDir() + "crash/";
      File file = new File(sCrashDir);
      if (!file.exists() || !file.isDirectory()) {
        //create the crash dir
        file.mkdirs();
      }
    }
    return sCrashDir;
  }

  public static String getDbDir() {
    if (null != getAppDir()) {
      // Same pattern as getLogDir, for the databases subfolder.
      sDbDir = getAppDir() + "databases/";
      File file = new File(sDbDir);
      if (!file.exists() || !file.isDirectory()) {
        //create the databases dir
        file.mkdirs();
      }
    }

    return sDbDir;
  }
}
