/*
 * Small working replacement of HtmlSpanner's FontFamilySpan (net.nightwhistler.htmlspanner.spans),
 * written from its callers in ReaderActivityPager.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import net.nightwhistler.htmlspanner.FontFamily;

/**
 * Draws its text in a font family, optionally bold and/or italic. A style the typeface lacks is
 * faked, as android.text.style.StyleSpan does.
 */
public class FontFamilySpan extends MetricAffectingSpan {

	private final FontFamily fontFamily;
	private boolean bold;
	private boolean italic;

	public FontFamilySpan(FontFamily fontFamily) {
		this.fontFamily = fontFamily;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		Typeface typeface = Typeface.create(fontFamily.getTypeface(), style);
		int fake = style & ~typeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
