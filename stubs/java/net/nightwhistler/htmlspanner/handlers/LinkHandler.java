/*
 * Small working replacement of HtmlSpanner's LinkHandler (net.nightwhistler.htmlspanner.handlers),
 * written from its callers in ReaderActivityPager.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * Makes the text of an a element a link to its href. Without an href, or without text, nothing
 * is set.
 */
public class LinkHandler extends TagNodeHandler {

	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
		String href = node.getAttributeByName("href");
		if (href != null && end > start) {
			builder.setSpan(new URLSpan(href), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
