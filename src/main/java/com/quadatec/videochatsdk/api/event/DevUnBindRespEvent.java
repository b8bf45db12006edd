/*
 * Device unbind reply holding one result: a pass, an invalid or expired token, a parameter error
 * or a database error.
 */
package com.quadatec.videochatsdk.api.event;

public class DevUnBindRespEvent {
    public DevUnBindResult result;

    public enum DevUnBindResult {
        UNBIND_CHECK_PASS,
        UNBIND_TOKEN_INVALID,
        UNBIND_TOKEN_EXPIRE,
        UNBIND_PARAM_ERROR,
        UNBIND_DB_ERROR
    }
}
