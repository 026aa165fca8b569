/*
 * Base for a step run against a Context: subclasses implement execute, getRunnable binds a Context
 * so the step can be posted as a Runnable, and toast shows a long Toast.
 */
package com.ixdedor.util.data;

import android.content.Context;
import android.widget.Toast;

import com.ixdedor.util.Logger;

public abstract class Action
{
    private static Logger logger = Logger.getLogger(Action.class);

    public void toast(CharSequence msg, Context ctx) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public Runnable getRunnable(Context ctx) {
        return new Runner(ctx);
    }

    public abstract void execute(Context ctx);
    
    private class Runner implements Runnable {
        Context ctx;
        private Runner(Context ctx) {
            this.ctx = ctx;
        }

        public void run() {
            execute(ctx);
        }
    }
}
