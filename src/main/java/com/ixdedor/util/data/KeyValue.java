/*
 * Pairs a label and a value with an optional array of extra strings, and round-trips them through
 * a SEP-separated string with saveString and load. As a CharSequence it reads as its label, so
 * charAt, length and subSequence all act on getLabel.
 */
package com.ixdedor.util.data;

import android.net.Uri;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

import java.util.Arrays;
import java.util.List;

public class KeyValue extends LabelValue implements CharSequence, ILabelValue
{
    private static Logger logger = Logger.getLogger(KeyValue.class);

    public final static String SEP = "|";

    /**
     * Extra strings stored after the value when saved; a null array is written as the single token
     * null.
     */
    String[] extra;


    public KeyValue() {
    }

    public KeyValue(String label) {
        super(label);
    }

    public KeyValue(String label, String value) {
        // The cast picks the single-string constructor, so extra becomes a one-element array
        // holding null.
        this(label, value, (String) null);
    }

    public KeyValue(String label, String value, String extra) {
        super(label, value);
        this.extra = new String[]{extra};
    }

    public KeyValue(String label, String value, String[] extra) {
        super(label, value);
        this.extra = extra;
    }

    /**
     * Stores the number as its decimal string; extra stays null.
     */
    public KeyValue(String label, int value) {
        super(label, "" + value);
    }

    public static KeyValue load(String kvs) {
        KeyValue result = new KeyValue();
        result.loadString(kvs);
        return result;
    }

    /**
     * Reads label, then value, then the remaining tokens as extra. The literal "null" stands for a
     * null field, and the value is decoded as saveString encoded it. For example "a|b|x|y" gives
     * label a, value b and extra [x, y].
     */
    public void loadString(String str) {
        // Fewer than two tokens make extract throw IndexOutOfBoundsException from toks.get.
        List<String> toks = GenUtils.split(str, SEP);

        setLabel(extract(toks, 0));
        setValue(Uri.decode(extract(toks, 1)));
        extra = extractArray(toks, 2);
    }

    private String extract(List<String> toks, int index) {
        String result = toks.get(index);
        if ("null".equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Returns an empty array when no tokens follow start, and returns null as soon as any token is
     * the literal null, dropping the rest.
     */
    private String[] extractArray(List<String> toks, int start) {
        String[] result = new String[toks.size() - start];
        String val;
        for (int i = start; i < toks.size(); i++) {

            val = toks.get(i);
            if ("null".equals(val)) {
                result = null;
                break;
            }
            result[i - start] = val;
        }
        return result;
    }


    // ==============================================

    public String saveString() {
        String result = getLabel() + SEP + Uri.encode(getValue());       // encoded, so a SEP in the value stays in it
        // Extra items are appended unencoded, each after one SEP; a null extra becomes "|null", so
        // loadString reads extra back as null.
        if (extra != null) {
            for (int i = 0; i < extra.length; i++) {
                result += SEP + extra[i];
            }
        } else {
            result += SEP + "null";
        }

        return result;
    }

    public String[] getExtra() {
        return extra;
    }

    @Override
    public int getValueInt() {
        return GenUtils.parseInt(getValue());
    }

    public int getExtraInt() {
        return getExtraInt(0);
    }

    /**
     * Parses the extra at index; a null extra array or an index past its end throws.
     */
    public int getExtraInt(int index) {
        return GenUtils.parseInt(getExtra()[index]);
    }


    // ==============================================
    // String stuff

    public char charAt(int index) {
        return getLabel().charAt(index);
    }

    public int length() {
        return getLabel().length();
    }

    public CharSequence subSequence(int start, int end) {
        return getLabel().subSequence(start, end);
    }

    @Override
    public String toStringFull() {
        final StringBuffer sb = new StringBuffer();
        sb.append("KeyValue");
        sb.append("{label='").append(label).append('\'');
        sb.append(", value='").append(value).append('\'');
        sb.append(", extra=").append(extra == null ? "null" : Arrays.asList(extra).toString());
        sb.append('}');
        return sb.toString();
    }
}
