/*
 * Two device kinds that a call can target: phone and TV.
 */
package com.quadatec.videochatsdk.api;

public enum CallDevType {
    PHONE,
    TV
}
