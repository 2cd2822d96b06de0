package com.jalvivio.client.android.api;

/**
 * A region defined as a circle (center and radius in meters), which the app watches as a
 * geofence.
 */
public class GeoRegions extends Region {
	private Coordinates center;
	private double radius;

	public Coordinates getCenter() { return center; }
	public void setCenter(Coordinates center) { this.center = center; }
	public double getRadius() { return radius; }
	public void setRadius(double radius) { this.radius = radius; }
}
