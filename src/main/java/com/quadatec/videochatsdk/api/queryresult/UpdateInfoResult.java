/*
 * Status values for an info update; unlike its siblings, it has no ERROR_JSON case.
 */
package com.quadatec.videochatsdk.api.queryresult;

public enum UpdateInfoResult {
    OK, ERROR_NETWORK,
    ERROR_PARAM, ERROR_UNKNOWN, URL_NULL
}
