/*
 * Name/value pair whose name is fixed at construction, while setValue can replace the value.
 */
package com.torteren.datacenter.aidl;

/**
 * HTTP请求参数(名称/值)
 */
public class HttpParam {
	private String name;
	private String value;

	public HttpParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
