/*
 * Hashtable of headers keyed by label; add replaces an earlier header with the same label, and a
 * null label fails because Hashtable rejects null keys.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import java.util.Enumeration;
import java.util.Hashtable;

public class Headers extends Hashtable<String, Header> {
	private static Logger logger = Logger.getLogger(Headers.class);

	public Headers(int size) {
		super(size);
	}

	public void add(Header header) {
		put(header.getLabel(), header);
	}

	/**
	 * With a String argument this overload checks labels, whereas Hashtable.contains(Object)
	 * checks values.
	 */
	public boolean contains(String headerName) {
		return this.containsKey(headerName);
	}

	public Enumeration<Header> iterator() {
		return this.elements();
	}
	
	@Override
	public String toString() {
		return "Headers: " + Printer.print(this) + "}";
	}
}
