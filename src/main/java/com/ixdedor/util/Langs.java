package com.ixdedor.util;

import android.content.Context;

import com.ixdedor.util.android.I2hApplication;

public class Langs {
	
	private static Logger logger = Logger.getLogger(Langs.class);
	
	/**
	 * Convenience pointer to {@link Context#getString(int)}. If the context is
	 * <code>null</code> the application context is used.
	 * 
	 * @param ctx
	 * @param strID
	 * @return the String resource for the given id.
	 */
	public static String get(Context ctx, int strID) {
		// A null context falls back to the application context.
		Context c = ctx == null ? I2hApplication.getI2hApplication() : ctx;
		return c.getString(strID);
	}
	
	/**
	 * A convenience replacement method to handling text replacements. The
	 * argument may be a <code>String[]</code> or an <code>int[]</code>, whose
	 * values replace {0},{1},{2}... in order, or any other object, whose
	 * String form replaces {0}.
	 * <p>
	 * Placeholders without a matching argument are left alone.
	 *
	 * @param ctx
	 * @param strID
	 * @param arg
	 * @return
	 */
	public static String get(Context ctx, int strID, Object arg) {
		String result = get(ctx, strID);		
		
		// parse for appropriate parameter type
		if (arg instanceof String[]) {
			// Only String[] and int[] are spread over {0},{1}…. Any other array, Integer[]
			// included, goes through toString() as one value for {0}.
			result = get(result, (String[]) arg);
		}
		else if (arg instanceof int[]) {
			result = get(result, (int[]) arg);
		}	
		else
			result = get(result, makeStr(arg));
		
		return result;
	}
	
	/**
	 * A convenience replacement method to handling multiple text replacements.
	 * The String forms of the arguments replace {0} and {1}.
	 *
	 * @param context       to the {@link I2hApplication}
	 * @param stringID      the String resource id
	 * @param arg           the argument to add to the String ID
	 * @param arg2 the argument to add to the String ID
	 * @return the replaced String
	 */
	public static String get(Context context, int stringID, Object arg, Object arg2) {
		String result = get(context, stringID);
		result = get(result, new String[] {makeStr(arg), makeStr(arg2)});
		return result;
	}
	
	/**
	 * A convenience replacement method to handling multiple text replacements.
	 * The String forms of the arguments replace {0}, {1} and {2}.
	 *
	 * @param ctx
	 * @param strID
	 * @param arg
	 * @param arg2
	 * @param arg3
	 * @return
	 */
	public static String get(Context ctx, int strID, Object arg, Object arg2, Object arg3) {
		String result = get(ctx, strID);
		
		result = get(result, new String[] {makeStr(arg), makeStr(arg2), makeStr(arg3)});
		
		return result;
	}
	
	/**
	 * This method converts the passed in value to a String by calling
	 * <code>'value.toString()'</code>.
	 * 
	 * @param obj
	 * @return
	 */
	private static String makeStr(Object obj) {
		// obj must not be null: toString() is called on it directly.
		return obj.toString();
	}
	
	private static String get(String text, String parameter) {
		return TextUtils.replace(text, "{" + 0 + "}", parameter);
	}
	
	private static String get(String text, String[] args) {
		String result = text;
		
		// Keys are replaced one after another. An argument that contains "{1}" is itself replaced
		// in the next pass: {"{1}","x"} turns "{0}" into "x".
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}", 
			str = args[i];
			
			result = TextUtils.replace(result, key, str);
		}
		
		return result;
	}

	private static String get(String text, int[] args) {
		String result = text;
		
		for (int i = 0; i < args.length; i++) {
			// Each int is turned into text with "" + value, so -3 gives "-3".
			String key = "{" + i + "}", str = "" + args[i];
			result = TextUtils.replace(result, key, str);
		}
		
		return result;
	}

}
