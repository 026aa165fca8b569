package com.ixdedor.util.data;

import com.ixdedor.util.GenUtils;

import java.util.Comparator;

/**
 * A display label with a value, both held as strings (null stays null). toString and the
 * CharSequence methods give the label, so a LabelValue shows its label in spinners and hints.
 */
public class LabelValue implements ILabelValue, CharSequence {

	protected String label;
	protected String value;

	public LabelValue() {
	}

	public LabelValue(CharSequence label) {
		this(label, null);
	}

	public LabelValue(CharSequence label, CharSequence value) {
		this.label = label == null ? null : label.toString();
		this.value = value == null ? null : value.toString();
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The value as an int, or -1 when it is missing or not a number.
	 */
	public int getValueInt() {
		return GenUtils.parseInt(value);
	}

	// CharSequence over the label; these throw when the label is null.

	@Override
	public char charAt(int index) {
		return label.charAt(index);
	}

	@Override
	public int length() {
		return label.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return label.subSequence(start, end);
	}

	@Override
	public String toString() {
		return label;
	}

	public String toStringFull() {
		return "LabelValue{label='" + label + "', value='" + value + "'}";
	}

	/**
	 * Orders by label, then by value (case-sensitive, as OAuth parameter sorting needs); a null
	 * sorts before any string.
	 */
	public static class Alphabetizer implements Comparator<LabelValue> {
		@Override
		public int compare(LabelValue lhs, LabelValue rhs) {
			int result = compare(lhs.getLabel(), rhs.getLabel());
			if (result == 0)
				result = compare(lhs.getValue(), rhs.getValue());
			return result;
		}

		private static int compare(String a, String b) {
			if (a == null || b == null)
				return a == b ? 0 : a == null ? -1 : 1;
			return a.compareTo(b);
		}
	}
}
