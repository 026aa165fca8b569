/*
 * Declares one callback that receives a selected genre string and returns a boolean.
 */
package com.melvavan.fragments;

public interface GenreEnabled {

	boolean genreSelected(String genre);

}
