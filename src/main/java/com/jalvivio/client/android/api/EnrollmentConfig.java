package com.jalvivio.client.android.api;

import java.util.List;

/**
 * The enrollment configuration of a card template: its extra (custom) fields, in order.
 */
public class EnrollmentConfig {
	private List<EnrollmentConfigField> config;

	public List<EnrollmentConfigField> getConfig() { return config; }
	public void setConfig(List<EnrollmentConfigField> config) { this.config = config; }
}
