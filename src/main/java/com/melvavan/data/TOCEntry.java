package com.melvavan.data;

/**
 * A top-level table of contents entry of an EPUB: its number (from 0, in book order), title and
 * the href the reader jumps to.
 */
public class TOCEntry {

	final int index;
	final String text;
	final String url;

	public TOCEntry(int index, String text, String url) {
		this.index = index;
		this.text = text;
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public String getURL() {
		return url;
	}
}
