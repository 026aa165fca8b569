/*
 * Contract for fragment helpers alongside IActivity: toasts, errors, width, context access,
 * drawable cleanup, layout inflation, and the swipe veto that I2hViewPager queries for the current
 * page.
 */
package com.ixdedor.util.android;

import android.app.Activity;
import android.view.LayoutInflater;

public interface IFragment {

	public abstract void toast(String string);

	public abstract void toast(Exception e);

	public abstract int getWidth();

	public abstract Activity getCtx();

	public abstract IActivity getiCtx();

	public abstract void showError(String string);

	public abstract void showError(Throwable e);

	public abstract void unbindDrawables();

	public abstract LayoutInflater getLayoutInflater();

	public abstract boolean isSwipePossible();

}
