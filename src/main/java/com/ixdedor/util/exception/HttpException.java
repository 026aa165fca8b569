package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

/**
 * Exception thrown when a request failed with an invalid response code
 * 
 */
public class HttpException extends NetworkException {
	private static Logger logger = Logger.getLogger(HttpException.class);
	/**
	 * Stays 0 when the HttpURLConnection constructor cannot read the status code.
	 */
	int responseCode;
	/**
	 * Constructor with a response code and response message
	 * @param s
	 * @param responseCode
	 */
	public HttpException(String s, int responseCode) {
		super(s);
		this.responseCode = responseCode;
	}
	
	/**
	 * Constructor with an HttpResponse object
	 * @param res
	 */
	public HttpException(HttpResponse res){
		super(res.getStatusLine().getReasonPhrase());
		this.responseCode = res.getStatusLine().getStatusCode();
	}
	
	/**
	 * Constructor with a HttpURLConnection object
	 * @param urlConnection
	 */
	public HttpException(HttpURLConnection urlConnection) {
		// The message is built from the connection's error stream.
		super(makeString(urlConnection.getErrorStream()));
		try {
			// A failure here is only logged, leaving responseCode at 0.
			this.responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Try to convert the InputStream into a String message
	 * @param in
	 * @return
	 */
	private static String makeString(InputStream in){
		String s;
		try {
			s = I2hApplication.getI2hApplication().getConnUtils().makeString(in);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			s = e.getMessage();
		}
		return s;
	}
	
	/**
	 * @param responseCode - Response code
	 * @return - true if the code isn't the standard response for a successful POST request
	 */
	public static boolean isPostError(int responseCode){
		 // Only codes 200 to 207 inclusive count as success, e.g. 204 is fine while 199 and 208
		 // are errors.
		 return (responseCode < 200 || responseCode > 207);
	}
	
	public static boolean isPutError(int responseCode){
		// PUT uses the same success range as POST.
		return isPostError(responseCode);
	}
	
	/**
	 * @return - Response code returned by API call
	 */
	public int getResponseCode(){
		return responseCode;
	}
	
	@Override
	public String getMessage() {
		// Example: "Not Found" with code 404 gives "Not Found (404)".
		return  super.getMessage() + " (" + responseCode + ")";
	}

	public boolean isPermanent(){
		// Only 408, 503 and 504 count as temporary. 404 and every unlisted code count as
		// permanent, the latter after a warning.
		switch( getResponseCode() ){
			case 404:
				return true;
				
			//these error codes look temporary
			case 408: //timeout
			case 503: //service unavailable
			case 504: //Gateway timeout
				return false;

			default: 
				logger.warn("didn't find specific case for this http response code: " + getResponseCode());
		}
		return true;
	}
	
}
