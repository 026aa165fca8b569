/*
 * Items that wrap a Product and expose its long ID.
 */
package com.melvavan.data;

public interface IProduct {
	Product getProduct();
	long getId();
}
