package com.jalvivio.client.android.api;

/**
 * A free-text enrollment field; maxLength 0 means no limit.
 */
public class EnrollmentConfigEntryField extends EnrollmentConfigField {
	private int maxLength;

	public int getMaxLength() { return maxLength; }
	public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
}
