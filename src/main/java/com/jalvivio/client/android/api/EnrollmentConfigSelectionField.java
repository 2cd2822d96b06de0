package com.jalvivio.client.android.api;

/**
 * An enrollment field answered by choosing one of its values.
 */
public class EnrollmentConfigSelectionField extends EnrollmentConfigField {
	private EnrollmentConfigSelectionFieldValues[] values;

	public EnrollmentConfigSelectionFieldValues[] getValues() { return values; }
	public void setValues(EnrollmentConfigSelectionFieldValues[] values) { this.values = values; }
}
