/*
 * Holds the app's custom permission name as a constant string.
 */
package com.jalvivio.client.android.app;

public final class Manifest {
    
	public static final class permission {
        public static final String C2D_MESSAGE="com.jalvivio.client.android.app.blackfinn.permission.C2D_MESSAGE";
    }
}
