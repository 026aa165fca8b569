package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK (com.google.ads): only the error code an AdView reports when
 * no ad came.
 */
public class AdRequest {
	/**
	 * Why no ad was received. The stand-in only ever reports NO_FILL.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
