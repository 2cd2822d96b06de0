package com.jalvivio.client.android.api;

import java.util.List;

/**
 * The regions of the program, as getRegionDefinitions returns them.
 */
public class RegionDefinitions {
	private List<GeoRegions> geoRegions;

	public List<GeoRegions> getGeoRegions() { return geoRegions; }
	public void setGeoRegions(List<GeoRegions> geoRegions) { this.geoRegions = geoRegions; }
}
