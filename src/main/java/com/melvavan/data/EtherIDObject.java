/*
 * Base for objects keyed by a numeric ID, treating an ID at or below zero as empty.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

public abstract class EtherIDObject extends EtherObject{
	private static Logger logger = Logger.getLogger(EtherIDObject.class);
	
	@Override
	public abstract long getId();
	
	public boolean isEmpty(){
		return getId() <= 0;
	}
}
