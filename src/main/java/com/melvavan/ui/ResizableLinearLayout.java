package com.melvavan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvavan.activity.MelvavanActivity;
import com.ixdedor.util.Logger;

/**
 * A LinearLayout that will detect keyboard events (onShow/onHide) and
 * notifies the hosting MelvavanActivity.
 */
public class ResizableLinearLayout extends LinearLayout {
    private Logger logger = Logger.getLogger(ResizableLinearLayout.class);

    public ResizableLinearLayout(Context context) {
        super(context);
    }

    public ResizableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (logger.isDebug()) logger.debug("onSizeChanged from "+oldw+"x"+oldh+" to "+w+"x"+h);
        super.onSizeChanged(w, h, oldw, oldh);

        // The first layout (oldw 0) and height changes under 200 px are ignored. A width change
        // means rotation, not the keyboard, so it is ignored too. Example: going from 1200 to 700
        // px tall at the same width reports true, meaning the keyboard is shown.
        if (oldw == 0) {
            if (logger.isDebug()) logger.debug("SizeChanged: ignoring initial size change");

        } else if (Math.abs(oldh - h) < 200) {
            // throw away height changes of less than 200 px
            if (logger.isDebug()) logger.debug("SizeChanged: change is too small to be the keyboard");

        } else if (oldw == w && oldh != h) {
            // width is still the same and height changed by at least 200px: treat it as a keyboard change
            if (getContext() instanceof MelvavanActivity) {
                ((MelvavanActivity) getContext()).onKeyboardStateChange(oldh > h);
            }
        }
    }
}
