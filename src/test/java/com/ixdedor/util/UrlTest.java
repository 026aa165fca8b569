/*
 * Checks how Url handles query args: parsed args keep their encoded form and order, added values
 * get encoded, setArg replaces an arg, a copy is independent, and getNormalisedUrl lowercases the
 * scheme and host and drops the default port and the query.
 */
package com.ixdedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixdedor.util.data.LabelValue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {

	@Test
	public void parsesArgsAndKeepsTheirWireForm() {
		// The search value holds an encoded '&' and a '+', yet it stays one arg and prints back
		// unchanged.
		String s = "http://h/Products/?filter=Latest&search=a+b%26c&page=3&asc";
		Url u = new Url(s);
		assertEquals(s, u.toString());
		assertEquals(3, u.getArgValueInt("page"));
		// absent and bare args read as -1
		assertEquals(-1, u.getArgValueInt("pagesize"));
		assertEquals(-1, u.getArgValueInt("asc"));
		assertTrue(u.hasArg("asc"));
		assertFalse(u.hasArg("genre"));

		List<LabelValue> args = u.getArgList();
		assertEquals(4, args.size());
		// Args keep their order, so index 1 is search and index 3 is the bare asc, whose value
		// reads as the empty string.
		assertEquals("search", args.get(1).getLabel());
		assertEquals("a+b%26c", args.get(1).getValue());
		assertEquals("", args.get(3).getValue());
	}

	@Test
	public void setAddAndRemoveArgs() {
		Url u = new Url("http://h/entities/");
		u.addArg("search", "war & peace");
		u.addArg("desc");
		u.setArg("page", 1);
		u.setArg("page", 2);
		// The space and '&' of the added value become '+' and %26, the bare desc prints without
		// '=', and the second setArg replaced page rather than adding another.
		assertEquals("http://h/entities/?search=war+%26+peace&desc&page=2", u.toString());

		// a copy is independent, and equality is by the full string
		Url copy = new Url(u);
		copy.removeArg("page");
		copy.removeArg("missing");
		assertEquals("http://h/entities/?search=war+%26+peace&desc", copy.toString());
		assertNotEquals(u, copy);
		u.removeArg("page");
		assertEquals(u, copy);
		assertEquals(u.hashCode(), copy.hashCode());
	}

	@Test
	public void normalisedUrlIsTheOAuthBaseUri() {
		assertEquals("http://example.com/a/b", new Url("HTTP://Example.COM:80/a/b?x=1").getNormalisedUrl());
		// A missing path becomes '/', and only the scheme's default port is dropped: port 8123 in
		// the next case stays.
		assertEquals("https://example.com/", new Url("https://example.com:443").getNormalisedUrl());
		assertEquals("http://127.0.0.1:8123/Users/5", new Url("http://127.0.0.1:8123/Users/5?page=1").getNormalisedUrl());
	}
}
