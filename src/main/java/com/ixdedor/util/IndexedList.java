package com.ixdedor.util;

/**
 * A convenience class that adds a <code>cursor</code> to the {@link MyList}.
 * Therefore, a {@link IndexedList} can be navigated from an index to an index.
 *
 * @param <E>
 */
public class IndexedList<E> extends MyList<E> {

	private static Logger logger = Logger.getLogger(IndexedList.class);

	/**
	 * The cursor position in the list. The index makes the navigation
	 * simpler and less cumbersome, e.g. for moving to the next item or
	 * remembering the item currently selected.
	 */
	int index;

	/**
	 * Create a list with the default capacity.
	 */
	public IndexedList() {
		super();
	}

	/**
	 * Create a list with capacity.
	 * 
	 * @param capacity
	 */
	public IndexedList(int capacity) {
		super(capacity);
	}


	/**
	 * Get the index of the current object.
	 * 
	 * @return absolute index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Set the cursor index (<code>cursor</code>). The <code>index</code> is
	 * used to indicate the position of the cursor in the list.
	 * 
	 * @param index
	 */
	public void setIndex(int index) {
		if (logger.isDebug()) logger.debug("setIndex(" + index + ")");
		// The index is not checked against the list size.
		this.index = index;
	}

	/**
	 * Method returns the object at the index.
	 *
	 * @return the object at the index.
	 */
	public E getCurrent() {
		// The cursor starts at 0 and is passed unchanged to get(), so a value outside the list is
		// not caught here.
		return get(getIndex());
	}

	/**
	 * Move the index up one and return it
	 *
	 * @return the index after being moved
	 */
	public int next() {
		// next() and prev() never clamp, so the cursor can move past either end.
		return ++index;
	}

	/**
	 * Move the index down one and return it
	 *
	 * @return the index after being moved
	 */
	public int prev() {
		return --index;
	}

	/**
	 * Similar to the list's toString(), but includes the index of this {@link IndexedList}
	 *
	 * @return
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" {index=").append(index).append('}');
		return sb.toString();
	}

}
