package com.melvavan.externals;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
