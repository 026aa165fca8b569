package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK (com.google.ads): the ad source that AdListener callbacks
 * name. No ad is ever served here.
 */
public interface Ad {
}
