package com.ixdedor.util;

import android.content.Context;

import com.ixdedor.util.android.I2hApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Log strings to separate files. All files are stored under the directory that
 * is returned in {@link I2hApplication#getAppDataDir()}. Examples of logging:
 * 
 * <pre>
 * FileLogger l = new FileLogger(ctx);
 * l.log(&quot;info message&quot;);
 * </pre>
 * 
 * or
 * 
 * <pre>
 * FileLogger.log(&quot;info message&quot;, ctx);
 * </pre>
 * 
 */
public class FileLogger {

	private static Logger logger = Logger.getLogger(FileLogger.class);

	File logDir;

	/**
	 * Create a file logger instance.
	 * 
	 * @param ctx
	 */
	public FileLogger(Context ctx) {

		I2hApplication app = I2hApplication.getI2hApplication(ctx);
		logDir = new File(app.getAppDataDir() + "/file-log");

		// make sure the directory is there
		if (!logDir.exists()) {
			boolean directoryCreated = logDir.mkdirs();

			if (directoryCreated) {
				logger.info("Created file log directory: " + logDir);
			} else {
				logger.warn("Unable to create file log directory: " + logDir);
			}
		}
	}

	/**
	 * Log a messages to the log directory of this application. If a file with
	 * the current timestamp already exists, then the next free letter postfix
	 * will be appended to the filename.
	 * 
	 * @param message
	 */
	public void log(String message) {

		// The name is the app data directory, "/file-log" and a timestamp file name ending in
		// ".txt". A taken name gets one letter after ".txt", so a second file becomes "….txta",
		// then "….txtb". Each try replaces the letter instead of adding to it.
		String nm = logDir + "/" + new Date().toFileDate() + ".txt";
		File f = new File(nm);

		char c = 'a';
		while (!claim(f)) {
			String newName = nm + c;
			f = new File(newName);
			c++;
		}

		if (logger.isInfo())
			logger.info("writing to file " + f);

		try {
			FileOutputStream fos = new FileOutputStream(f);
			try {
				// getBytes() uses the platform default charset.
				fos.write(message.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private static boolean claim(File f) {
		try {
			return f.createNewFile();
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * A convenience method to log out a string. This method creates and starts
	 * a {@link Thread} that does the logging.
	 * 
	 * @param msg
	 *            the message to log
	 * @param ctx
	 *            used for
	 *            {@link I2hApplication#getI2hApplication(android.content.Context)}
	 */
	public static void log(final String msg, final Context ctx) {
		// Every call starts its own thread. Building the FileLogger there keeps both the directory
		// check and the file write off the caller's thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileLogger l = new FileLogger(ctx);
				l.log(msg);
			}
		}).start();
	}

}
