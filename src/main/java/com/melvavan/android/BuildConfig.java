package com.melvavan.android;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
