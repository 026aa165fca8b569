/*
 * Contract for data objects identified by a long ID.
 */
package com.melvavan.data;

public interface IEtherObject {
	long getId();
}
