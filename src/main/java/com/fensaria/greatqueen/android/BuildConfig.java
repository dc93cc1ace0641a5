package com.fensaria.greatqueen.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
