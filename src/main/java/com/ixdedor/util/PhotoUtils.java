/*
 * Static helpers that check for a camera and for usable external storage, and that decode an image
 * file into a Bitmap, logging problems instead of throwing.
 */
package com.ixdedor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

public class PhotoUtils {
	private static Logger logger = Logger.getLogger(PhotoUtils.class);
	public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera");
    }
	
	/**
	 * With forWrite true only a read-write mount counts; with false a read-only mount also counts.
	 * Any exception is logged and yields false.
	 */
	public static boolean hasStorage(boolean forWrite) {
		boolean supported = false;
		try {
			String storage = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(storage) || 
					(!forWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage))) {
				supported = true;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return supported;
	}
	
	/**
	 * Returns null after a warning when the file cannot be decoded, so callers must check the
	 * result.
	 */
	public static Bitmap decodeFile(String file) {
        Bitmap bmp = BitmapFactory.decodeFile(file);
        if (bmp == null) {
        	logger.warn("error decoding file: " + file);
        }
        return bmp;
	}
}
