package com.melvavan.data;

import java.util.List;

import org.json.JSONObject;

/**
 * A story genre, e.g. {"Id":3,"Name":"Horror"}. It reads as its name wherever text is expected
 * (spinners, subtitles, search hints), and equals another genre or a String of the same name.
 */
public class Genre extends EtherIDObject implements CharSequence {

	/**
	 * Begins with '(' so that sorting by name keeps it ahead of every real genre, at index 0.
	 */
	private static final String ALL_GENRES_NAME = "(All Genres)";

	/**
	 * Id 0, so isEmpty() is true and no genre argument is sent for it.
	 */
	private static final Genre ALL_GENRES = new Genre(0, ALL_GENRES_NAME);

	long id;
	String name;

	private Genre(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Genre(JSONObject json, JSONRefCache cache) {
		id = getLong("Id", json, -1);
		name = getString("Name", json);
	}

	/**
	 * The entry standing for no genre filter, put first in every genre list.
	 */
	public static Genre getAllGenres() {
		return ALL_GENRES;
	}

	/**
	 * The name of getAllGenres(), the same String instance on every call.
	 */
	public static String getAllGenreString() {
		return ALL_GENRES_NAME;
	}

	/**
	 * True when the name selects no genre: null, blank or the all-genres name.
	 */
	public static boolean isEmpty(String genreName) {
		return genreName == null || genreName.trim().length() == 0 || ALL_GENRES_NAME.equals(genreName);
	}

	/**
	 * Joins the names with ", ", e.g. "Horror, Poetry"; a null list gives "".
	 */
	public static String printGenres(List<Genre> genres) {
		StringBuilder result = new StringBuilder();
		if (genres != null) {
			for (Genre genre : genres) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append(genre.getName());
			}
		}
		return result.toString();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Genres are equal by name, and a String (or other text) equals the genre of that name.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Genre) {
			return name == null ? ((Genre) o).name == null : name.equals(((Genre) o).name);
		}
		return o instanceof CharSequence && name != null && name.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	public int length() {
		return name.length();
	}

	public char charAt(int index) {
		return name.charAt(index);
	}

	public CharSequence subSequence(int start, int end) {
		return name.subSequence(start, end);
	}
}
