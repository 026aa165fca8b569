package com.ixdedor.util.ui;

/**
 * Told when a view has shrunk its text, so views that should match can follow.
 */
public interface ShrinkListener {
	/**
	 * @param size the new text size in pixels
	 */
	void shrink(float size);
}
