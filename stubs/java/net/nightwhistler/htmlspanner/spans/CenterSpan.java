/*
 * Small working replacement of HtmlSpanner's CenterSpan (net.nightwhistler.htmlspanner.spans),
 * written from its callers in ReaderActivityPager.
 */
package net.nightwhistler.htmlspanner.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

/**
 * Centres the lines it covers.
 */
public class CenterSpan implements AlignmentSpan {

	@Override
	public Layout.Alignment getAlignment() {
		return Layout.Alignment.ALIGN_CENTER;
	}
}
