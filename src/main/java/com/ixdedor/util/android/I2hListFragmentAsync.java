/*
 * Base for list fragments whose subclasses load the list themselves: loadList must be overridden,
 * and createList throws if called.
 */
package com.ixdedor.util.android;

import com.ixdedor.util.Logger;

import java.util.List;

public abstract class I2hListFragmentAsync<E> extends I2hListFragment<E> {
    private static Logger logger = Logger.getLogger(I2hListFragmentAsync.class);

    @Override
    protected abstract void loadList() throws Exception;

    @Override
    protected List<E> createList() throws Exception {
        throw new Exception("this should never be called for async list fragments!!");
    }
}
