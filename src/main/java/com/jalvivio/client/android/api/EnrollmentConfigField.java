package com.jalvivio.client.android.api;

/**
 * One configured enrollment field: its name (e.g. "custom1"), its type ("entry" or "selection")
 * and the label shown to the guest.
 */
public class EnrollmentConfigField {
	private String field;
	private String type;
	private String label;

	public String getField() { return field; }
	public void setField(String field) { this.field = field; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
