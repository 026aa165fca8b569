/*
 * Gives Facebook request listeners shared error handling: each of the four error callbacks logs
 * its exception through one class-wide logger and ignores the state object. The IO handler logs
 * under the exception's runtime class name, so IOException subtypes stay distinguishable in the
 * log.
 */
package com.melvavan.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.ixdedor.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static Logger logger = Logger.getLogger(BaseRequestListener.class);
	
	public void onFacebookError(FacebookError e, Object state) {
		logger.error("FacebookError", e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		logger.error("FileNotFoundException", e);
	}

	public void onIOException(IOException e, Object state) {
		logger.error(e.getClass().getName(), e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		logger.error("MalformedURLException", e);
	}

}
