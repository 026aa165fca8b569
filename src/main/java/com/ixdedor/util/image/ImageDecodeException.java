/*
 * Checked exception that carries only a detail message, with no cause.
 */
package com.ixdedor.util.image;

public class ImageDecodeException extends Exception {
	public ImageDecodeException(String detailMessage) {
		super(detailMessage);
	}
}
