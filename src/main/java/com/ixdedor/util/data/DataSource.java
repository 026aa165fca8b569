package com.ixdedor.util.data;

import java.util.List;

/**
 * Supplies the items shown by a DataSourceListAdapter.
 */
public interface DataSource<E> {
	List<E> getList();
}
