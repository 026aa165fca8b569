/*
 * Preference-screen activity implementing IActivity on top of the ActionBarSherlock preference
 * activity, with toast, error, navigation, screen-size and argument helpers. It opens a Flurry
 * session in onStart and ends it in onStop when the application enables Flurry, and it reads
 * arguments from the launching intent's extras.
 */
package com.ixdedor.util.android;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.flurry.android.FlurryAgent;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

public class I2hPreferenceActivity extends SherlockPreferenceActivity implements IActivity {
    private static Logger logger = Logger.getLogger(I2hPreferenceActivity.class);

    Data d;

    @Override
    protected void onStart() {
        super.onStart();
        I2hApplication app = I2hApplication.getI2hApplication(this);
        if (app.isFlurryEnabled()) {
            FlurryAgent.onStartSession(this, app.getFlurryKey());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (I2hApplication.getI2hApplication(this).isFlurryEnabled()) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    public void toast(final CharSequence str) {
        if (logger.isDebug()) {
            logger.debug("Toast: " + str);
        }
        // Runs on the UI thread, so toast can be called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(I2hPreferenceActivity.this, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void toast(Exception e) {
        if (logger.isDebug()) {
            logger.debug("Toast: " + e);
        }
        // Falls back to toString when the message is blank, so an exception without a message
        // still shows its class name.
        if (!GenUtils.isBlank(e.getMessage())) {
            toast(e.getMessage());
        } else {
            toast(e.toString());
        }
    }

    @Override
    public I2hPreferenceActivity getCtx() {
        return this;
    }

    @Override
    public IActivity getiCtx() {
        return this;
    }

    @Override
    public Data getData() {
        if(d == null){
            d = new Data(this);
        }
        return d;
    }

    @Override
    public void start(Class c) {
        startActivity(new Intent(this, c));
    }

    @Override
    public void startAndFinish(Class c) {
        startActivity(new Intent(this, c));
        finish();
    }

    @Override
    public int getWidth() {
        Point p = new Point();
        // Display size in pixels from the default display; getHeight reads y the same way.
        this.getWindowManager().getDefaultDisplay().getSize(p);
        return p.x;
    }

    @Override
    public int getHeight() {
        Point p = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(p);
        return p.y;
    }

    /**
     * Final, so subclasses change how errors are shown by overriding showError(String).
     */
    @Override
    public final void showError(Throwable e) {
        logger.error(e);
        showError(!GenUtils.isBlank(e.getMessage()) ? e.getMessage() : e.toString());
    }

    @Override
    public void showError(String err) {
        toast(err);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return this.getWindow().getLayoutInflater();
    }

    public Bundle getArguments() {
        // Extras of the launching intent take the role of fragment arguments; null when the intent
        // carried none.
        return getIntent().getExtras();
    }

    public String getArgumentString(String key) {
        return getArgumentString(key, null);
    }

    /**
     * Each getter returns defValue when there are no extras or the key is absent.
     */
    public String getArgumentString(String key, String defValue) {
        Bundle b = getArguments();
        return b != null ? b.getString(key, defValue) : defValue;
    }

    public int getArgumentInt(String key, int defValue) {
        Bundle b = getArguments();
        return b != null ? b.getInt(key, defValue) : defValue;
    }

    public long getArgumentLong(String key, long defValue) {
        Bundle b = getArguments();
        return b != null ? b.getLong(key, defValue) : defValue;
    }

    public boolean getArgumentBool(String key, boolean defValue) {
        Bundle b = getArguments();
        return b != null ? b.getBoolean(key, defValue) : defValue;
    }

}
