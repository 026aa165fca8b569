/*
 * Base activity for the app's screens, giving them the IActivity helpers. It opens and closes
 * analytics sessions through the application object as the activity starts and stops. It shows
 * toasts and errors from any thread and creates one Data store per activity on first use. It also
 * starts other activities, reports the display size and reads typed launch arguments, with
 * defaults, from the starting Intent's extras. Errors flow from showError(Throwable) to
 * showError(String) to toast, so a subclass that overrides showError(String) changes how every
 * error is displayed.
 */
package com.ixdedor.util.android;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

public class I2hActivity extends SherlockActivity implements IActivity
{
	private static Logger logger = Logger.getLogger(I2hActivity.class);
	/**
	 * Created by the first getData call and then reused for the rest of the activity's life.
	 */
	Data d;

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with stopFlurry in onStop; the application opens a session only when getFlurryKey
		// returns a non-null key.
		I2hApplication.getI2hApplication(this).startFlurry(this);
	}
	

	@Override
	protected void onStop()
	{
		super.onStop();
		I2hApplication.getI2hApplication(this).stopFlurry(this);

		
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#toast(CharSequence)
	 */
	@Override
	public void toast(final CharSequence str)
	{
		if (logger.isDebug()) logger.debug("Toast: " + str);
		// Posting to the UI thread lets toast be called from background threads as well as the
		// main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getCtx(), str, Toast.LENGTH_SHORT).show();	
			}
		});
		
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#toast(java.lang.Exception)
	 */
	@Override
	public void toast(Exception e)
	{
		if (logger.isDebug()) logger.debug("Toast: " + e);
		// A blank message (per GenUtils.isBlank) falls back to toString, which by default includes
		// the class name, so the toast is never empty.
		if (!GenUtils.isBlank(e.getMessage()))
			toast(e.getMessage());
		else toast(e.toString());
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getCtx()
	 */
	@Override
	public I2hActivity getCtx()
	{
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getiCtx()
	 */
	@Override
	public IActivity getiCtx()
	{
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getData()
	 */
	@Override
	public Data getData()
	{
		// The first call creates the store with this activity as context; later calls return the
		// same instance.
		if (d == null)
			d = new Data(this);
		return d;
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#start(java.lang.Class)
	 */
	@Override
	public void start(Class c)
	{
		startActivity(new Intent(this, c));		
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#startAndFinish(java.lang.Class)
	 */
	@Override
	public void startAndFinish(Class c)
	{
		startActivity(new Intent(this, c));
		// Finishing right after starting removes this activity from the back stack, so Back does
		// not return here.
		finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getWidth()
	 */
	@Override
	public int getWidth()
	{
		Point p = new Point();
		// Measures the whole default display, not this window's content area.
		getWindowManager().getDefaultDisplay().getSize(p);
		return p.x;
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getHeight()
	 */
	@Override
	public int getHeight()
	{
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		return p.y;
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#showError(java.lang.Throwable)
	 */
	@Override
	public void showError(Throwable e)
	{
		// Logs the full throwable, then shows its message, or toString when the message is blank.
		logger.error(e);
		showError(!GenUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString());
	}
	
	/**
	 * Displays the given error. Current implementation is a toast.
	 */
	@Override
	public void showError(String err)
	{
		toast(err);
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getLayoutInflater()
	 */
	@Override
	public LayoutInflater getLayoutInflater()
	{
		return getWindow().getLayoutInflater();
	}
	
	public Bundle getArguments()
	{
		// Null when the activity was started without extras; the getters below treat that as a
		// missing key.
		return getIntent().getExtras();
	}
	
	public String getArgumentString(String key)
	{
		return getArgumentString(key, null);
	}
	
	public String getArgumentString(String key, String defValue)
	{
		Bundle b = getArguments();
		// containsKey separates a missing key, which yields defValue, from a stored value; a key
		// stored with a null string returns null, not defValue.
		return b != null && b.containsKey(key) ? b.getString(key) : defValue;
	}
	
	public int getArgumentInt(String key, int defValue)
	{
		Bundle b = getArguments();
		// Example: extras holding "page" = 3 with defValue 1 return 3; with no extras or no "page"
		// key the result is 1.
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
