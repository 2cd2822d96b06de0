package com.jalvivio.client.android.app.blackfinn;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
