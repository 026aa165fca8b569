package com.ixdedor.util;

import com.ixdedor.util.data.LabelValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A mutable URL: the address before '?' plus an ordered list of query arguments. Arguments are
 * kept in their wire form; values added here are URL-encoded (UTF-8, a space becomes '+'), while
 * a parsed URL keeps its query text exactly as given. An argument may be bare ("asc"), without
 * '=' or value. As a CharSequence, and in equals, it is its full string form.
 */
public class Url implements CharSequence {

	private String base;
	/** name and wire value pairs in order; a null value is a bare argument */
	private List<String[]> args = new ArrayList<String[]>();

	/**
	 * Parses the given URL; passing a Url makes an independent copy.
	 */
	public Url(CharSequence url) {
		String s = url.toString();
		int q = s.indexOf('?');
		if (q == -1) {
			base = s;
		} else {
			base = s.substring(0, q);
			for (String part : s.substring(q + 1).split("&")) {
				if (part.length() == 0)
					continue;
				int eq = part.indexOf('=');
				if (eq == -1)
					args.add(new String[] { part, null });
				else
					args.add(new String[] { part.substring(0, eq), part.substring(eq + 1) });
			}
		}
	}

	/**
	 * Appends a bare argument, e.g. "desc".
	 */
	public void addArg(String name) {
		args.add(new String[] { name, null });
	}

	/**
	 * Appends the argument even if one of that name exists; a null value makes it bare.
	 */
	public void addArg(String name, CharSequence value) {
		args.add(new String[] { name, encode(value) });
	}

	public void addArg(String name, int value) {
		addArg(name, "" + value);
	}

	/**
	 * Replaces the value of the first argument of that name and drops any others, or appends the
	 * argument when it is absent. A null value makes it bare.
	 */
	public void setArg(String name, CharSequence value) {
		String[] found = null;
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i)[0].equals(name)) {
				if (found == null)
					found = args.get(i);
				else
					args.remove(i--);
			}
		}
		if (found == null)
			addArg(name, value);
		else
			found[1] = encode(value);
	}

	public void setArg(String name, int value) {
		setArg(name, "" + value);
	}

	/**
	 * Removes every argument of that name; nothing happens when there is none.
	 */
	public void removeArg(String name) {
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i)[0].equals(name))
				args.remove(i--);
		}
	}

	public boolean hasArg(String name) {
		return find(name) != null;
	}

	/**
	 * The first value of that argument as an int, or -1 when it is absent, bare or not a number.
	 */
	public int getArgValueInt(String name) {
		String[] arg = find(name);
		return arg == null ? -1 : GenUtils.parseInt(arg[1]);
	}

	/**
	 * The query arguments in order, as label name and value in wire form (as they appear in
	 * toString); a bare argument has the value "".
	 */
	public List<LabelValue> getArgList() {
		List<LabelValue> result = new ArrayList<LabelValue>(args.size());
		for (String[] arg : args)
			result.add(new LabelValue(arg[0], arg[1] == null ? "" : arg[1]));
		return result;
	}

	/**
	 * The OAuth 1.0 base string URI: lower-case scheme and host, the port only when it is not the
	 * scheme's default (80 for http, 443 for https), then the path (at least "/"), no query. For
	 * example "HTTP://Example.com:80/a/b?x=1" gives "http://example.com/a/b".
	 */
	public String getNormalisedUrl() {
		int schemeEnd = base.indexOf("://");
		if (schemeEnd == -1)
			return base;
		String scheme = base.substring(0, schemeEnd).toLowerCase(Locale.US);
		int pathStart = base.indexOf('/', schemeEnd + 3);
		String authority = pathStart == -1 ? base.substring(schemeEnd + 3) : base.substring(schemeEnd + 3, pathStart);
		String path = pathStart == -1 ? "/" : base.substring(pathStart);
		authority = authority.toLowerCase(Locale.US);
		if ((scheme.equals("http") && authority.endsWith(":80")) || (scheme.equals("https") && authority.endsWith(":443")))
			authority = authority.substring(0, authority.lastIndexOf(':'));
		return scheme + "://" + authority + path;
	}

	private String[] find(String name) {
		for (String[] arg : args) {
			if (arg[0].equals(name))
				return arg;
		}
		return null;
	}

	private static String encode(CharSequence value) {
		return value == null ? null : GenUtils.urlEncode(value.toString());
	}

	/**
	 * The full URL, e.g. "http://host/Products/?filter=Latest&page=2".
	 */
	@Override
	public String toString() {
		if (args.isEmpty())
			return base;
		StringBuilder sb = new StringBuilder(base).append('?');
		for (int i = 0; i < args.size(); i++) {
			if (i > 0)
				sb.append('&');
			sb.append(args.get(i)[0]);
			if (args.get(i)[1] != null)
				sb.append('=').append(args.get(i)[1]);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Url && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int length() {
		return toString().length();
	}

	@Override
	public char charAt(int index) {
		return toString().charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return toString().subSequence(start, end);
	}
}
