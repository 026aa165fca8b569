/*
 * Fragment base implementing IFragment. It shows toasts through its hosting activity and reuses
 * one Toast, so a new message replaces the one on screen. Errors go to the activity when it
 * implements IActivity, and fall back to a toast otherwise. Width and the layout inflater come
 * from the activity; failures are logged and turned into 0 or null. onDestroy calls the
 * unbindDrawables hook, which does nothing here, and typed getters read the fragment's arguments
 * Bundle with defaults.
 */
package com.ixdedor.util.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class I2hFragment extends SherlockFragment implements IFragment
{
	private static Logger logger = Logger.getLogger(I2hFragment.class);
	/**
	 * Created on the UI thread by the first toast and reused afterwards, so setText replaces a
	 * toast still on screen instead of queuing another.
	 */
	private Toast toastMessage; //reusing toast messages
	protected Handler h;
	
	public I2hFragment()
	{
		super();
		// The no-argument Handler binds to the constructing thread's Looper, so fragments must be
		// constructed on a thread that has one, normally the main thread.
		h = new Handler();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (logger.isDebug()) logger.debug("lifecycle creating fragment " + this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy()
	{
		if (logger.isDebug())
			logger.debug("lifecycle destroying fragment " + this);
		
		// Subclasses release view resources by overriding unbindDrawables; it runs before
		// super.onDestroy.
		unbindDrawables();

		super.onDestroy();
	}
	
	public void longtoast(String str)
	{
		toast(str, Toast.LENGTH_LONG);
	}
	
	@Override
	public void toast(String str)
	{
		toast(str, Toast.LENGTH_SHORT);
	}
	
	private void toast(final String str, final int duration)
	{
		if (logger.isDebug()) logger.debug("toast(" + str + ")");
		// A detached fragment has no activity, so the message is only logged.
		if (getActivity() == null)
		{
			logger.warn("no activity found");
			logger.warn("toast message couldn't be shown: " + str);
		}
		else
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (toastMessage == null)
					{
						// Created with empty text and a short duration because the text and
						// duration are set on every call.
						toastMessage = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
					}
					toastMessage.setText(str);
					toastMessage.setDuration(duration);
					toastMessage.show();
				}
			});
		}
	}
	
	@Override
	public void toast(Exception e)
	{
		if (!GenUtils.isBlank(e.getMessage()))
			toast(e.getMessage());
		else toast(e.toString());
	}

	@Override
	public int getWidth()
	{
		int width;
		try
		{
			// A host that is not an IActivity throws ClassCastException, and a detached fragment
			// throws NullPointerException; both are caught and the width becomes 0.
			IActivity ctx = (IActivity)  getActivity();
			width = ctx.getWidth();
		} 
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
			width = 0;
		}
	
		return width;
	}

	
	@Override
	public Activity getCtx()
	{
		return getActivity();
	}
	
	@Override
	public IActivity getiCtx()
	{
		// Throws ClassCastException when the host activity does not implement IActivity.
		return (IActivity) getCtx();
	}
	
	@Override
	public LayoutInflater getLayoutInflater()
	{
		LayoutInflater layoutInflater;
		try
		{
			// A detached fragment makes this throw; the failure is logged and null is returned, so
			// callers must check for null.
			layoutInflater = getActivity().getWindow().getLayoutInflater();
		}
		catch (Throwable e)
		{
			logger.warn("Inflater failed", e);
			layoutInflater=null;
		}
		
		return layoutInflater;
	}


	@Override
	public boolean isSwipePossible()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IFragment#showError(java.lang.Throwable)
	 */
	@Override
	public final void showError(Throwable e)
	{
		// Final so that errors always go through the host's IActivity handling when it is
		// available, where I2hFragmentActivity.handleException can consume them.
		if (getActivity() instanceof IActivity)
			((IActivity)getActivity()).showError(e);
		else 
		{
			logger.warn("why is the parent activity not an IActivity? " + getActivity());
			logger.error(e);
			String msg = e.getMessage();
			if (logger.isDebug()) logger.debug("found exception msg(" + msg + ")");
			//if we have no message, use .toString()
			if (msg == null)
				msg = e.toString();
			
			showError(msg);
		}
	}
	
	/**
	 * Displays the given error.
	 * @param err
	 */
	@Override
	public void showError(String err)
	{
		if (getActivity() instanceof IActivity)
			((IActivity)getActivity()).showError(err);
		else
		{
			logger.warn("why is the parent activity not an IActivity? " + getActivity());
			toast(err);	
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IFragment#unbindDrawables()
	 */
	@Override
	public void unbindDrawables()
	{
		// no-op by default; called from onDestroy
	}
	
	public String getArgumentString(String key)
	{
		return getArgumentString(key, null);
	}
	
	public String getArgumentString(String key, String defValue)
	{
		Bundle b = getArguments();
		return b != null && b.containsKey(key) ? b.getString(key) : defValue;
	}
	
	public int getArgumentInt(String key, int defValue)
	{
		Bundle b = getArguments();
		// Example: getArgumentInt("id", -1) on a fragment with no arguments returns -1.
		return b != null && b.containsKey(key) ? b.getInt(key) : defValue;
	}
	
	public long getArgumentLong(String key, long defValue)
	{
		Bundle b = getArguments();
		return b != null && b.containsKey(key) ? b.getLong(key) : defValue;
	}
	
	public boolean getArgumentBool(String key, boolean defValue)
	{
		Bundle b = getArguments();
		return b != null && b.containsKey(key) ? b.getBoolean(key) : defValue;
	}

}
