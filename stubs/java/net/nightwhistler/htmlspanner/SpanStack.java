/*
 * Small working replacement of HtmlSpanner's SpanStack (net.nightwhistler.htmlspanner), written
 * from its callers in ReaderActivityPager, which only pass it on between handlers.
 */
package net.nightwhistler.htmlspanner;

/**
 * Handed to every TagNodeHandler call of one fromHtml run. The handlers of this replacement set
 * their spans on the builder directly, so it carries nothing.
 */
public class SpanStack {
}
