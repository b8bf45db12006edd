/*
 * Adds callbacks for chat messages on top of the base events: transmit replies, sync replies and
 * pushed messages.
 */
package com.letv.lesignal.event;

import com.letv.lesignal.LeProtoSignal;

public interface LeImSignalEvent extends LeSignalEvent {
    void onLeCMTransmitResponse(LeProtoSignal.ChatMessageTransmitResponse oChatMessageTransmitResponse);
    void onLeCMSyncResponse(LeProtoSignal.ChatMessageSyncResponse oChatMessageSyncResponse);
    void onLeCMPush(LeProtoSignal.ChatMessagePush oChatMessagePush);
}
