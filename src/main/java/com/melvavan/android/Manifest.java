/*
 * Names the app's C2D_MESSAGE permission used for GCM push.
 */
package com.melvavan.android;

public final class Manifest {
	/** GCM Push permissions */
	public final static class permission {
		public final static String C2D_MESSAGE = "com.melvavan.android.permission.C2D_MESSAGE";
	}
}
