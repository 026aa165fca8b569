package com.ixdedor.util;

/**
 * Two values kept together, read through the public first and second fields. It is an
 * android.util.Pair, so Printer and equals treat it like one.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

	public Pair(F first, S second) {
		super(first, second);
	}
}
