/*
 * Checked exception whose message is the missing key followed by " is not defined!".
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class MissingDataException extends Exception {
	private static Logger logger = Logger.getLogger(MissingDataException.class);

	public MissingDataException(String missingKey){
        super(missingKey + " is not defined!");
    }
}
