/*
 * Stand-in for the Facebook SDK's ProfileTracker: told when the current profile changes.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks from construction until stopTracking().
 */
public abstract class ProfileTracker {
	static final List<ProfileTracker> sTrackers = new ArrayList<ProfileTracker>();

	public ProfileTracker() {
		sTrackers.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		sTrackers.remove(this);
	}
}
