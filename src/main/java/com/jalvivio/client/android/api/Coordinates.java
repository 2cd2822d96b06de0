package com.jalvivio.client.android.api;

/**
 * A point given by latitude and longitude.
 */
public class Coordinates {
	private double latitude;
	private double longitude;

	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
}
