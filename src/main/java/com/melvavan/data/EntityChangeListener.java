/*
 * Base class for callbacks that react when an entity object changes.
 */
package com.melvavan.data;

public abstract class EntityChangeListener
{
	public abstract void onEntityChanged(EtherObject entity);
}
