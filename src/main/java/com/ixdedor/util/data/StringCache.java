/*
 * Stores strings on disk with an expiry, one file per key, and returns them only while that expiry
 * is still ahead. saveString builds or takes the expiry and calls writeFile, which gets the file
 * from openFile and writes both records at once. getString and getInputStream first check the
 * inherited exists with an optional freshness bound, then read through readFile or
 * readFileInputStream. Every path is dir plus makeFilename, so reads, writes and delete all
 * resolve a key to the same file.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Easy caching for strings
 */
public class StringCache extends FileCache {
	private static Logger logger = Logger.getLogger(StringCache.class);

	/**
	 * Any negative value, the default -1, means the size comes from the parent class instead.
	 */
	int cacheSizeMB = -1;

	public StringCache(String dir){
		super(dir);
	}

	public StringCache(String dir, int cacheSizeMB){
		super(dir);
		this.cacheSizeMB = cacheSizeMB;
	}

	@Override
	public int getDiskCacheSizeMB() {
		return cacheSizeMB < 0 ? super.getDiskCacheSizeMB() : cacheSizeMB;
	}

	@Override
	public String getPrefix() {
		return "StrCache-";
	}

	@Override
	public String makeFilename(String url) {
		return super.makeFilename(url) + ".txt";
	}

	public String getString(CharSequence urlRaw){
		return getString(urlRaw, null);
	}

	/**
	 * @param urlRaw
	 * @param oldestDateAcceptable - only successfully execute if there is a fresh cache version no older than oldestDateAcceptable (can be null)
	 * @return
	 */
	public String getString(CharSequence urlRaw, Date oldestDateAcceptable){
		// Returns null with no fresh entry, with an expired entry that readFile deletes, or on any
		// IOException, which is logged and swallowed, so callers can't tell these cases apart.
		try{
			if(logger.isDebug()) logger.debug("checking cache for " + urlRaw);
			String url = processUrl(urlRaw.toString());
			if(exists(url, oldestDateAcceptable)){
				return readFile(url);
			}else{
				if(logger.isDebug()) logger.debug("file does not exist for " + urlRaw);
			}
		}catch(IOException ioe){
			logger.error(ioe.getMessage(), ioe);
		}
		return null;

	}

	/**
	 * Unlike getString, failures propagate here. The stream covers the whole file, so it starts at
	 * the timestamp record and the caller must read past it to reach the text.
	 */
	public InputStream getInputStream(CharSequence urlRaw, Date oldestDateAcceptable) throws FileNotFoundException, IOException {
		if(logger.isDebug()) logger.debug("retrieving string for " + urlRaw);
		String url = processUrl(urlRaw.toString());
		if( exists(url, oldestDateAcceptable) ){
			return readFileInputStream(url);
		}else{
			throw new FileNotFoundException("file does not exist for " + urlRaw);
		}
	}
	
	/**
	 * The expiry is built from the current time and secondsToLive before delegating to the
	 * overload below.
	 */
	public void saveString(CharSequence urlRaw, String data, long secondsToLive){
		if(logger.isDebug()) logger.debug("saving string for " + urlRaw + " for: " + secondsToLive + " seconds");
		Date cacheUntil = new Date();
		cacheUntil.rollSecs(secondsToLive);
		saveString(urlRaw, data, cacheUntil);
	}
	
	public void saveString(CharSequence urlRaw, String data, Date cacheUntil){
		try{
			if(logger.isDebug()) logger.debug("saving string for " + urlRaw + " of length " + GenUtils.readableSize(data.length()) + " with expiry: " + cacheUntil);
			writeFile(data, urlRaw.toString(), true, cacheUntil);
		}catch(IOException ioe){
			// A past expiry, an existing-file clash or a write error ends up here and is only
			// logged, so the caller never learns that the save failed.
			logger.warn(ioe.getMessage());
		}
	}

	/**
	 * Creates the file when it is missing, so callers always get a file that exists. An existing
	 * file raises IOException unless overwrite is true, and a failed creation is logged before
	 * being rethrown.
	 */
	private File openFile(String url, boolean overwrite) throws IOException {
		File file = new File(dir + "/" + makeFilename(url));
		if(file.exists() && !overwrite) throw new IOException("File " + file + " already exists");
		try{
			if(!file.exists()){
				file.createNewFile();
			}else if(!overwrite){
				throw new IOException("File " + file + " already exists");
			}
		}catch(IOException ioe){
			logger.error("Couldn't create file: " + file);
			throw ioe;
		}
		return file;
	}

	public void writeFile(CharSequence source, String url, boolean overwrite, Date cacheUntil) throws IOException {
		File file = openFile(url, overwrite);
		DataOutputStream out = null;
		// A null or past expiry is refused, since readFile would treat such an entry as expired on
		// its first read.
		if( cacheUntil == null || cacheUntil.isPast() ) throw new IOException("this cacheUntil date is invalid: " + cacheUntil);
		if(logger.isDebug()) logger.trace("writing file with expiry of " + cacheUntil);
		try{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream bufOut = new DataOutputStream(buf);
			// File layout is two modified UTF-8 records, the timestamp and then the data, which
			// readFile reads in the same order. writeUTF rejects text over 65535 encoded bytes
			// with an IOException. The records are built in memory first, so a rejected write
			// leaves the existing file untouched.
			bufOut.writeUTF(cacheUntil.saveString());
			bufOut.writeUTF(source.toString());
			out = new DataOutputStream(new FileOutputStream(file));
			buf.writeTo(out);
			fileWritten();
		}finally{
			if(out != null){
				out.close();
			}
		}
	}

	/**
	 * A missing file throws FileNotFoundException, but an expired entry is reported as null after
	 * it is deleted.
	 */
	public String readFile(String url) throws IOException{
		String s = null;
		File file = new File(dir + "/" + makeFilename(url));
		if(!file.exists()) throw new FileNotFoundException("Couldn't find " + file);
		DataInputStream din = null;
		try{
			din = new DataInputStream(new FileInputStream(file));
			String dateStr = din.readUTF();
			Date date = new Date(dateStr);
			if(logger.isDebug()) logger.trace("found expiry date: " + date);
			if( date.isPast() ){
				logger.warn("this cache entry has expired: " + date);
				// Closing and nulling din before the delete keeps the finally block from closing
				// it again.
				din.close();
				din = null;
				file.delete();
				s = null;
			}else{
				if(logger.isDebug()) logger.trace("returning cached response...");
				s = din.readUTF();
			}
		}finally{
			if(din != null){
				din.close();
			}
		}
		return s;
	}
	
	/**
	 * Returns the raw stream without checking the expiry; the caller must close it.
	 */
	public InputStream readFileInputStream(String url) throws IOException{
		File file = new File(dir + "/" + makeFilename(url));
		if(!file.exists()) throw new FileNotFoundException("Couldn't find " + file);
		return new FileInputStream(file);
	}

	public boolean delete(String url) throws IOException{
		File file = new File(dir + "/" + makeFilename(url));
		if(!file.exists()){
			if(logger.isDebug()) logger.warn("Delete: Couldn't find " + file);
		}
		// Returns false when no file existed; the warning above is written only when debug logging
		// is on.
		return file.delete();
	}

}
