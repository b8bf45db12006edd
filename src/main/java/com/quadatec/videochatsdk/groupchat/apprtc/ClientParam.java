/*
 * Empty parameter holder; PeerconnectionClientFactory.init stores the instance it receives.
 */
package com.quadatec.videochatsdk.groupchat.apprtc;

public class ClientParam {

    public ClientParam() {

    }
}
