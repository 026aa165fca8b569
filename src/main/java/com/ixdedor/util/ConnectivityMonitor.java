/*
 * Tracks whether the device has a usable network and runs queued tasks once a connection comes up.
 * The constructor seeds state from the active network and the SIM state, and onReceive then
 * updates the Wi-Fi or mobile flag for each connectivity broadcast. On a CONNECTED broadcast every
 * queued Bumpable is removed and started on its own thread.
 */
package com.ixdedor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityMonitor extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger(ConnectivityMonitor.class);

    /**
     * Starts false even when the active network is Wi-Fi; only a broadcast sets it.
     */
    private boolean connectedWifi = false;

    private boolean connectedMobile = false;

    private boolean simAvailable = false;

    MyList<Bumpable> toBump = new MyList<>();

    public ConnectivityMonitor(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            // The active network's state is recorded as mobile whatever its type, so without a
            // ready SIM it alone does not make isConnected true.
            connectedMobile = networkInfo.isConnectedOrConnecting();
        }
        Object telMgr = ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr instanceof TelephonyManager) {
            // Any SIM state other than READY, or a service that is not a TelephonyManager, leaves
            // simAvailable false.
            simAvailable = ((TelephonyManager) telMgr).getSimState() == TelephonyManager.SIM_STATE_READY;
        }
    }

    public void addBumpable(String id, Runnable runnable) {
        toBump.addUnique(new Bumpable(id, runnable));
    }

    public boolean isConnected() {
        // Mobile counts only with a ready SIM; for example, connectedMobile true, simAvailable
        // false and connectedWifi false gives false.
        return (connectedMobile && simAvailable) || connectedWifi;
    }

    /**
     * Types other than Wi-Fi and mobile are logged and stored in the mobile flag.
     */
    public void setConnected(int type, boolean connected) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            connectedWifi = connected;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            connectedMobile = connected;
        } else {
            logger.warn("not recognising this connectivity type: " + type + ". Assuming mobile...");
            connectedMobile = connected;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                String state = info.getState() + "";
                // Broadcasts for the mobile_supl type are skipped entirely: no flag changes and no
                // tasks run.
                if ("mobile_supl".equals(info.getTypeName())) {
                    if (logger.isInfo()) logger.info("ignoring mobile_supl connection type");
                } else {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        logger.info(info.getTypeName() + " is " + state);
                        setConnected(info.getType(), true);
                    } else {
                        logger.warn(info.getTypeName() + " is " + state);
                        setConnected(info.getType(), false);
                    }
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        // Each task is removed from the last index before it starts, so the loop
                        // ends with the queue empty and each drained task runs once for this
                        // broadcast.
                        while (toBump.size() > 0) {
                            Bumpable b = toBump.remove(toBump.size() - 1);
                            logger.info("bumping " + b);
                            // Each task gets its own thread, so the receiver returns without
                            // waiting on it and the tasks do not wait on one another.
                            new Thread(b.runnable).start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while handling the broadcast is logged and swallowed so onReceive never
            // throws.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Pending task keyed by id; equals and hashCode use the id only, so two Bumpables with the
     * same id but different runnables compare equal.
     */
    class Bumpable {
        String id;
        Runnable runnable;

        Bumpable(String id, Runnable runnable) {
            this.id = id;
            this.runnable = runnable;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Bumpable bumpable = (Bumpable) o;
            return id.equals(bumpable.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Bumpable");
            sb.append("{id='").append(id).append('\'');
            sb.append(", runnable=").append(runnable);
            sb.append('}');
            return sb.toString();
        }
    }
}
