package com.melvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.melvavan.Const;
import com.melvavan.R;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.handlers.LinkHandler;

import org.htmlcleaner.TagNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTextTest {

	@Test
	public void chapterHtmlBecomesStyledText() {
		// Set up as the reader does: headings and links wrapped so their ids become anchors.
		final List<String> anchors = new ArrayList<String>();
		HtmlSpanner spanner = new HtmlSpanner();
		spanner.registerHandler("a", new Anchor(new LinkHandler(), anchors));
		spanner.registerHandler("h1", new Anchor(spanner.getHandlerFor("h1"), anchors));

		Spanned text = spanner.fromHtml("<?xml version='1.0'?><html><head><title>T</title><style>p{}</style></head>"
				+ "<body><h1 id='ch1'>Chapter  One</h1>\n<p>It was <b>dark</b> &amp;\n   cold.<br/>Very&#160;cold.</p>"
				+ "<p>See <a href='#ch1' id='back'>the start</a>.</p>\n</body></html>");

		assertEquals("Chapter One\n\nIt was dark & cold.\nVery\u00a0cold.\n\nSee the start.", text.toString());
		assertEquals("[ch1@0, back@49]", anchors.toString());
		StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals(2, bold.length);
		assertEquals("Chapter One", spanOf(text, bold[0]));
		assertEquals(Typeface.BOLD, bold[1].getStyle());
		assertEquals("dark", spanOf(text, bold[1]));
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals("the start", spanOf(text, links[0]));
		assertEquals("#ch1", links[0].getURL());
	}

	@Test
	public void volumeKeysTurnPagesOnlyWhenTheSettingIsOn() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertFalse(Const.isVolumeKeyPageTurner(ctx));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_vol_page", true).commit();
		assertTrue(Const.isVolumeKeyPageTurner(ctx));

		// The settings screen offers that very key.
		boolean offered = false;
		XmlResourceParser xml = ctx.getResources().getXml(R.xml.preferences);
		for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
			offered |= e == XmlResourceParser.START_TAG
					&& "pref_vol_page".equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key"));
		}
		assertTrue(offered);
	}

	private static String spanOf(Spanned text, Object span) {
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	private static class Anchor extends TagNodeHandler {
		private final TagNodeHandler wrapped;
		private final List<String> anchors;

		Anchor(TagNodeHandler wrapped, List<String> anchors) {
			this.wrapped = wrapped;
			this.anchors = anchors;
		}

		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
			anchors.add(node.getAttributeByName("id") + "@" + start);
			wrapped.handleTagNode(node, builder, start, end, stack);
		}
	}
}
