/*
 * Plain set of public settings; unset fields default to null, -1 or false.
 */
package com.quadatec.videochatsdk.api;

public class InitParams {
    public String userData = null;
    public String url = null;
    public int platform = -1;
    public boolean isLeDev = false;
    public String devRegions = null;
    @Deprecated
    public boolean useShortConnection = false;
}
