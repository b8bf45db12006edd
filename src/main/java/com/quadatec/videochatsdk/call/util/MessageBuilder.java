/*
 * Builds the JSON text messages for a signalling channel. Each static method fills a fresh
 * JSONObject with an "id" that names the message type, adds that message's fields, and returns the
 * serialized string. A JSONException is printed and whatever was put so far is returned. The
 * private constructor keeps the class from being instantiated.
 */
package com.quadatec.videochatsdk.call.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class MessageBuilder {

    private MessageBuilder(){}

    public static String register(String name) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", "register");
            // org.json's put with a null value removes the key, so a null name produces a message
            // with only "id".
            obj.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    public static String candidate(IceCandidate candidate) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", "onIceCandidate");
            // The candidate's sdpMid, sdpMLineIndex and sdp are copied under the same key names.
            obj.put("sdpMid", candidate.sdpMid);
            obj.put("sdpMLineIndex", candidate.sdpMLineIndex);
            obj.put("sdp", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * All three strings are sent as given; the SDP offer text is embedded as a plain JSON string.
     */
    public static String call(String to, String from, String sdpOffer) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", "call");
            obj.put("to", to);
            obj.put("from", from);
            obj.put("sdpOffer", sdpOffer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String stop() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", "stop");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * response goes out unchanged under the key "callResponse", next to the answer SDP.
     */
    public static String incomingCallResponse(String from, String response, String sdpAnswer) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", "incomingCallResponse");
            obj.put("from", from);
            obj.put("callResponse", response);
            obj.put("sdpAnswer", sdpAnswer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String getMembers() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", "getMembers");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String detectCallee(String callee) {
        JSONObject obj = new JSONObject();
        try {
            // The message id is "detect", which differs from the method name, and the target goes
            // under "callee".
            obj.put("id", "detect");
            obj.put("callee", callee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }


}
