package com.ixdedor.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;

/**
 * For utileties that can't find a place anywere else and are not big enough to
 * be sub packages.
 * 
 */
public class GenUtils {

	private static Logger logger = Logger.getLogger(GenUtils.class);

	/**
	 * Checks if a String is whitespace, empty ("") or null.
	 * <p>
	 * Note: this is modified version of what exists org.apache.commons.lang
	 * 
	 * <pre>
	 * StringUtils.isBlank(null)      = true
	 * StringUtils.isBlank(&quot;&quot;)        = true
	 * StringUtils.isBlank(&quot; &quot;)       = true
	 * StringUtils.isBlank(&quot;bob&quot;)     = false
	 * StringUtils.isBlank(&quot;  bob  &quot;) = false
	 * </pre>
	 * 
	 * @param str
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is null, empty or whitespace
	 */
	public static boolean isBlank(CharSequence str) {
		// trim() strips every char up to and including space, so "\t\n " counts as blank.
		if ((str == null) || (str.toString().trim().equals("")))
			return true;

		return false;
	}

	/**
	 * Checks if the sequence passed in contain the same (not case insensitive)
	 * non-null sequence of characters.
	 * 
	 * <pre>
	 * StringUtils.isSame(null, null)      = true
	 * StringUtils.isSame(null, &quot;&quot;)        = false
	 * StringUtils.isSame(&quot;&quot;, null)      = false
	 * StringUtils.isSame(&quot;&quot;, &quot;&quot;)        = true
	 * StringUtils.isSame(&quot; &quot;, &quot;&quot;)       = false
	 * StringUtils.isSame(&quot;bob&quot;, &quot;bob&quot;)     = true
	 * StringUtils.isSame(&quot;  bob  &quot;, &quot;  bob  &quot;) = true
	 * StringUtils.isSame(&quot;b&quot;, &quot;B&quot;) = false
	 * </pre>
	 * 
	 * @param str
	 *            the first char sequence object to check, null allowed
	 * @param compare
	 *            another char sequence to compare to `str`, `null` allowed.
	 * @return <code>true</code> if the `str` and `compare` contain the same
	 *         non-null sequence of characters.
	 */
	public static boolean isSame(CharSequence str, CharSequence compare) {
		// Both null counts as the same, but only one null does not. The comparison is by
		// toString(), so it is case sensitive. A String and a StringBuilder holding the same chars
		// are the same.
		if ((str == null) && (compare == null))
			return true;

		if ((str != null) && (compare != null)) {
			return str.toString().equals(compare.toString());
		}

		return false;
	}

	/**
	 * Returns <code>""</code> if object is <code>null</code> or the String
	 * 'null'.
	 * 
	 * @param value
	 *            that will be checked.
	 * @return <code>""</code> or value.toString()
	 */
	public static String checkNull(Object value) {
		return checkNull(value, "");
	}

	/**
	 * Method checks to see if the String passed in is null or 'null'. If null
	 * the defValue is returned.
	 * 
	 * @param value
	 *            the value to check
	 * @param defValue
	 *            the default value
	 * @return the String passed in or the defValue passed in.
	 */
	public static String checkNull(Object value, String defValue) {
		String result = defValue;

		if (value != null) {
			// Only an exact java.lang.String gets the "null" text check, and it is trimmed, so "
			// null " also yields defValue. Any other type, including a StringBuilder holding
			// "null", is returned through toString().
			if (value.getClass().getName().equals("java.lang.String")) {
				String strValue = (String) value;

				if (!strValue.trim().equals("null")) {
					result = value.toString();
				}

			} else {
				result = value.toString();
			}

		}

		return result;
	}

	/**
	 * A convenience method to handle the {@link UnsupportedEncodingException}
	 * from
	 * {@link URLEncoder#encode(String, String)}.
	 * <p>
	 * <b>Note: since UTF-8 will always be supported - this method never throws
	 * an exception and will return the unencoded string if a problem occurred.</b>
	 * 
	 * @param text
	 *            to encode for a URL.
	 * @return the encoded string or the String that was passed in if the
	 *         encoding failed.
	 */
	public static String urlEncode(String text) {

		try {
			// If the charset is rejected, the unencoded text is returned as it was passed in.
			text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 will always be supported
			logger.error(e.getMessage(), e);
		}

		return text;
	}

	/**
	 * Method takes number of bytes and returns a readable string like this:
	 * "33kB", "44MB", "3.3MB",
	 * <p>
	 * When bytes are less than 10kB - actual bytes are displayed, like so:
	 * "34b".
	 * <p>
	 * When bytes are less than 0 - '--' is returned.
	 * <p>
	 * 
	 * @param numBytes
	 *            to display in a String
	 * @return
	 */
	public static String readableSize(int numBytes) {
		return readableSize((long) numBytes);
	}

	/**
	 * Method takes number of bytes and returns a readable string like this:
	 * "33kB", "44MB", "3.3MB",
	 * <p>
	 * When bytes are less than 10kB - actual bytes are displayed, like so:
	 * "34b".
	 * <p>
	 * When bytes are less than 0 - '--' is returned.
	 * 
	 * @param numBytes
	 *            to display in a String
	 * @return
	 */
	public static String readableSize(long numBytes) {
		String s = null;

		if (numBytes < 0) {
			s = "--";
		} else {
			double dSize = numBytes;
			// Byte counts become sizes in units of 1024: 1572864 bytes is 1536 kB, shown as
			// "1.5MB". A GB starts at 1024*1024 kB.
			dSize = numBytes / 1024.0;
			NumberFormat nf = NumberFormat.getInstance();
			if (dSize >= 1024.0 * 1024.0) {
				float f = (float) dSize / (1024.0f * 1024.0f);
				nf.setMaximumFractionDigits(1);
				s = nf.format(f) + "GB";
			} else if (dSize >= 1024.0) {
				float f = (float) dSize / (1024.0f);
				nf.setMaximumFractionDigits(1);
				s = nf.format(f) + "MB";
			} else {
				// Anything under 10240 bytes is shown as plain bytes, so 10239 gives "10,239b" in
				// a locale with grouping. From 10240 it gives "10kB".
				if (numBytes >= 10240) {
					nf.setMaximumFractionDigits(0);
					s = nf.format(dSize) + "kB";
				} else {
					nf.setMaximumFractionDigits(0);
					s = nf.format(numBytes) + "b";
				}
			}
		}

		return s;
	}

	/**
	 * Method takes number of miliseconds and returns a readable string like
	 * this: "33ms", "44.5s", "3m 10s",
	 * <p>
	 * When milliseconds are less than 0 - '--' is returned.
	 * <p>
	 * 
	 * @param miliseconds
	 *            to display in a String
	 * @return
	 */
	public static String readableTime(long miliseconds) {
		String s = null;

		if (miliseconds < 0) {
			s = "--";
		} else {
			double dTime = miliseconds;
			dTime = miliseconds / 1000.0;

			// Examples: 999 gives "999ms" and 1500 gives "1.5s". Under a minute the seconds come
			// from the double's toString, so 1234 gives "1.234s". From 60000 the seconds are cut
			// off, not rounded, so 61999 gives "1m 1s".
			if (miliseconds < 1000) {
				s = miliseconds + "ms";
			} else if (dTime < 60.0) {
				s = dTime + "s";
			} else {
				long minutes = (long) dTime / 60;
				long secs = (long) dTime % 60;
				s = minutes + "m " + secs + "s";
			}

		}

		return s;
	}

	/**
	 * A convenience method that returns the static value to indicate that the
	 * int value is not known.
	 * <P>
	 * Used for:
	 * <UL>
	 * <LI>loading of integer values when a null String indicates an empty
	 * value.</LI>
	 * <LI>String storing integer values when the integer objects are null</LI>
	 * </UL>
	 * 
	 * @return <CODE>int</CODE> that indicates 'no value' (<CODE>-1</CODE>)
	 */
	public static int getNullIntValue() {
		return -1;
	}

	/**
	 * There are many ways to store and retrieve integer values, especially from
	 * the database. This method has default methods for retrieving values.
	 * <p>
	 * <b>Note:</b> see {@link #getNullIntValue()} to understand the default int
	 * value.
	 * 
	 * @param intObj
	 *            (Integer, String) that can retrieve an int value
	 * @return the integer value represented by the object or
	 *         {@link #getNullIntValue()}
	 */
	public static int parseInt(Object intObj) {
		// Null, an unparsable String, or any type other than String and Integer all give -1. A
		// real -1 cannot be told apart from "no value".
		int result = getNullIntValue();

		if (intObj != null) {

			try {
				if (intObj instanceof String) {
					result = Integer.parseInt((String) intObj);
				} else if (intObj instanceof Integer) {
					result = ((Integer) intObj).intValue();
				}
			} catch (NumberFormatException e) {
				logger.error(e);
			}

		}

		return result;
	}

	/**
	 * A simpler version of a string tokenizer that allows you to split an
	 * object like object;;asdf;;9|:|456|:|123 into object parts like:<br>
	 * - "object","asdf","9|:|456|:|123"<br>
	 * 
	 * @param original
	 *            String that contains data that is delimited.
	 * @param separator
	 *            that is a String that should be used for tokenizing the object
	 * @return a list of String types nodes - this list will be empty if the
	 *         original is <code>null</code> - will never be <code>null</code>.
	 */
	public static MyList<String> split(String original, String separator) {
		MyList<String> nodes = new MyList<String>();

		if (original != null) {

			// Parse nodes into the list
			int index = original.indexOf(separator);

			// The separator must be non-null and non-empty: with "" indexOf stays at 0 and
			// original never shrinks. With ";;": "a;;b" gives ["a","b"], "a;;" gives ["a",""] and
			// "" gives [""].
			while (index >= 0) {
				nodes.add(original.substring(0, index));
				original = original.substring(index + separator.length());
				index = original.indexOf(separator);
			}

			// Get the last node
			nodes.add(original);
		}

		return nodes;
	}

	/**
	 * Method copies a file passed in to the destination directory and/or file.
	 * A buffered byte by byte copy is performed.
	 * <p>
	 * If the file already exists it will be overwritten. This method will
	 * attempt to write out the file and create the necessary directories
	 * necessary.
	 * 
	 * @param fromFile
	 *            that has to exist and be read access.
	 * @param toFile
	 *            where the file should be copied to.
	 */
	public static void copy(File fromFile, File toFile) throws IOException {
		// All source checks run before any destination directory is created.
		if (!fromFile.exists())
			throw new IOException("FileCopy: " + "no such source file: "
					+ fromFile);
		if (!fromFile.isFile())
			throw new IOException("FileCopy: " + "can't copy directory: "
					+ fromFile);
		if (!fromFile.canRead())
			throw new IOException("FileCopy: " + "source file is unreadable: "
					+ fromFile);

		// A directory as the target means the file is copied into it under the source's own name.
		if (toFile.isDirectory())
			toFile = new File(toFile, fromFile.getName());

		if (toFile.exists()) {
			if (!toFile.canWrite())
				throw new IOException("FileCopy: "
						+ "destination file is unwriteable: " + toFile);

		} else {
			String parent = toFile.getParent();

			if (parent == null)
				throw new IOException("FileCopy: " + "No parent found");

			File dir = new File(parent);

			if (!dir.exists()) {
				dir.mkdirs();

				if (!dir.exists())
					throw new IOException(
							"FileCopy: "
									+ "destination directory doesn't exist and couldn't be created: "
									+ parent);
			}

			if (dir.isFile())
				throw new IOException(
						"FileCopy: "
								+ "destination is not a directory: " + parent);

			if (!dir.canWrite())
				throw new IOException(
						"FileCopy: "
								+ "destination directory is unwriteable: "
								+ parent);
		}

		FileInputStream from = null;
		FileOutputStream to = null;
		try {
			from = new FileInputStream(fromFile);
			to = new FileOutputStream(toFile);
			byte[] buffer = new byte[4096];
			int bytesRead;

			// An existing target is truncated by FileOutputStream. Read and write errors propagate
			// to the caller.
			while ((bytesRead = from.read(buffer)) != -1)
				to.write(buffer, 0, bytesRead); // write
		} finally {
			// Both streams are closed no matter how the copy ends. Errors from close are ignored
			// so they cannot hide an earlier exception.
			if (from != null)
				try {
					from.close();
				} catch (IOException e) {
					// it doesn't matter in this case
				}
			if (to != null)
				try {
					to.close();
				} catch (IOException e) {
					// it doesn't matter in this case
				}
		}
	}

	/**
	 * Returns the extension of the file without the dot. If the name has no
	 * dot, the whole name is returned.
	 * 
	 * @param file
	 *            to be checked.
	 * @return
	 */
	public static String getExt(File file) {
		String result = "";

		try {
			// The dot is escaped in the regex. "a.tar.gz" gives "gz" and "README" gives "README".
			// "file." gives "file" because split drops trailing empty parts. "." splits to an
			// empty array, the index throws, and "" is returned.
			String[] toks = file.getName().split("[.]");
			result = toks[toks.length - 1];

			// A long extension only prints a stack trace. It is still returned.
			if (result.length() > 4) {
				Printer.printStack("This extension is most likely wrong: "
						+ result);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Method formats a double value and returns an appropriate string that
	 * conforms to the given number of decimal places.
	 * 
	 * @param num
	 *            to format.
	 * @param decimalPlaces
	 *            that the number should have.
	 * 
	 * @return a formatted float
	 */
	public static String formatFloat(double num, int decimalPlaces) {
		NumberFormat nf = NumberFormat.getInstance();
		// Minimum and maximum are both set, so the output always has exactly decimalPlaces digits.
		// In a grouping locale 1234.5 with 2 places gives "1,234.50".
		nf.setMinimumFractionDigits(decimalPlaces);
		nf.setMaximumFractionDigits(decimalPlaces);
		return nf.format(num);
	}

	/**
	 * Method formats a price value.
	 * 
	 * @param curSym
	 *            String currency symbol.
	 * @param price
	 *            to format.
	 * 
	 * @return a formatted String
	 */
	public static String formatPrice(String curSym, double price) {
		return curSym + formatFloat(price, 2);
	}

	/**
	 * This method converts density independent pixels to device specific
	 * pixels.
	 * 
	 * @param dp
	 *            A value in dp (density independent pixels) unit.
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp value
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, where one dp is one pixel. 10dp at 240dpi gives 15px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent
	 * pixels.
	 * 
	 * @param px
	 *            A value in px (pixels) unit. Which we need to convert into dp
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Browse to this address.
	 * 
	 * @param ctx
	 * @param url
	 */
	public static void browseTo(Context ctx, String url) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * This method will show the email application with account selection
	 * dialog.
	 * 
	 * @param ctx
	 *            the context.
	 * @param title
	 *            of the chooser dialog
	 * @param to
	 *            is the email addresses that should be emailed.
	 * @param subject
	 * @param message
	 */
	public static void sendEmail(Context ctx, String title, String to,
			String subject, String message) {

		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");

		// Subject and message are URL encoded below. In to only spaces are escaped, and every
		// other character goes into the URI as given.
		Uri uri = Uri.parse("mailto:" + to + "?subject="
				+ urlEncode(String.valueOf(subject)).replace("+", "%20")
				+ "&body=" + urlEncode(String.valueOf(message)).replace("+", "%20"));

		// encode the spaces in the mailto address
		uri = Uri.parse(uri.toString().replace(" ", "%20"));

		intent.setData(uri);
		ctx.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Method will create a bitmap from an input stream
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static Bitmap createImage(InputStream is) throws Exception {
		Bitmap result = null;

		if (is == null)
			throw new Exception("InputStream is null!");

		// Never returns null: a null stream or an undecodable stream both throw.
		result = BitmapFactory.decodeStream(new FlushedInputStream(is));

		if (result == null)
			throw new Exception("Unable to decode input stream!");

		return result;
	}

	/**
	 * Wraps a stream so that skip(n) covers n bytes unless the stream really ends.
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// in.skip may return 0 before the end of the stream. Reading one byte tells a
				// stall apart from EOF, so the loop either moves forward or stops.
				if (bytesSkipped == 0L) {
					int by = read();
					if (by < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}

			return totalBytesSkipped;
		}
	}

	/**
	 * Convert a number of pixels and a dpi into dips.
	 * 
	 * @param px
	 * @param dpi
	 * @return
	 */
	public static float toDips(float px, int dpi) {
		return (px / (dpi / 160f));
	}

	/**
	 * Convert a number of dips and a dpi into pixels.
	 * 
	 * @param dips
	 * @param dpi
	 * @return
	 */
	public static int toPixels(float dips, int dpi) {
		// The result is cut off, not rounded: 10dp at 213dpi is 13.3, which gives 13.
		return (int) (dpi / 160f * dips);
	}

	public static float toDips(float px, Context ctx) {
		return toDips(px, getDPI(ctx));
	}

	public static int toPixels(float dips, Context ctx) {
		return toPixels(dips, getDPI(ctx));
	}

	public static int toPixelsFromDimension(int dimenResID, Context ctx) {
		return ctx.getResources().getDimensionPixelSize(dimenResID);
	}

	public static float toDips(int dimenResID, Context ctx) {
		return toDips((float) toPixelsFromDimension(dimenResID, ctx), ctx);
	}

	/**
	 * Method returns the density for the display.
	 * 
	 * @param ctx
	 * @return
	 */
	private static int getDPI(Context ctx) {
		// If the lookup fails, DENSITY_MEDIUM (160) gives a 1:1 ratio between dips and pixels.
		int densityDpi = DisplayMetrics.DENSITY_MEDIUM;

		try {

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);

			if (logger.isDebug())
				logger.debug("using density: " + metrics.densityDpi
						+ " from metrics: " + metrics);
			densityDpi = metrics.densityDpi;
		} catch (Exception e) {
			logger.warn("Problem getting DPI - returning 1:1", e);
		}

		return densityDpi;
	}

	/**
	 * Method returns width of the screen.
	 * 
	 * 
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context ctx) {
		int x = 0;

		try {
			WindowManager wm = null;

			// getSize may not exist at runtime. That throws NoSuchMethodError, which is an Error
			// and not caught by the outer Exception handler. The deprecated getWidth() is used as
			// the fallback. Any other failure returns 0.
			try {
				wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				Point p = new Point();
				wm.getDefaultDisplay().getSize(p);
				x = p.x;
			} catch (NoSuchMethodError e) {
				// getSize is not available on older platforms
				Display d = wm.getDefaultDisplay();
				x = d.getWidth();
			}

		} catch (Exception e) {
			logger.warn("Problem getting screen width - returning 0", e);
		}

		return x;
	}

	/**
	 * Determines whether we are in the UI Thread.
	 * 
	 * @return whether the current thread is the UI Thread.
	 */
	public static boolean isUIThread() {
		// A thread with no Looper gets null from myLooper(), so it is never taken for the UI
		// thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Compare two objects, allow one of them to be null.
	 * 
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	public static int compareNull(Object lhs, Object rhs) {
		if (lhs == null && rhs == null)
			return 0;

		if (lhs == null)
			return -1;

		// This returns 1 whenever lhs is not null, even when rhs is also set. It only orders null
		// against non-null.
		return 1;
	}

}
