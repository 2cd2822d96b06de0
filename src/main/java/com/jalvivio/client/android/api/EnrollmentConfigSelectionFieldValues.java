package com.jalvivio.client.android.api;

/**
 * One choice of a selection field: the code sent back and the label shown.
 */
public class EnrollmentConfigSelectionFieldValues {
	private String code;
	private String label;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
