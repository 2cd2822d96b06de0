/*
 * Stand-in for the Facebook SDK's Profile: the public profile of the signed-in user.
 */
package com.facebook;

/**
 * A user's public profile. Changing the current profile tells every running ProfileTracker.
 */
public final class Profile {
	static Profile sCurrentProfile;

	private final String mFirstName;
	private final String mMiddleName;
	private final String mLastName;
	private final String mName;

	public Profile(String firstName, String middleName, String lastName, String name) {
		mFirstName = firstName;
		mMiddleName = middleName;
		mLastName = lastName;
		mName = name;
	}

	public static Profile getCurrentProfile() {
		return sCurrentProfile;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile oldProfile = sCurrentProfile;
		sCurrentProfile = profile;
		if (oldProfile != profile) {
			for (ProfileTracker tracker : ProfileTracker.sTrackers.toArray(new ProfileTracker[0])) {
				tracker.onCurrentProfileChanged(oldProfile, profile);
			}
		}
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getName() {
		return mName;
	}
}
