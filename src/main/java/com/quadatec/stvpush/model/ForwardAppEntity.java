/*
 * A plain holder for one forward app's package name, service id and SDK version, set and read
 * through getters and setters that do no checks.
 */
package com.quadatec.stvpush.model;

public class ForwardAppEntity {

	private String packageName;
	private String serviceId;
	private int sdkVersion;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
}
