package com.ixdedor.util;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
