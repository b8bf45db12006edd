package com.quadatec.stvpush.aidl;

import com.quadatec.stvpush.aidl.CtrlCallBack;

interface CtrlService {
    int register(String name, CtrlCallBack cb);
    void unregister(String name);
}
