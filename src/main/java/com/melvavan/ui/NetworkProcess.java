/*
 * Runs a subclass-supplied action on whatever thread calls run() while a progress dialog is shown,
 * then reports the outcome on the activity's UI thread. run() posts the dialog, calls action(),
 * then posts onSuccess with the result or onError with any thrown Exception, and finally posts the
 * dismissal. The posted tasks share the progressDialog field.
 */
package com.melvavan.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melvavan.R;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;

/** Reusable component for executing network actions with a pop-up dialog.
 * @param <E> - the result of the action.
 */
public abstract class NetworkProcess<E> extends Callback<E> implements Runnable {
	private static Logger logger = Logger.getLogger(NetworkProcess.class);
	Activity ctx;
	private ProgressDialog progressDialog;

	protected NetworkProcess(Activity ctx) {
		this.ctx = ctx;
	}

	public abstract E action() throws Exception;

	public CharSequence getTitle() {
		return Langs.get(ctx, R.string.progress_dialog_title);
	}

	public abstract CharSequence getMessage();

	@Override
	public void run() {
		try {
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(ctx, getTitle(), getMessage());
				}
			});
			// This runs on the caller's thread, outside the posted tasks. A Throwable that is not
			// an Exception skips onError but still reaches the posted dismissal.
			final E result = action();
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSuccess(result);
				}
			});
		} catch (Exception e) {
			final Exception error = e;
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onError(error);
				}
			});
		} finally {
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}
}
