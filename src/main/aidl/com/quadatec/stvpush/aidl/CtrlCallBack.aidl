package com.quadatec.stvpush.aidl;

interface CtrlCallBack {
    String handle(String cmd);
}
