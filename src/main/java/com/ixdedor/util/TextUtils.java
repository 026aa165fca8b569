package com.ixdedor.util;

/**
 * Literal (not regex) string helpers. android.text.TextUtils is a different class.
 */
public final class TextUtils {

	private TextUtils() {
	}

	/**
	 * Replaces every occurrence of find, case-sensitively. A null source or an empty find gives
	 * the source back unchanged.
	 */
	public static String replace(String source, String find, String replacement) {
		return replace(source, find, replacement, false, true);
	}

	/**
	 * @param ignoreCase match find in any case
	 * @param all replace every occurrence, or only the first
	 */
	public static String replace(String source, String find, String replacement, boolean ignoreCase, boolean all) {
		if (source == null || find == null || find.length() == 0)
			return source;
		StringBuilder sb = new StringBuilder(source.length());
		int from = 0;
		int i;
		while ((i = indexOf(source, find, from, ignoreCase)) != -1) {
			sb.append(source, from, i).append(replacement);
			from = i + find.length();
			if (!all)
				break;
		}
		return sb.append(source, from, source.length()).toString();
	}

	/**
	 * Removes every occurrence of find.
	 */
	public static String remove(String source, String find) {
		return replace(source, find, "");
	}

	/**
	 * The text between the first start and the first end after it, e.g. "<b>About</b>" with
	 * "<b>" and "</b>" gives "About"; null when either delimiter is missing.
	 */
	public static String getFirstStringBetweenDelims(String source, String start, String end) {
		if (source == null)
			return null;
		int s = source.indexOf(start);
		if (s == -1)
			return null;
		s += start.length();
		int e = source.indexOf(end, s);
		return e == -1 ? null : source.substring(s, e);
	}

	/**
	 * Like String.indexOf, ignoring case; -1 when absent.
	 */
	public static int indexOfIgnoreCase(String source, String find) {
		return indexOf(source, find, 0, true);
	}

	private static int indexOf(String source, String find, int from, boolean ignoreCase) {
		if (!ignoreCase)
			return source.indexOf(find, from);
		for (int i = from; i <= source.length() - find.length(); i++) {
			if (source.regionMatches(true, i, find, 0, find.length()))
				return i;
		}
		return -1;
	}
}
