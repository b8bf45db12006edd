/*
 * String keys for call and control types, shared as public constants.
 */
package com.quadatec.videochatsdk.constant;

public class KeyConstant {

    public static final String KEY_TYPE_CALL = "type_call";
    public static final String KEY_TYPE_CONTROL = "type_control";

}
