/*
 * Holds the reader's text size, colour mode, line spacing and margins, maps them to preset indexes
 * and colours, and persists them as one separator-joined string. load() reads the stored string
 * through Data and fills each field via loadString(), falling back to a default per field. save()
 * writes saveString() back under the same key. Fields stay unset until loadString() or the setters
 * run, so margin-based methods need one of those first.
 */
package com.melvavan.ui;

import android.content.Context;
import android.graphics.Color;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

import java.util.List;

public class ReaderSettings {
	/**
	 * Separates the five fields in saveString() and is the delimiter loadString() splits on.
	 */
	public static final String SEP = "|";
	private static Logger logger = Logger.getLogger(ReaderSettings.class);

	public static int[] TEXT_SIZES_DP = { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30 };
	/**
	 * A pair of margins in dp. equals compares both values, which lets getMarginIndex match a
	 * loaded margin to a preset even though loadString builds a new instance.
	 */
	public static class Margins {
		int horizontalMarginDP, verticalMarginDP;
		public Margins(int horizontal, int vertical) {
			this.horizontalMarginDP = horizontal;
			this.verticalMarginDP = vertical;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Margins margins = (Margins) o;

			if (horizontalMarginDP != margins.horizontalMarginDP) return false;
			if (verticalMarginDP != margins.verticalMarginDP) return false;

			return true;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Margins");
			sb.append("{horizontalMarginDP=").append(horizontalMarginDP);
			sb.append(", verticalMarginDP=").append(verticalMarginDP);
			sb.append('}');
			return sb.toString();
		}
	}
	/**
	 * Presets addressed by setMarginIndex and getMarginIndex; a position in this array is what
	 * those indexes mean.
	 */
	public static Margins[] MARGIN_PRESETS = new Margins[] {
			new Margins(10, 10),
			new Margins(15, 15),
			new Margins(20, 20)
	};
	public static final int MODE_WHITE = 1;
	public static final int MODE_BLACK = 2;
	public static final int MODE_SEPIA = 3;

	/**
	 * Line spacing multipliers addressed by setLineSpacingIndex and matched by
	 * getLineSpacingIndex.
	 */
	float[] LINE_SPACINGS = { 1f, 1.3f, 1.6f, 2.0f };

	// application defaults
	int textSizeDefault = 18;
	int colourModeDefault = MODE_WHITE;
	int horizMarginDefault = 10;
	int vertMarginDefault = 10;
	float lineSpacingDefault = 1;

	// data
	int textSize;
	int colourMode;
	float lineSpacing;
	Margins margin;

	// ========================= accessors =========================================================
	public int getTextSizeSP() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public static int[] getFontSizesDP() {
		return TEXT_SIZES_DP;
	}

	public int getColourMode() {
		return colourMode;
	}

	public void setColourMode(int colourMode) {
		this.colourMode = colourMode;
	}

	/**
	 * Unknown modes fall through to a white page, the same as MODE_WHITE; getTextColour follows
	 * the same pattern.
	 */
	public int getPageColour() {
		switch (colourMode) {
		case MODE_BLACK:
			return Color.BLACK;
		case MODE_SEPIA:
			return 0xFFE3CEB0;
		case MODE_WHITE:
		default:
			return Color.WHITE;
		}
	}

	public int getTextColour() {
		switch (colourMode) {
		case MODE_BLACK:
			return Color.LTGRAY;
		case MODE_SEPIA:
			return 0xFF473020;
		case MODE_WHITE:
		default:
			return Color.BLACK;
		}
	}

	/**
	 * Returns the preset position whose dp values equal the current margin, or -1 for a margin
	 * that matches no preset. For example, a loaded 15|15 margin gives 1.
	 */
	public int getMarginIndex() {
		Margins current = getMargin();
		for (int i = 0; i < MARGIN_PRESETS.length; i++) {
			Margins margins = MARGIN_PRESETS[i];
			if (margins.equals(current)) return i;
		}
		return -1;
	}

	/**
	 * The index must lie within MARGIN_PRESETS, or the array access throws.
	 */
	public void setMarginIndex(int index) {
		setMargin(MARGIN_PRESETS[index]);
	}

	public Margins getMargin() {
		return margin;
	}

	public void setMargin(Margins margin) {
		this.margin = margin;
	}

	public float getHorizMarginPx(Context ctx) {
		return GenUtils.convertDpToPixel(margin.horizontalMarginDP, ctx);
	}

	public float getVertMarginPx(Context ctx) {
		return GenUtils.convertDpToPixel(margin.verticalMarginDP, ctx);
	}

	public float getLineSpacingMultiplier() {
		return lineSpacing;
	}

	public void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setLineSpacingIndex(int index) {
		setLineSpacing(LINE_SPACINGS[index]);
	}

	/**
	 * Exact float equality works for saved values because Float.toString in saveString and
	 * Float.parseFloat in loadString round-trip to the same float. Any value not among the presets
	 * gives -1.
	 */
	public int getLineSpacingIndex() {
		for (int i = 0; i < LINE_SPACINGS.length; i++) {
			if (lineSpacing == LINE_SPACINGS[i]) return i;
		}
		return -1;
	}

	// ========================= signature, persistence ===========================================
	// a string that changes whenever any of the settings changes
	public String getSignature() {
		// Joins the fields with dots, using Margins.toString. For example, size 18, 10/10 margins,
		// spacing 1 and white mode give 18.Margins{horizontalMarginDP=10,
		// verticalMarginDP=10}.1.0.1.
		return getTextSizeSP()+"."+ getMargin()+"."+getLineSpacingMultiplier()+"."+getColourMode();
	}

	public static final String KEY_READ_SETTINGS = "ReadSettings";

	public static ReaderSettings load(Context ctx) {
		Data d = new Data(ctx);
		String settingsString = d.getString(KEY_READ_SETTINGS, null);
		ReaderSettings result = new ReaderSettings();
		result.loadString(settingsString);
		if (logger.isDebug()) logger.debug("loaded settings: "+result);
		return result;
	}

	public void save(Context ctx) {
		Data d = new Data(ctx);
		String settingsString = saveString();
		d.set(KEY_READ_SETTINGS, settingsString);
		if (logger.isDebug()) logger.debug("saved settings: "+settingsString);
	}

	/**
	 * Token positions must match saveString(): colour mode, line spacing, text size, then
	 * horizontal and vertical margin. Each missing or unparseable token takes its own default, so
	 * a string with only two tokens keeps those two values and defaults the rest.
	 */
	public void loadString(String str) {
		List<String> toks = GenUtils.split(str, SEP);
		setColourMode(extractInt(toks, 0, colourModeDefault));
		setLineSpacing(extractFloat(toks, 1, lineSpacingDefault));
		setTextSize(extractInt(toks, 2, textSizeDefault));
		int hmargin = extractInt(toks, 3, horizMarginDefault);
		int vmargin = extractInt(toks, 4, vertMarginDefault);
		setMargin(new Margins(hmargin, vmargin));
	}

	/**
	 * Produces, for example, 1|1.3|18|10|10 for white mode, 1.3 spacing, size 18 and 10dp margins.
	 * It needs margin to be set.
	 */
	public String saveString() {
		StringBuilder r = new StringBuilder();
		r.append(getColourMode()).append(SEP);
		r.append(getLineSpacingMultiplier()).append(SEP);
		r.append(getTextSizeSP()).append(SEP);
		r.append(getMargin().horizontalMarginDP).append(SEP);
		r.append(getMargin().verticalMarginDP);
		return r.toString();
	}

	/**
	 * Returns the parsed token when index i exists, otherwise defValue. A parse failure is logged
	 * and also yields defValue.
	 */
	private int extractInt(List<String> toks, int i, int defValue) {
		try {
			if (toks != null && toks.size() >i) {
				defValue = Integer.parseInt(toks.get(i));
			}
		} catch (NumberFormatException e) {
			logger.warn(e.getMessage(), e);
		}
		return defValue;
	}

	private float extractFloat(List<String> toks, int i, float defValue) {
		try {
			if (toks != null && toks.size() >i) {
				defValue = Float.parseFloat(toks.get(i));
			}
		} catch (NumberFormatException e) {
			logger.warn(e.getMessage(), e);
		}
		return defValue;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ReadSettings");
		sb.append("{textSize=").append(textSize);
		sb.append(", colourMode=").append(colourMode);
		sb.append(", margin=").append(margin);
		sb.append(", lineSpacing=").append(lineSpacing);
		sb.append('}');
		return sb.toString();
	}
}
