/*
 * Small working replacement of HtmlSpanner (net.nightwhistler.htmlspanner.HtmlSpanner), written
 * from its callers in ReaderActivityPager, on the real HtmlCleaner (org.htmlcleaner).
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import net.nightwhistler.htmlspanner.handlers.LinkHandler;
import net.nightwhistler.htmlspanner.spans.CenterSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SpecialEntity;
import org.htmlcleaner.TagNode;

/**
 * Turns HTML into styled text. Runs of white space collapse to one space as a browser shows them;
 * br starts a new line, block elements (div, li, ...) start and end their own line, and p and
 * h1-h6 are also followed by an empty line, the last one too. The text of head, style, script and
 * title is left out. Styling comes from the handler registered for each tag name: b/strong, i/em,
 * u, h1-h6, a and center have default handlers, and registerHandler replaces them or adds others.
 */
public class HtmlSpanner {

	private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("div", "li", "ul", "ol",
			"blockquote", "pre", "table", "tr", "center", "hr", "body"));

	private static final Set<String> PARAGRAPHS = new HashSet<String>(Arrays.asList("p", "h1", "h2", "h3",
			"h4", "h5", "h6"));

	private static final Set<String> HIDDEN = new HashSet<String>(Arrays.asList("head", "style", "script",
			"title"));

	private final Map<String, TagNodeHandler> handlers = new HashMap<String, TagNodeHandler>();

	private final Map<String, FontFamily> fonts = new HashMap<String, FontFamily>();

	public HtmlSpanner() {
		registerHandler("b", new StyleHandler(Typeface.BOLD));
		registerHandler("strong", new StyleHandler(Typeface.BOLD));
		registerHandler("i", new StyleHandler(Typeface.ITALIC));
		registerHandler("em", new StyleHandler(Typeface.ITALIC));
		registerHandler("u", new UnderlineHandler());
		float[] headerSizes = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};
		for (int i = 0; i < headerSizes.length; i++) {
			registerHandler("h" + (i + 1), new HeaderHandler(headerSizes[i]));
		}
		registerHandler("a", new LinkHandler());
		registerHandler("center", new CenterHandler());
	}

	/**
	 * Makes handler style every element with this tag name from now on.
	 */
	public void registerHandler(String tagName, TagNodeHandler handler) {
		handler.setSpanner(this);
		handlers.put(tagName, handler);
	}

	/**
	 * The handler registered for the tag name, or null.
	 */
	public TagNodeHandler getHandlerFor(String tagName) {
		return handlers.get(tagName);
	}

	/**
	 * The font family of that name, made once and then reused.
	 */
	public FontFamily getFont(String name) {
		FontFamily font = fonts.get(name);
		if (font == null) {
			font = new FontFamily(Typeface.create(name, Typeface.NORMAL));
			fonts.put(name, font);
		}
		return font;
	}

	/**
	 * Parses the HTML (a whole document or a fragment) and returns its text with the spans the
	 * handlers set.
	 */
	public Spannable fromHtml(String html) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpanStack spanStack = new SpanStack();
		append(new HtmlCleaner().clean(html), builder, spanStack);
		return builder;
	}

	private void append(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
		String name = node.getName();
		if (HIDDEN.contains(name)) {
			return;
		}
		boolean paragraph = PARAGRAPHS.contains(name);
		boolean block = paragraph || BLOCKS.contains(name);
		if (block) {
			startLine(builder);
		}
		int start = builder.length();
		for (Object child : (List<?>) node.getChildren()) {
			if (child instanceof TagNode) {
				append((TagNode) child, builder, spanStack);
			} else if (child instanceof ContentNode) {
				appendText(((ContentNode) child).getContent().toString(), builder, "pre".equals(name));
			}
		}
		if ("br".equals(name)) {
			builder.append('\n');
		}
		TagNodeHandler handler = handlers.get(name);
		if (handler != null) {
			handler.handleTagNode(node, builder, start, builder.length(), spanStack);
		}
		if (block) {
			startLine(builder);
		}
		if (paragraph && builder.length() > 0 && !endsWith(builder, "\n\n")) {
			builder.append('\n');
		}
	}

	/**
	 * Appends text with its entities decoded. Outside pre, white space collapses to one space, and
	 * none is put at the start of a line.
	 */
	private void appendText(String text, SpannableStringBuilder builder, boolean preformatted) {
		String decoded = decodeEntities(text);
		if (preformatted) {
			builder.append(decoded);
			return;
		}
		StringBuilder out = new StringBuilder(decoded.length());
		boolean space = builder.length() == 0 || isSpace(builder.charAt(builder.length() - 1));
		for (int i = 0; i < decoded.length(); i++) {
			char c = decoded.charAt(i);
			if (isSpace(c)) {
				if (!space) {
					out.append(' ');
				}
				space = true;
			} else {
				out.append(c);
				space = false;
			}
		}
		builder.append(out);
	}

	/**
	 * Ends the current line unless the text is empty or already at a line start; a space left at
	 * the end of the line is dropped.
	 */
	private static void startLine(SpannableStringBuilder builder) {
		int length = builder.length();
		if (length > 0 && builder.charAt(length - 1) == ' ') {
			builder.delete(length - 1, length);
			length--;
		}
		if (length > 0 && builder.charAt(length - 1) != '\n') {
			builder.append('\n');
		}
	}

	private static boolean endsWith(SpannableStringBuilder builder, String s) {
		int length = builder.length();
		return length >= s.length() && builder.subSequence(length - s.length(), length).toString().equals(s);
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
	}

	/**
	 * HtmlCleaner leaves entities as written: numeric ones, the five XML ones and the named HTML
	 * ones it knows are replaced by their character; unknown ones stay as they are.
	 */
	static String decodeEntities(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int semi = c == '&' ? text.indexOf(';', i) : -1;
			String decoded = semi > i + 1 && semi - i <= 12 ? decodeEntity(text.substring(i + 1, semi)) : null;
			if (decoded == null) {
				out.append(c);
				i++;
			} else {
				out.append(decoded);
				i = semi + 1;
			}
		}
		return out.toString();
	}

	private static String decodeEntity(String name) {
		if (name.startsWith("#")) {
			try {
				boolean hex = name.startsWith("#x") || name.startsWith("#X");
				int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		if ("amp".equals(name)) {
			return "&";
		} else if ("lt".equals(name)) {
			return "<";
		} else if ("gt".equals(name)) {
			return ">";
		} else if ("quot".equals(name)) {
			return "\"";
		} else if ("apos".equals(name)) {
			return "'";
		}
		SpecialEntity entity = SpecialEntity.getEntity(name);
		return entity == null ? null : String.valueOf(entity.getCharacter());
	}

	private static void setSpan(SpannableStringBuilder builder, Object span, int start, int end) {
		if (end > start) {
			builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static class StyleHandler extends TagNodeHandler {
		private final int style;

		StyleHandler(int style) {
			this.style = style;
		}

		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
			setSpan(builder, new StyleSpan(style), start, end);
		}
	}

	private static class UnderlineHandler extends TagNodeHandler {
		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
			setSpan(builder, new UnderlineSpan(), start, end);
		}
	}

	/**
	 * Bold text, larger by the given factor.
	 */
	private static class HeaderHandler extends TagNodeHandler {
		private final float size;

		HeaderHandler(float size) {
			this.size = size;
		}

		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
			setSpan(builder, new StyleSpan(Typeface.BOLD), start, end);
			setSpan(builder, new RelativeSizeSpan(size), start, end);
		}
	}

	private static class CenterHandler extends TagNodeHandler {
		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
			setSpan(builder, new CenterSpan(), start, end);
		}
	}
}
