/*
 * Stores one session string in the SharedPreferences returned by LeInitManager, through a lazily
 * created, synchronized singleton. set saves the session under a single key when the flag is true
 * and overwrites it with an empty string when the flag is false. get reads that key back, and an
 * empty string means nothing is stored or the preferences are unavailable.
 */
package com.quadatec.videochatsdk.call.util;

import android.content.SharedPreferences;

import com.letv.logutil.LogUtils;
import com.quadatec.videochatsdk.manager.LeInitManager;

public class CallMistrust {
    private static LogUtils logUtils = LogUtils.getInstance("videochatsdk", "CallMistrust");



    private static CallMistrust self=null;
    public synchronized static CallMistrust getInstance()
    {
        if (self==null)
        {
            self=new CallMistrust();
        }
        return self;
    }


    public void set(String session,boolean mistrust)
    {
        SharedPreferences sharedPre= LeInitManager.getInstance().getSP();
        if (null==sharedPre)
        {
            return;
        }
        logUtils.d("CallMistrust.set:  session="+session+" mistrust="+mistrust);
        // A false flag stores "" rather than removing the key, so get returns the same value after
        // a clear as it does when nothing was ever set.
        if (mistrust==false)
        {
            session="";
        }
        // commit writes to disk synchronously on the calling thread before returning.
        sharedPre.edit().putString("mistrust_preference",session).commit();


    }

    public String  get()
    {
        SharedPreferences sharedPre=LeInitManager.getInstance().getSP();
        if (null==sharedPre)
        {
            return "";
        }

        return sharedPre.getString("mistrust_preference", "");
    }
}
