/*
 * Fetches bitmaps by url through three tiers: an in-memory LruCache sized in bytes, a DiskLruCache
 * whose entries hold a PNG at index 0 and the date it was saved at index 1, and a network download
 * through the application's connection utilities. Each request runs an ImgDownloader, either on
 * the caller's thread through load(String) or on a new thread through load(String,
 * ImgCacheCallback). Asynchronous requests for the same processed url share one download: later
 * callers only add their callback to urlsInProgress, and each registered callback is posted to a
 * Handler when the image is saved or the load fails. Disk entries older than a day are revalidated
 * against the server's Last-Modified header on a schedule, and stale ones are dropped.
 */
package com.ixdedor.util.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Header;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;
import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;

/**
 * ImgCache caches bitmaps from downloaded images. Calling classes can either
 * have ImgCache create a new background thread and load the image using your
 * UI handler, or simply call the load() methods from your own background
 * thread and have returned a Bitmap to use.
 * <p>
 * Subclasses have to override processUrl to take care of image size.
 */
public class ImgCache implements Cacher {
	
	public static final String BROADCAST_ACTION = "com.ixdedor.util.image.cache.loaded";
	public static final String BROADCAST_URL = "BroadcastURL";
	/**
	 * Pixel-count limit: bitmaps with width*height at or above this stay out of the memory cache,
	 * and ImgCacheCallback rejects any maximum dimension above it.
	 */
	public static final int MAX_MEMCACHE_IMAGESIZE = 100000;
	
	private static Logger logger = Logger.getLogger(ImgCache.class);
	/**
	 * Guards opening of and writes to the disk cache; mDiskCacheStarting is read without this
	 * lock, so lookups skip the disk instead of waiting while it is true, and it stays true for
	 * good if opening throws.
	 */
	private final Object mDiskCacheLock = new Object();
	private boolean mDiskCacheStarting = true;
	
	/**
	 * The Handler is created on the constructing thread, so callbacks posted through it run on
	 * that thread's Looper; a failed disk open is only logged and leaves the cache memory-only.
	 */
	public ImgCache(I2hApplication ctx, String dir){
		if(logger.isDebug()) logger.debug("creating new imgCache: "+dir);
		failed = new MyList<String>();
		urlsInProgress = new CallbackList();
		int size = getMemCacheSizeBytes();
		logger.info("using img lru cache size of "+GenUtils.readableSize(size));
		if(isLRUCacheEnabled()){
			memLruCache = new LruCache<String, Bitmap>(size){
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Measuring entries in bytes turns the size from getMemCacheSizeBytes into a
					// byte budget, e.g. a 100x100 ARGB_8888 bitmap has 400 row bytes and counts as
					// 40,000.
					return value.getRowBytes() * value.getHeight();
				}	
			};
		}
		if(isDiskCacheEnabled()){
			try {
				int versionID = 1;
				File cacheDirectory;
				synchronized (mDiskCacheLock) {
					cacheDirectory = createDirectory(dir);
					// Two values per entry: index 0 is the PNG stream, index 1 the date string
					// that saveToCache writes and run() reads back.
					diskLruCache = DiskLruCache.open(cacheDirectory, versionID, 2, getDiskCacheSizeBytes());
					mDiskCacheStarting = false;
					mDiskCacheLock.notifyAll();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		handler = new Handler();
	}
	
	public int getMemCacheSizeBytes(){
		// getMemoryClass reports megabytes, so a class of 64 yields 64*1024*1024/8 = 8,388,608
		// bytes.
		int maxMemMegs = ((ActivityManager)I2hApplication.getI2hApplication().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		return (maxMemMegs*1024*1024)/8; // an eighth of the app's memory class
	}
	
	public int getDiskCacheSizeBytes(){
		return 30*1024*1024; // 30 megs
	}

	/**
	 * The constructor and saveToCache consult these switches; a subclass can return false to skip
	 * that tier.
	 */
	public boolean isDiskCacheEnabled() {
		return true;
	}

	public boolean isLRUCacheEnabled() {
		return true;
	}
	
	private String makeSimpleDiskCacheKey(String url){
		StringBuilder b = new StringBuilder();
		int len = url.length();
		for(int i=len-1;i>0;i--){
			char c = url.charAt(i);
			if(Character.isDigit(c)){
				//keep
			} else if(Character.isLetter(c)){
				if(Character.isUpperCase(c))
					c = Character.toLowerCase(c);
			} else {
				continue;
			}
			b.append(c);
			if(b.length() > 63) break;
		}
		if(logger.isDebug()) logger.trace("made simple key from url("+url+"): "+b);
		return b.toString();
	}
	
	/**
	 * Produces a 32-character lowercase hex key from the 16-byte MD5 digest of the url's
	 * default-charset bytes, so the key stays within DiskLruCache's allowed characters whatever
	 * the url contains.
	 */
	private String makeDiskCacheKey(String url){
		// hex encoded MD5 digest of the url
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			//using a simple cache key because the MD5 algorithm
			//is absent from this platform
			return makeSimpleDiskCacheKey(url);
		}
		m.update(url.getBytes());
		byte[] digest = m.digest();
		StringBuilder b = new StringBuilder();
		for (byte byt : digest) {
		  // Each byte becomes two digits, high nibble first; the 0xF mask discards sign extension,
		  // so byte 0xAF gives "a" then "f".
		  b.append(Integer.toHexString((byt >> 4) & 0xF));
		  b.append(Integer.toHexString((byt >> 0) & 0xF));
		}
		String key = b.toString();
		if(logger.isDebug()) logger.trace("made md5 key from url("+url+"): "+key);
		return key;
	}
	
	/**
	 * Runs on the calling thread with no processUrl step and no registration, though runCallbacks
	 * will still remove and notify callbacks that async requests registered under the same url.
	 * The result is img as it stands when run() returns, so a network result appears only if
	 * getInputStream delivered onSuccess before returning.
	 */
	public Bitmap load(String url){
		ImgDownloader dl = new ImgDownloader(url);
		dl.run();
		return dl.getImg();
	}
	
	/**
	 * Same synchronous path, but notifications are posted through h instead of the cache's own
	 * handler.
	 */
	public Bitmap load(String url, Handler h){
		ImgDownloader dl = new ImgDownloader(url,h);
		dl.run();
		return dl.getImg();
	}
	
	/**
	 * The url passes through processUrl and impl is registered before the thread starts; a
	 * duplicate request gets a downloader whose run() does nothing, and its callback is served
	 * when the first download saves or fails.
	 */
	public void load(String url, ImgCacheCallback impl){
		ImgDownloader dl = new ImgDownloader(url, impl);
		new Thread(dl).start();
	}
	
	/**
	 * Goes through getCached, so answering may decode a disk entry, and it reports false while the
	 * disk cache is still starting.
	 */
	public boolean isCached(String url){
		boolean cached = false;
		if(url==null){
			logger.warn("no, we do not cache null urls!");
		} else {
			Bitmap b = getCached(url);
			if(b!=null){
				cached = true;
			}
		}
		return cached;
	}
	
	public boolean isMemCached(String url){
		boolean cached = false;
		if(url==null){
			logger.warn("no, we do not cache null urls!");
		} else {
			Bitmap b = memLruCache.get(url);
			if(b!=null){
				cached = true;
			}
		}
		return cached;
	}
	
	/**
	 * Looks in memory, then on disk without date checks and without promoting a disk hit into
	 * memory; any error, including OutOfMemoryError, is logged and yields null.
	 */
	public Bitmap getCached(String url){
		Bitmap b = memLruCache.get(url);
		if(b==null){
			if(mDiskCacheStarting){
				//Do not block if the cache is not yet ready
			} else {
				try{
					DiskLruCache.Snapshot snap = diskLruCache.get(makeDiskCacheKey(url));
					if(snap==null){
						b = null;
					} else {
						try {
							b = createImage(snap.getInputStream(0), 1);
						} finally {
							snap.close();
						}
					}
				} catch (Throwable e){
					logger.warn("Error loading image from file with url: "+url,e);
					b = null;
				}
			}
		}
		return b;
	}
	
	/**
	 * This method should be overriden in subclasses to support max dimensions
	 */
	public String processUrl(String url, ImgCacheCallback source){
		if(logger.isDebug()) logger.debug("max dimensions not supported - please override ImgCache.processUrl(String, ImgCacheCallback) to achieve this");
		return url;
	}
	
	/**
	 * Returns true unless the device is connected, the cached copy is at least three days old and
	 * the server's Last-Modified is not earlier than lastModFile; a missing header or a network
	 * exception also counts as current. lastModFile is the time the entry was written to disk.
	 */
	protected boolean isCachedCopyCurrent(String url, Date lastModFile) {
		boolean isCurrent = true;
		try{
			if(!I2hApplication.getI2hApplication().isConnected()){
				logger.info("skipping cache currency check because we're not connected");
			} else {
				final int NUM_SAFE_DAYS = 3;
				Date tooOld = new Date();
				tooOld.rollDays(0-NUM_SAFE_DAYS);
				if(lastModFile.after(tooOld)){
					if(logger.isDebug()) logger.debug("image is less than "+NUM_SAFE_DAYS+" old, no check needed yet");
				} else {
					Headers headers = I2hApplication.getI2hApplication().getConnUtils().head(url, null);
					
					String lastModServerS = null;
					Header lastModHeader = headers.get("Last-Modified");
					if(lastModHeader!=null){
						lastModServerS = lastModHeader.getValue();
					}
					
					if(lastModServerS==null){
						logger.warn("couldn't find a Last-Modified date in these headers: "+Printer.print(headers));
					} else {
						
						Date lastModServer = new Date(lastModServerS);
						// Equal dates count as out of date, since only a server date strictly
						// before the file date passes.
						if(lastModServer.before(lastModFile)){
							if(logger.isDebug()) logger.debug("this image is up-to-date");
						} else {
							if(logger.isDebug()) logger.debug("this image is out of date: lastModFile("+lastModFile+") lastModServer("+lastModServer+")");
							isCurrent = false;
						}
					}
				}
			}
		} catch (NotConnectedException e){
			logger.error(e.getMessage(),e);
		} catch (NetworkException e) {
			logger.error(e.getMessage(),e);
		}
		return isCurrent;
	}
	
	/**
	 * Revalidation schedule for needsDateCheck: entries under a day old are never checked, older
	 * ones when their age in hours is divisible by three, and anything past seven days always.
	 */
	int MIN_DAYS_TO_LIVE = 1;
	int ASK_EVERY_X_HOURS = 3;
	int MAX_DAYS_TO_LIVE = 7;
	
	/**
	 * Trace: an entry saved 30 hours ago is past tooYoung and 30 % 3 == 0, so it is checked; at 31
	 * hours it is skipped unless older than seven days, which the last line catches. Under a day,
	 * both tests fail and the result is false.
	 */
	protected boolean needsDateCheck(Date date) {
		Date now = new Date();
		Date tooYoung = now.getRolledDate(0 - MIN_DAYS_TO_LIVE);
		Date tooOld = now.getRolledDate(0 - MAX_DAYS_TO_LIVE);
		if(tooYoung.after(date)){
			//older than the minimum time to live: only check every few hours
			int hoursAgo = date.getHoursAgo();
			if(hoursAgo % ASK_EVERY_X_HOURS == 0) {
				if(logger.isDebug()) logger.debug("we last asked "+hoursAgo+" hours ago - ask again!");
				return true;
			} else {
				if(logger.isDebug()) logger.debug("we should skip this because we only asked " + hoursAgo + " hours ago");
			}
		}
		return tooOld.after(date);
	}
	
	/**
	 * One load attempt for one url; img carries the result between run(), the network callback and
	 * runCallbacks, and h receives every success and error notification.
	 */
	class ImgDownloader implements Runnable {
		Bitmap img;
		String url; //full url path
		Handler h;
		
		ImgDownloader(String url, ImgCacheCallback callback){
			String processedUrl = processUrl(url, callback);
			boolean inProgress;
			synchronized(urlsInProgress){
			// Checking and registering under the table's lock keeps two threads from both treating
			// the url as new; the callback is added either way so duplicates are still notified.
			inProgress = urlsInProgress.containsKey(processedUrl);
			urlsInProgress.put(processedUrl, callback);
			}
			// a url already in progress is left null so this downloader does nothing
			if(!inProgress){
				setUrl(processedUrl);
			}
			h = handler;
		}
		/**
		 * Uses the cache's own handler for posting callbacks
		 */
		ImgDownloader(String url){
			setUrl(url);
			h = handler;
		}
		ImgDownloader(String url, Handler h){
			setUrl(url);
			this.h = h;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		
		public Bitmap getImg() {
			return img;
		}

		/**
		 * Unescapes html-escaped ampersands in urls
		 */
		private String cleanURL(String url){
			return TextUtils.replace(url, "&amp;", "&");
		}
		
		/**
		 * A memory hit notifies at once; a disk hit whose date passes is re-saved to promote it
		 * into memory and notify; a stale entry is removed, and a stale, absent, undated or
		 * unreadable disk entry falls through to the network fetch.
		 */
		public void run(){
			if(url==null){
				if(logger.isDebug()) logger.debug("this url is already in progress.");
			} else {
				if(logger.isInfo()) logger.trace("loading img: "+url);
				img = memLruCache.get(url);
				I2hApplication app = I2hApplication.getI2hApplication();
				if(img != null){
					runCallbacks(true);
				} else {
					boolean cacheDecodeErrorOccurred = false;
					if(mDiskCacheStarting){
						logger.warn("disk cache is not ready yet");
					} else {
						try{
							String key = makeDiskCacheKey(url);
							DiskLruCache.Snapshot snap = diskLruCache.get(key);
							if(snap!=null){
								try{
								img = createImage(snap.getInputStream(0), 1);
								if(img==null) throw new Exception("Error creating bitmap - result is null");
								String modifiedDateStr = snap.getString(1);
								if(modifiedDateStr == null){
									logger.warn("modified date is null for "+url);
								} else {
									Date lastMod = new Date(modifiedDateStr);
									boolean isGood = true;
									if(needsDateCheck(lastMod)){
										isGood = isCachedCopyCurrent(url, lastMod);
									}
									if(isGood){
										// With isInstant true the bitmap enters memory if small
										// enough, the existing disk entry is not rewritten, and
										// callbacks learn the image came from cache.
										saveToCache(url, img, true);
										return;
									} else {
										diskLruCache.remove(key);
										img = null;
									}
								}
								} finally {
									snap.close();
								}
							}
						} catch (Throwable e){
							cacheDecodeErrorOccurred = true;
							logger.error("couldn't decode this image: "+url);
							logger.error(e.getMessage(),e);
						}
					}
					final boolean cacheDecodeErrorOccurredFinal = cacheDecodeErrorOccurred;
					// onSuccess decodes and saves with isInstant false; a permanent HTTP error
					// records the url in failed; every error path calls fail so waiting callbacks
					// leave urlsInProgress.
					ConnUtilsCallback<InputStream> cb = new ConnUtilsCallback<InputStream>(){

						@Override
						public void onSuccess(InputStream is, Headers headers, int code, boolean isCachedResponse){
							try{
								if(logger.isDebug()) logger.trace("onSuccess(InputStream is, "+headers+","+code+","+isCachedResponse+") url: "+url);
								img = createImage(is, 1);
								if(cacheDecodeErrorOccurredFinal){
									logger.warn("we're able to download this image from network but not load from cache?! url: "+url);
								}
								Header lastModified = headers.get("Last-Modified");
								if(lastModified != null && logger.isDebug()) logger.debug("downloaded image: "+url+" lastMod: "+lastModified.getValue()+"/"+new Date(lastModified.getValue()));
								if(img==null) throw new ImageDecodeException("Couldn't decode image (returned null)"); //img can be null when the retry after an OutOfMemoryError fails to decode
								saveToCache(url, img, false);
							} catch (OutOfMemoryError e){
								fail("Ran out of memory decoding this image: "+url, e);
							} catch (ImageDecodeException e){
								fail("Could not decode image: "+url, e);
							}
						}

						@Override
						public void onError(NetworkException ne, int code) {
							logger.error(ne);
							if(ne instanceof HttpException){
								if(((HttpException)ne).isPermanent()){
									failed.addUnique(url);
								}
								fail("Error downloading image: "+url,ne);
							} else {
								fail("Unknown error loading image("+url+"): "+ne.getMessage(),ne);
							}
						}
					};
					// The &amp; unescape applies only to the request; cache keys and callbacks
					// keep the original url.
					app.getConnUtils().getInputStream(cleanURL(url), null,cb);
				}
			}
		}

		/**
		 * Memory keeps a bitmap only below MAX_MEMCACHE_IMAGESIZE pixels, e.g. 300x300 = 90,000 is
		 * kept while 400x300 = 120,000 is not, and never replaces an existing entry; disk is
		 * written only when the key has no entry. Callbacks run even when the disk write fails,
		 * since IO errors are only logged.
		 */
		public void saveToCache(String url, final Bitmap bmp, boolean isInstant) {
			if(url==null){
				if(logger.isDebug()) logger.debug("this url is already in progress.");
			} else {
				if(img==null){
					if(logger.isDebug()) logger.debug("the img for ("+url+") is null, no need to cache.");
				} else {
					if(isLRUCacheEnabled()){
						if(logger.isDebug()) logger.debug("adding to memory cache: "+url);
						//do not save very large images in memory
						if(bmp == null || bmp.getWidth()*bmp.getHeight()<MAX_MEMCACHE_IMAGESIZE){
							Bitmap test = memLruCache.get(url);
							if(test==null){
								memLruCache.put(url, bmp);
							}
						}
					}
					if(isDiskCacheEnabled()){
						if(logger.isDebug()) logger.debug("adding to disk cache: "+url);
						synchronized(mDiskCacheLock){
				        	try {
								String key = makeDiskCacheKey(url);
				        		// The snapshot only tests for existence, so it is closed at once.
				        		DiskLruCache.Snapshot existing = diskLruCache!=null ? diskLruCache.get(key) : null;
				        		if(existing!=null) existing.close();
				        		if(diskLruCache!=null && existing==null){
									DiskLruCache.Editor edit = diskLruCache.edit(key);
									if(edit!=null){
										boolean committed = false;
										try {
										OutputStream oStream = edit.newOutputStream(0);
										try {
										bmp.compress(Bitmap.CompressFormat.PNG, 100, oStream);
										oStream.flush();
										} finally {
											oStream.close();
										}
										// Index 1 stores the save time; run() later reads it as
										// lastMod for needsDateCheck.
										edit.set(1, new Date().saveString());
										// commit ends the edit even when it throws, so it is not aborted then.
										committed = true;
										edit.commit();
										} finally {
											if(!committed) edit.abort();
										}
									} else {
										throw new IOException("couldn't open diskCache editor for url: "+url);
									}
				        		}
							} catch (IOException e) {
								logger.error("Couldn't add bitmap to diskCache: "+e.getMessage(),e);
							}
				        }
					}
					runCallbacks(isInstant);
				}
			}
		}

		/**
		 * Removing the url's list in one step gives each registered callback exactly one
		 * notification; a request arriving afterwards finds no entry and starts its own download.
		 */
		private void runCallbacks(boolean instant) {
			List<ImgCacheCallback> posts = urlsInProgress.remove(url);
			int numPosts = 0;
			if(posts!=null) numPosts = posts.size();
			if(logger.isDebug()) logger.trace("running "+numPosts+" postLoad routines for "+url);
			if(posts!=null){
				for(int i=0;i<posts.size();i++){
					final ImgCacheCallback callback = posts.get(i);
					final boolean isInstant = instant;
					h.post(new Runnable(){
						public void run(){
							callback.success(img, url, isInstant);
						}
					});
				}
			}
		}
		
		/**
		 * Mirrors runCallbacks but posts onError; removing the entry lets a failed url be
		 * requested again.
		 */
		private void fail(final String msg, final Throwable t){
			logger.warn("failure("+msg+")",t);
			List<ImgCacheCallback> callbacks = urlsInProgress.remove(url);
			if(callbacks!=null){
				for(int i=0;i<callbacks.size();i++){
					final ImgCacheCallback callback = callbacks.get(i);
					h.post(new Runnable(){
						public void run(){
							callback.onError(msg,t);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Creates a new image from an InputStream with the given sample size,
	 * retrying the decode once after an OutOfMemoryError.
	 * 
	 * @return The newly created Bitmap
	 * @throws OutOfMemoryError
	 * @throws ImageDecodeException
	 */
	private Bitmap createImage(InputStream is, int sampleSize) throws OutOfMemoryError, ImageDecodeException{
		// On OutOfMemoryError it asks the application to free memory and decodes again from the
		// same stream; that retry's null result is returned as is instead of raising
		// ImageDecodeException, and a second OutOfMemoryError propagates.
		Bitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options(); 
	    options.inSampleSize = sampleSize;
	    options.inPurgeable = true;
	    options.inInputShareable = true;
	    if(logger.isDebug()) logger.trace("creating image with sampleSize: "+sampleSize);
        try {
        	result = BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
        	if(result==null) throw new ImageDecodeException("Unable to decode input stream!");
        } catch (OutOfMemoryError e) {
            logger.error("Out of memory on createImage");
            I2hApplication.getI2hApplication().onLowMemory();
            result = BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
        }
		return result;
	}
	
	/**
	 * Makes skip() advance the full count unless the stream ends first.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			// Example: skipping 10 where the inner skip returns 4 and then 0 reads one byte to
			// tell a stall from the end, counts 5, and a further inner skip of 5 completes 10; a
			// read of -1 stops early with the shorter count.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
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
	 * Only a directory created by this call gets a .nomedia file; an existing one is returned
	 * unchanged, and a failed mkdirs throws so the constructor leaves the disk cache unopened.
	 */
	protected File createDirectory(String file) throws IOException{
		if(logger.isInfo()) logger.info("making directory: "+file);
		File dir = new File(file);
		if(!dir.exists()){
			boolean mkdirs = dir.mkdirs();
			if(!mkdirs){
				throw new IOException("COULDN'T MAKE DIRECTORY!! "+file);
			} else {
				if(logger.isInfo()) logger.info("directory created successfully");
				makeNoMediaFile(file);
			}
		}
		
		return dir;
	}
	
	/**
	 * An empty .nomedia file makes Android's media scanner ignore the cached images; a write
	 * failure is only logged.
	 */
	private void makeNoMediaFile(String dirName){
		File noMedia = new File(dirName+"/.nomedia");
		logger.info("making file: "+noMedia);
		OutputStreamWriter osw = null;
        try {
                osw = new OutputStreamWriter(new FileOutputStream(noMedia), "UTF-8");
                osw.write("");
        } catch (IOException e) {
                logger.warn(e.getMessage());
        } finally {
                if (osw != null) {
                    try {
                            osw.close();
                    } catch (IOException e) {
                            logger.error(e.getMessage(),e);
                    }
            }
        }
	}
	
	/**
	 * Null when opening failed; saveToCache tests for that, while lookups rely on
	 * mDiskCacheStarting staying true.
	 */
	DiskLruCache diskLruCache;
	LruCache<String,Bitmap> memLruCache;
	Handler handler;
	
	/**
	 * Its put reads then writes, so callers hold the table's lock, as the ImgDownloader
	 * constructor does.
	 */
	class CallbackList extends Hashtable<String, List<ImgCacheCallback>>{	
		void put(String url, ImgCacheCallback callback) {
			List<ImgCacheCallback> posts = get(url);
			if(posts==null){
				MyList<ImgCacheCallback> v = new MyList<ImgCacheCallback>();
				v.add(callback);
				super.put(url, v);
			} else {
				posts.add(callback);
			}
		}
	}

	/**
	 * Urls whose download failed with a permanent HTTP error, each added at most once.
	 */
	MyList<String> failed;
	/**
	 * Maps each processed url to its waiting callbacks, from the first async request until
	 * runCallbacks or fail removes it.
	 */
	CallbackList urlsInProgress;

	@Override
	public void purge() {
		// Clears only the memory tier; disk entries remain.
		logger.info("evicting Img LruCache: "+memLruCache);
		memLruCache.evictAll();
	}
}
