/*
 * Integer codes naming blacklist operations: query, insert, delete and check.
 */
package com.quadatec.videochatsdk.api;

public class BlackInfoOperationType {
    public static final int QUERY = 0;
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int CHECK = 3;
}
