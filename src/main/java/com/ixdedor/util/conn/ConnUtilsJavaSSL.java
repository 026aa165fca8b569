/*
 * A subclass of ConnUtils that adds only its own logger.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;

public class ConnUtilsJavaSSL extends ConnUtils {

	private static Logger logger = Logger.getLogger(ConnUtilsJavaSSL.class);

}
