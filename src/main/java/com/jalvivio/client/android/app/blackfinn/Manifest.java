/*
 * Holds the app's C2D_MESSAGE permission name as a single string constant.
 */
package com.jalvivio.client.android.app.blackfinn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalvivio.client.android.app.blackfinn.permission.C2D_MESSAGE";
    }
}
