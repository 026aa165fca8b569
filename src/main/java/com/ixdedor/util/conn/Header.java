/*
 * Holds one header label with its first value, and keeps the full value list only when there is
 * more than one value.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;

import java.util.List;

public class Header extends LabelValue {
	private static Logger logger = Logger.getLogger(Header.class);

	public Header(CharSequence label, CharSequence value) {
		super(label, value);
	}

	List<String> values;

	/**
	 * allow multiple values
	 * 
	 * @param label
	 * @param value
	 */
	public Header(CharSequence label, List<String> value) {
		// For ["a","b"] the value is "a" and values keeps both, so numValues is 2; for ["a"]
		// values stays null, getValues returns null, and numValues is 1.
		super(label, extractFirst(value));
		if (value != null && value.size() > 1)
			values = value;
	}

	private static String extractFirst(List<String> list) {
		if (list == null || list.size() == 0)
			return null;

		return list.get(0);
	}

	public int numValues() {
		// With no list, a null or empty value counts as zero values.
		if (values == null)
			return value != null && !value.equals("") ? 1 : 0;

		return values.size();
	}

	public List<String> getValues() {
		return values;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Header - ");
		sb.append(getLabel()).append(": ");
		if (values != null) {
			sb.append(Printer.printInline(values));
		}else{
		sb.append(getValue());
		}
		return sb.toString();
	}
}
