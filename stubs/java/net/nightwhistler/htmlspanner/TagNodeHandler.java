/*
 * Small working replacement of HtmlSpanner's TagNodeHandler (net.nightwhistler.htmlspanner),
 * written from its callers in ReaderActivityPager.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

/**
 * Styles the text of one kind of HTML element. HtmlSpanner calls it once per element, after the
 * element's content has been appended.
 */
public abstract class TagNodeHandler {

	private HtmlSpanner spanner;

	/**
	 * @param node the element
	 * @param builder the text built so far
	 * @param start offset in builder where the element's text begins
	 * @param end offset in builder where it ends; equal to start for an empty element such as img
	 * @param spanStack shared by all handler calls of one fromHtml run
	 */
	public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack);

	/**
	 * The HtmlSpanner this handler was registered with.
	 */
	public HtmlSpanner getSpanner() {
		return spanner;
	}

	void setSpanner(HtmlSpanner spanner) {
		this.spanner = spanner;
	}
}
