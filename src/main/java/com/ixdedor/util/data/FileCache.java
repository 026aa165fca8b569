/*
 * Manages a directory of cached files whose names are derived from URLs, and bounds it by file age
 * and total size. Building an instance creates the directory if needed and starts a purge on a
 * background thread. Subclasses report each write through fileWritten; after enough writes it
 * starts a background size check, which purges when the directory is over its limit. The limits
 * and the prefix come from overridable methods, and the background threads call these methods and
 * read dir while the caller goes on.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.TextUtils;

import java.io.File;
import java.util.Comparator;

public abstract class FileCache
{
    private static Logger logger = Logger.getLogger(FileCache.class);

    /**
     * Directory the cache lives in; file paths are built as dir + "/" + file name.
     */
    protected String dir;
    /**
     * Counts fileWritten calls since the last size check.
     */
    int numWritesSinceCheck = 0;

    public FileCache(String dir) {
        this.dir = dir;
        checkDirectoryExists();
        purgeDiskCache();
    }

    /**
     * Creates the directory only when it is missing; a failed mkdirs is logged as a warning and
     * construction goes on.
     */
    private void checkDirectoryExists() {
        File directory = new File(dir);
        if(!directory.exists()) {
            createDirectory();
        }
    }

    protected void createDirectory() {
        if(logger.isInfo())
            logger.info("making directory: " + dir);
        File fileDir = new File(dir);
        if(!fileDir.mkdirs()) {
            logger.warn("COULDN'T MAKE DIRECTORY!! " + dir);
        } else if(logger.isInfo())
            logger.info("directory created successfully");
    }

    /**
     * Size limit in megabytes, turned into bytes by multiplying by 1024 twice; the default 5 gives
     * 5,242,880 bytes.
     */
    public int getDiskCacheSizeMB()
    {
        return 5;
    }
    
    /**
     * Prepended to every name made by the instance makeFilename.
     */
    public abstract String getPrefix();
    
    /**
     * A purge deletes files modified before now minus this many days, whatever their size.
     */
    public int getMaxDaysToCache()
    {
        return 7;
    }
    
    /**
     * fileWritten starts a size check once the write count exceeds this, so with the default 50
     * the 51st write triggers it.
     */
    public int getNumWritesBeforeCheck()
    {
        return 50;
    }

    public String processUrl(String url) {
        return url;
    }

    public String makeFilename(String url) {
        return makeFilename(getPrefix(), url);
    }
    
    public static String makeFilename(String prefix, String url) {
        String result = TextUtils.replace(TextUtils.replace(TextUtils.replace(TextUtils.replace(TextUtils.replace(url.substring(7), "/", "-"), "?", "Q"), "&", "A"), ":", "S"), "=", "-");
    
        if(logger.isDebug())
            logger.trace("made file name: " + result);
        return prefix + result;
    }

    /**
     * Subclasses call this after each file they write so that the size check runs periodically.
     */
    protected void fileWritten() {
        numWritesSinceCheck++;
        if(numWritesSinceCheck > getNumWritesBeforeCheck()) {
            checkDiskCacheSize();
        }
    }

    /**
     * Sums the lengths of the directory's entries on a new thread and calls purgeDiskCache when
     * the sum exceeds the byte limit; a directory that can't be listed ends the check quietly.
     */
    protected void checkDiskCacheSize()
    {
        if(logger.isDebug())
            logger.debug("checking string disc cache size...");

        new Thread(new Runnable() {
            public void run() {
                File directory = new File(dir);
                File cachedFilesArray[] = directory.listFiles();
                if(cachedFilesArray == null)
                    return;
                long size = 0;
                for(int i = 0; i < cachedFilesArray.length; i++) {
                    File file = cachedFilesArray[i];
                    size += file.length();
                }

                long maxSize = getDiskCacheSizeMB() * 1024 * 1024;
                if(size > maxSize) {
                    purgeDiskCache();
                }
            }
        }).start();
        // The reset happens here, not on the worker thread, so writes that follow count toward the
        // next check even while this one is still running.
        numWritesSinceCheck = 0;
    }

    /**
     * A null date accepts a file of any age; otherwise the file's modification time must be
     * strictly after the given date.
     */
    public boolean exists(String url, Date oldestDateAcceptable)
    {
        File f = new File(dir + "/" + makeFilename(url));
        boolean result;
        if(!f.exists()) {
            result = false;
        } else if(oldestDateAcceptable == null) {
            result = true;
        } else {
            Date fileMod = new Date(f.lastModified());
            result = fileMod.after(oldestDateAcceptable);
        }

        return result;
    }

    /**
     * Runs on its own thread: it sorts the files by last modification time, breaking ties by name,
     * then makes one pass that deletes files older than the cutoff and files past the size limit.
     * Exceptions are logged, not passed to the caller.
     */
    public void purgeDiskCache()
    {
        new Thread(new Runnable() {

            public void run() {
                try {
                    File directory = new File(dir);
                    File[] cachedFilesArray = directory.listFiles();
                    if(cachedFilesArray == null) {
                        if(logger.isDebug())
                            logger.debug("no files found to purge");
                    } else {
                        if(logger.isDebug())
                            logger.debug("scanning " + cachedFilesArray.length + " saved files");

                        MyList<File> cachedImages = new MyList<File>(cachedFilesArray);
                        cachedImages.sort(new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                long lastMod1, lastMod2;
                                int c;
                                try {
                                    // A null entry counts as modified at time zero.
                                    lastMod1 = f1 == null ? 0 : f1.lastModified();
                                    lastMod2 = f2 == null ? 0 : f2.lastModified();

                                    if(logger.isDebug())
                                        logger.trace("comparing f1(" + lastMod1 + "/" + f1 + ")\n  and     f2(" + lastMod2 + "/" + f2 + ")");

                                    c = Long.valueOf(lastMod1).compareTo(lastMod2);

                                    // Equal times fall back to name order, so files written in the
                                    // same instant still have a fixed order.
                                    if(c == 0)
                                        c = f1.getName().compareTo(f2.getName());

                                } catch(Exception e) {
                                    // A failed comparison counts the pair as equal so the sort can
                                    // go on.
                                    logger.error("couldn't compare these files(" + f1 + "/" + f2 + ")");
                                    logger.error(e.getMessage(), e);
                                    c = 0;
                                }

                                return c;
                            }
                        }, false);
                        if(logger.isDebug()) {
                            logger.debug("ordered by last modified date: ");
                            for(int i=0; i < cachedImages.size(); i++) {
                                File file = cachedImages.get(i);
                                logger.trace("[" + i + "]: " + file + " (" + GenUtils.readableSize(file.length()) + "/" + new Date(file.lastModified()) + ")");
                            }
                        }
                        // sizeCount keeps growing with files deleted for size, so once the limit
                        // is passed every later file that passes the age test is deleted too. With
                        // a 5 MB limit and files of 3, 2 and 1 MB in sorted order, the first two
                        // are kept (5 MB is not over the limit) and the third is deleted.
                        long sizeCount = 0;
                        // totalSize and totalDeleted only feed the closing log line.
                        long totalSize = 0;
                        long totalDeleted = 0;
                        long maxSize = getDiskCacheSizeMB() * 1024 * 1024;
                        Date cutoffDate = new Date();
                        cutoffDate.rollDays(0 - getMaxDaysToCache());

                        for(int i = 0; i < cachedImages.size(); i++)
                        {
                            try
                            {
                                File file = cachedImages.get(i);
                                Date fileDate = new Date(file.lastModified());
                                long fileLen = file.length();

                                // The age test comes first, so old files are deleted without
                                // counting toward the size total.
                                if(fileDate.before(cutoffDate)) {
                                    logger.info("deleting old file " + file + " (" + fileDate + ")");
                                    file.delete();
                                    totalDeleted += fileLen;
                                } else {
                                    sizeCount += fileLen;

                                    if(maxSize < sizeCount) {
                                        logger.info("deleting oversize file " + file + " (" + GenUtils.readableSize(fileLen) + ")");
                                        file.delete();
                                        totalDeleted += fileLen;
                                    } else {
                                        totalSize += fileLen;
                                    }
                                }
                            } catch(Exception e) {
                                // A file that fails is logged and skipped, and the loop goes on
                                // with the rest.
                                logger.warn(e.getMessage(), e);
                            }
                        }

                        logger.info("finished disk cache (" + getClass().getName() + ") purge. CacheSize(" + GenUtils.readableSize(totalSize) + ") totalDeleted(" + GenUtils.readableSize(totalDeleted) + ")");
                    }
                } catch(Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }).start();
    }

}
