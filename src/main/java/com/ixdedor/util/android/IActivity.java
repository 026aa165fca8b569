/*
 * Contract for activity helpers: starting another activity by class (optionally finishing the
 * current one), toasts, error display, screen width and height, the Android Activity, an IActivity
 * reference and shared Data.
 */
package com.ixdedor.util.android;

import android.app.Activity;

import com.ixdedor.util.data.Data;

public interface IActivity {

	public abstract void start(Class c);

	public abstract void startAndFinish(Class c);

	public abstract void toast(CharSequence msg);

	public abstract void toast(Exception msg);

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract Activity getCtx();

	public abstract IActivity getiCtx();

	public abstract Data getData();

	public abstract void showError(String msg);

	public abstract void showError(Throwable t);

}
