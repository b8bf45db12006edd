/*
 * Receives LeNet's connection, login and heart-beat events; message callbacks get the stream past
 * its records.
 */
package com.letv.lenet;

import java.io.ByteArrayInputStream;

public interface LeNetEvent {
    void onOpen();
    void onClose(int code, String reason);
    void onLogin(int errno, String errString);
    void onMsg(ByteArrayInputStream in);
    void onImMsg(ByteArrayInputStream in);
    void onHeartBeat();
}
