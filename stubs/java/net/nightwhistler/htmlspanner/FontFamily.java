/*
 * Small working replacement of HtmlSpanner's FontFamily (net.nightwhistler.htmlspanner), written
 * from its callers in ReaderActivityPager (through HtmlSpanner.getFont and FontFamilySpan).
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;

/**
 * A font, as HtmlSpanner.getFont returns it for a font name, and the typeface drawn for it.
 */
public class FontFamily {

	private final Typeface typeface;

	public FontFamily(Typeface typeface) {
		this.typeface = typeface;
	}

	public Typeface getTypeface() {
		return typeface;
	}
}
