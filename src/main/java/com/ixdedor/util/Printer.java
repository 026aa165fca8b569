/*
 * Turns objects into readable debug strings. print(Object) dispatches on the runtime type to typed
 * overloads, and these call back into it for elements of lists, maps, arrays, JSON values, bundles
 * and cache entries, so nested structures come out as multi-line or indented trees. The inline
 * variants join elements with commas instead of newlines. Further helpers format stack traces,
 * files and directories, views, touch events and HTTP responses. The only shared state is the
 * logger.
 */
package com.ixdedor.util;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdedor.util.data.LabelValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer {
	private static Logger		logger	= Logger.getLogger(Printer.class);

	/**
	 * Checks run in order and the first match wins: LayoutParams is tested before View, and Map
	 * covers any Map. Types with an overload but no branch here, such as Intent, Bundle, Bitmap or
	 * MotionEvent, fall through to toString plus class name. Null input returns null, not a
	 * string.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String print(Object obj) {
		return obj == null ? null 
				: obj instanceof List ? print((List) obj)
				: obj instanceof Map ? print((Map) obj, "\n")
				: obj instanceof Object[] ? print((Object[]) obj)
				: obj instanceof int[] ? print((int[]) obj)
				: obj instanceof char[] ? print((char[]) obj)				
				: obj instanceof File ? print((File)obj)
				: obj instanceof Header ? print((Header)obj)
				: obj instanceof android.util.Pair ? print((android.util.Pair) obj)
				: obj instanceof LabelValue ? print((LabelValue)obj)
				: obj instanceof HttpResponse ? print((HttpResponse)obj)
				: obj instanceof JSONArray ? print((JSONArray) obj)
				: obj instanceof JSONObject ? print((JSONObject) obj)
				: obj instanceof ViewGroup.LayoutParams ? print((ViewGroup.LayoutParams) obj)
				: obj instanceof View ? print((View) obj)
				: obj instanceof LruCache ? print((LruCache) obj)
				: obj.toString() + " (" + obj.getClass() + ")";
	}

	/**
	 * Only Hashtable gets map handling here; other maps fall to toString. int[] uses the
	 * multi-line-free print(int[]) rather than printInline(int[]).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String printInline(Object obj) {
		return obj == null ? null : 
			obj instanceof List ? printInline((List) obj)
			: obj instanceof Hashtable ? print((Hashtable) obj, ", ")
			: obj instanceof Object[] ? printInline((Object[]) obj)
			: obj instanceof int[] ? print((int[]) obj)
			: obj.toString() + " (" + obj.getClass() + ")";
	}
	
	/**
	 * Each element is read with getJSONObject, so a number, string or nested array in the list
	 * throws JSONException. That error is written in place of the element and the loop continues.
	 */
	private static String print(JSONArray list) {
		String result = "\nJSONArray(";
		if (list == null) {
			result += "null)";
		} else {
			result += list.length() + "):";
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject o = list.getJSONObject(i);
					result += "\n[" + i + "]=" + print(o);
				} catch(JSONException e) {
					logger.warn(e.getMessage());
					result += "\n[" + i + "]= [" + e + "]";
				}	
			}
		}
		return result;	
	}

	@SuppressWarnings("unchecked")
	public static String print(JSONObject hash) {
		String result = "\nJSONObject(";
		String div = "\n";
		if (hash == null) {
			result += "null)";
		} else {
			result += hash.length() + "):";
			Iterator<String> keys = hash.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				try {
					result += div + "[" + key + "]="
							+ print(hash.get(key));
				} catch(Exception e) {
					logger.warn(e.getMessage(), e);
					result += div + "[" + key + "]= [" + e + "]";
				}
			}
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String print(List list) {
		String result = "List(";
		if (list == null) {
			result += "null)";
		} else {
			result += list.size() + "):";
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				result += "\n[" + i + "]=" + print(o);
			}
		}
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	private static String print(LruCache cache) {
		StringBuilder r = new StringBuilder();
		Map snap = cache.snapshot();
		Iterator keys = snap.keySet().iterator();
		int i = 0;
		while(keys.hasNext()) {
			Object key = keys.next();
			r.append("\n[").append(i++).append("]: (");
			r.append(key).append("): ");
			r.append(print(snap.get(key)));
		}
		return "\ncache(" + cache.size() + "): created(" + cache.createCount() + ") evicted(" + 
				cache.evictionCount() + ") hit(" + cache.hitCount() + ") miss(" + cache.missCount()
				+ ") contents: " + r.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String printInline(List list) {
		String result = "List(";
		if (list == null) {
			result += "null)";
		} else {
			result += list.size() + "):";
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				if (i != 0) {
					result += ",";
				}
				result += print(o);
			}
		}
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	public static String print(Map hash, String div) {
		String result;
		if (hash == null) {
			result = "Map: null";
		} else {
			result = "Map[" + hash.getClass() + "](";
			result += hash.size() + "):";
			Set keys = hash.keySet();
			Iterator it = keys.iterator();
			while(it.hasNext()) {
				Object key = it.next();
				result += div + "[" + key + "]="
						+ print(hash.get(key));
			}
		}
		return result;
	}

	public static String print(Object[] list) {
		return print(list, 0);
	}

	/**
	 * Null elements are skipped entirely but the indices of the rest are kept, so gaps show. Only
	 * nested Object[] get the deeper indent; other values reset to print(Object)'s own layout.
	 */
	public static String print(Object[] list, int indent) {
		String result = "\nArray(";
		if (list == null) {
			result += "null)";
		} else {
			result += list.length + "):";
			for (int i = 0; i < list.length; i++) {
				Object o = list[i];
				if (o != null) {
					result += "\n" + pad(indent) + "[" + i + "]=";
					if (o instanceof Object[]) {
						result += print((Object[]) o, indent + 1);
					} else {
						result += print(o);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null elements are skipped. The comma is tied to the index, not to what has been printed, so
	 * a null first element leaves the next value with a leading comma.
	 */
	public static String printInline(Object[] list) {
		String result = "\nObject[](";
		if (list == null) {
			result += "null)";
		} else {
			result += list.length + "):";
			for (int i = 0; i < list.length; i++) {
				Object o = list[i];
				if (o != null) {
					if (i != 0) {
						result += ",";
					}
					if (o instanceof Object[]) {
						result += printInline((Object[]) o);
					} else {
						result += print(o);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Not reached from printInline(Object); that path uses print(int[]).
	 */
	public static String printInline(int[] list) {
		String result = "\nint[](";
		if (list == null) {
			result += "null)";
		} else {
			result += list.length + "):";
			for (int i = 0; i < list.length; i++) {
				int o = list[i];
				if (i != 0) {
					result += ",";
				}
				result += o;
			}
		}
		return result;
	}

	public static String print(int[] list) {
		return print(list, 0, list.length);
	}

	/**
	 * When the window runs past the end, start is pulled back so the window ends at the array's
	 * end. Example: length 10, start 8, len 5 gives start 5, lim 10, and values 5 to 9. The range
	 * label uses start + len, so with length 3 and len 5 it reads (0-5) while three values print.
	 */
	public static String print(int[] list, int start, int len) {
		String result = "int[";
		if (list == null) {
			result += "null]";
		} else {
			result += list.length + "]";
			if (start + len > list.length) {
				start = Math.max(0, list.length - len);
			}
			int lim = Math.min(start + len, list.length);
			if (!((start == 0) && (len == list.length))) {
				result += " (" + start + "-" + (start + len) + ")";
			}
			result += ": ";
			for (int i = start; i < lim; i++) {
				int o = list[i];
				if (i != start) {
					result += ", ";
				}
				result += o;
			}
		}
		return result;
	}
	public static String print(char[] list) {
		return print(list, 0, list.length);
	}

	/**
	 * Same windowing rules as the int[] version; chars are appended as characters, not codes.
	 */
	public static String print(char[] list, int start, int len) {
		String result = "char[";
		if (list == null) {
			result += "null]";
		} else {
			result += list.length + "]";
			if (start + len > list.length) {
				start = Math.max(0, list.length - len);
			}
			int lim = Math.min(start + len, list.length);
			if (!((start == 0) && (len == list.length))) {
				result += " (" + start + "-" + (start + len) + ")";
			}
			result += ": ";
			for (int i = start; i < lim; i++) {
				char o = list[i];
				if (i != start) {
					result += ", ";
				}
				result += o;
			}
		}
		return result;
	}


	/**
	 * One tab per indent level.
	 */
	private static String pad(int indent) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < indent; i++) {
			result.append("\t");
		}
		return result.toString();
	}

	/**
	 * Throwing and catching an exception gets the current stack without a debugger. Only msg and
	 * the numbered frames are logged; the exception's own message with the thread name is not.
	 */
	public static void printStack(String msg) {
		try {
			throw new Exception("Stack trace: " + msg + " ("
					+ Thread.currentThread() + ")");
		} catch (Exception e) {
			logger.info(msg);
			StackTraceElement[] elems = e.getStackTrace();
			for (int i = 0; i < elems.length; i++) {
				StackTraceElement elem = elems[i];
				logger.info("[" + i + "]: " + elem);
			}
		}
	}

	/**
	 * Same technique as printStack, but the result is returned; frame 0 is getStack itself. msg is
	 * also logged on entry.
	 */
	public static String getStack(String msg) {
		logger.info(msg);
		try {
			throw new Exception("");
		} catch (Exception e) {
			StringBuilder result = new StringBuilder();
			result.append(msg).append(" (").append(Thread.currentThread()).append(")");
			StackTraceElement[] elems = e.getStackTrace();
			for (int i = 0; i < elems.length; i++) {
				StackTraceElement elem = elems[i];
				result.append("\n[").append(i).append("]: ").append(elem.toString());
			}
			return result.toString(); 
		}
	}

	public static String print(File file) {
		return print(file, 0);
	}
		
	/**
	 * Directories recurse with one more tab per level. listFiles returns null when a directory
	 * cannot be read, which ends that branch early. A missing file replaces the result rather than
	 * appending, though the result is empty at that point either way.
	 */
	public static String print(File file, int indent) {
		String result = "";
		if (file == null) {
			result += "File: null";
		} else if (!file.exists()) {
			result = "File: " + file.getPath() + " does not exist";
		} else if (file.isDirectory()) {
			result += "Directory: " + file.getName(); 
			int childIndent = indent + 1; 
			File[] contents = file.listFiles();
			if (contents == null) {
				return result + " (cannot be listed)";
			}
			result += " (" + contents.length + " files): ";
			for (int index = 0; index < contents.length; index++) {
				File content = contents[index];
				result += "\n" + pad(childIndent) + "[" + index + "]=";
				result += print(content, childIndent);
			}
		} else {
			result += "File: " + file.getName();
		}
		return result;
	}
	public static String print(android.util.Pair p) {
		return p == null ? "Pair: null"
				: "Pair: first(" + p.first + ") second(" + p.second + ")";
	}

	/**
	 * Extra values go through print(Object), so arrays and lists inside the bundle are expanded.
	 */
	public static String print(Intent intent) {
		String result;
		if (intent == null) {
			result = "Intent: null";
		} else {
			result = "Intent: " + intent.toString();
			Bundle b = intent.getExtras();
			if (b != null && !b.isEmpty()) {
				result += "\nExtras: ";
				Set<String> keys = b.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					result += "\nkey(" + key + ") val(" + print(b.get(key))
							+ ")";
				}
			}
		}
		return result;
	}

	/**
	 * Null and empty bundles print the same. The value's class is shown beside each non-null
	 * value.
	 */
	public static String print(Bundle b) {
		String result = "Bundle: ";
		if (b == null || b.isEmpty()) {
			result += "(Empty)";
		} else {
			Set<String> keys = b.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object obj = b.get(key);
				if (obj == null) {
					result += "\nkey(" + key + ") val(null)";
				} else {
					result += "\nkey(" + key + ") val(" + print(obj)
							+ ") type(" + obj.getClass() + ")";
				}
			}
		}
		return result;
	}

	/**
	 * Subclasses supply the string form for one type E.
	 */
	public static abstract class PrintPolicy<E> {
		public abstract String print(E obj);
	}
	
	public static String print(Header h) {
		return "Header " + h.getName() + ": " + h.getValue();
	}
	
	/**
	 * A value that throws is logged and shown as Unknown, so one bad attribute does not stop the
	 * listing.
	 */
	public static String print(AttributeSet att) {
		String result = "AttributeSet: " + att.getAttributeCount();
		for(int i = 0; i < att.getAttributeCount(); i++) {
			String name = att.getAttributeName(i);
			String value = "Unknown";
			try {
				value = att.getAttributeValue(i);
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			result += "\nname(" + name + ") value(" + value + ")";
		}
		return result;
	}
	
	/**
	 * Iterates only the indices actually set in the array; getIndex maps position i to the
	 * attribute index passed to getString.
	 */
	public static String print(TypedArray att) {
		String result = "TypedArray: " + att.getIndexCount();
		for(int i = 0; i < att.getIndexCount(); i++) {
			int index = att.getIndex(i);
			String value = "Unknown";
			try {
				value = att.getString(index);
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			result += "\nindex(" + index + ") value(" + value + ")";
		}
		return result;
	}
	
	public static String print(Bitmap bmp) {
		String result = "Bitmap: ";
		if (bmp == null) {
			result += "null";
		} else {
			result += "size: " + bmp.getWidth() + "x" + bmp.getHeight();
		}
		return result;
	}

	/**
	 * ViewGroup is tested first so containers print as trees; a TextView shows its text, and any
	 * other view shows its id.
	 */
	public static String print(View v) {
		return (v instanceof ViewGroup) ? print((ViewGroup)v)
				: v instanceof TextView ? "TextView: " + ((TextView)v).getText() + " (visibility: " + v.getVisibility() + ")"
				: (v.toString() + "[id: " + v.getId() + "] (visibility: " + v.getVisibility() + ")");
	}
	
	public static String print(ViewGroup vg) {
		return print(vg, 0);	
	}
	
	/**
	 * Null children are skipped but indices kept; nested groups get one more tab of indent.
	 */
	public static String print(ViewGroup vg, int indent) {
		String result = "\n" + (vg == null ? null : vg.getClass()) + " (";
		if (vg == null) {
			result += "null)";
		} else {
			result += vg.getChildCount();
			result += " - visibility: " + vg.getVisibility();
			result += "):";
			for (int i = 0; i < vg.getChildCount(); i++) {
				View o = vg.getChildAt(i);
				if (o != null) {
					result += "\n" + pad(indent) + "[" + i + "]=";
					if (o instanceof ViewGroup) {
						result += print((ViewGroup) o, indent + 1);
					} else {
						result += print(o);
					}
				}
			}
		}
		return result;
	}
	
	public static String print(ViewGroup.LayoutParams p) {
		String result = "LayoutParams: ";
		if (p == null) {
			result += "null";
		} else {
			result += " (" + p.getClass() + ") ";
			result += "w(" + p.width + ") h(" + p.height + ")";
		}
		return result;
	}
	
	/**
	 * The switch uses getAction, not the masked action, so pointer actions that carry index bits
	 * land in the default branch. The fixed-width labels keep the following fields aligned across
	 * log lines. Each pointer is listed with its id and coordinates cut to int.
	 */
	public static String print(MotionEvent event) {
		String result = "MotionEvent: " + event.getX() + "x" + event.getY() + " (" + event.getAction() +
				"/" + event.getActionMasked() + ")";
		result += " Motion: ";
		switch(event.getAction()) {
		case MotionEvent.ACTION_MOVE: result += "Move      "; break;
		case MotionEvent.ACTION_DOWN: result += "Down      "; break;
		case MotionEvent.ACTION_UP: result += "Up        "; break;
		default: result += "Unknown(" + event.getAction() + "/" + event.getActionMasked() + ")";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(result);
		sb.append("  orig press: ").append(new Date(event.getDownTime()).toTime(true));
		for(int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#").append(i);
			sb.append("(pid ").append(event.getPointerId(i));  
			sb.append(")=").append((int)event.getX(i));  
			sb.append(",").append((int)event.getY(i));
			if (i+1 < event.getPointerCount()) {
				sb.append(";");
			}
		}
		return sb.toString();
	}
	
	public static String print(LabelValue o) {
		StringBuilder r = new StringBuilder();
		r.append("LabelValue(").append(o.getLabel()).append(": ").append(o.getValue()).append(")");
		return r.toString();
	}

	/**
	 * The opening parenthesis is left open; printFully closes it after the body.
	 */
	public static String print(HttpResponse response) {
		StringBuilder r = new StringBuilder();
		r.append("HttpResponse(");
		r.append("ResponseCode: ").append(response.getStatusLine().getStatusCode());
		r.append("\nReason: ").append(response.getStatusLine().getReasonPhrase());
		return r.toString();
	}
	
	/**
	 * Reads the whole entity body into memory. Any failure, including a response with no entity,
	 * is written as the body text instead of thrown.
	 */
	public static String printFully(HttpResponse response) {
		StringBuilder r = new StringBuilder();
		r.append(print(response));
		try {
			r.append("\nBody: ").append(makeString(response.getEntity().getContent()));
		} catch(Exception e) {
			r.append("\nBody: ").append(e.toString());
		}
		r.append(")");
		return r.toString();
	}

	/**
	 * Reads until read returns -1, using the platform default charset. The stream is not closed
	 * here.
	 */
	private static String makeString(InputStream is) throws IOException {
		InputStreamReader r = new InputStreamReader(is);
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n = 0;
		while (n >= 0) {
		  n = r.read(buffer, 0, buffer.length);
		  if (n > 0) {
		    sb.append(buffer, 0, n);
		  }
		}
		return sb.toString();
	}
}
