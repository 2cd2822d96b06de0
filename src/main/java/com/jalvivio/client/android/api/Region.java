package com.jalvivio.client.android.api;

/**
 * A region of the program, named by its code; the region a regionEvent reports.
 */
public class Region {
	private String code;
	private String name;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
