/*
 * Turns raw touch events into horizontal swipe callbacks. onTouch logs down and up events and
 * passes every event through gestureListener to a GestureDetector, whose MyGestureDetector judges
 * each fling in onFling. A fling that drifts vertically more than swipeMaxOffPath is ignored.
 * Otherwise it must move further than swipeMinDistance horizontally and be faster than
 * swipeThresholdVelocity to reach swipeRightToLeft or swipeLeftToRight. The constructor sets all
 * three limits from the device.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

/**
 * TODO - define a window area where the swipe must start before it's counted? Should we ignore swipes
 * that start or stop in the parent area? Or should the swipe detector just be detecting on a given
 * area?
 * 
 */
public class SwipeDetector implements View.OnTouchListener {
    private static Logger logger = Logger.getLogger( SwipeDetector.class );

    /**
     * This is static, so each constructor call overwrites it for all instances; 250 holds only
     * until the first detector is built.
     */
    private static int swipeMaxOffPath = 250;
    private int swipeMinDistance;
    private int swipeThresholdVelocity;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY ) {
            try {
                // Vertical drift is checked first; a fling that drifts further than this is only
                // logged and never reaches a swipe callback.
                if ( Math.abs( e1.getY() - e2.getY() ) > swipeMaxOffPath ) {
                    if ( logger.isDebug() ) {
                        logger.debug( "too far off path("
                            + Math.abs( e1.getY() - e2.getY() ) + ") max("
                            + swipeMaxOffPath + ")" );
                    }
                }
                else {
                    if ( logger.isDebug() ) {
                        logger.debug( "not too much y: y1(" + e1.getY()
                            + ") y2(" + e2.getY() + ") diff("
                            + Math.abs( e1.getY() - e2.getY() )
                            + ") swipeMaxOffPath(" + swipeMaxOffPath + ")" );
                    }
                    // The direction comes from the sign of the x difference. With a touch slop of
                    // 16, a start at x=400 and an end at x=100 gives 300 > 16, so with enough
                    // speed this is right-to-left. Only the absolute velocity is compared.
                    if ( e1.getX() - e2.getX() > swipeMinDistance
                        && Math.abs( velocityX ) > swipeThresholdVelocity ) {
                        swipeRightToLeft();
                    }
                    else if ( e2.getX() - e1.getX() > swipeMinDistance
                        && Math.abs( velocityX ) > swipeThresholdVelocity ) {
                        swipeLeftToRight();
                    }
                    else if ( logger.isDebug() ) {
                        logger.debug( "not a swipe: distance("
                            + Math.abs( e1.getX() - e2.getX() ) + "/"
                            + swipeMinDistance + ") velocity(" + velocityX
                            + "/" + swipeThresholdVelocity + ")" );
                    }
                }
            }
            catch ( Exception e ) {
                // Any exception is logged here rather than thrown back into touch dispatch.
                logger.warn( e );
            }
            // Returns false whether or not a swipe fired.
            return false;
        }

        @Override
        public boolean onDown( MotionEvent e ) {
            // Accept the down event so that flings get reported.
            return true;
        }
    }

    public SwipeDetector( Context ctx ) {
        final ViewConfiguration vc = ViewConfiguration.get( ctx );
        // Both limits come from ViewConfiguration already scaled to the screen density, in pixels
        // and pixels per second.
        swipeMinDistance = vc.getScaledTouchSlop();
        swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
        // Last, parse 50dp into identical distance on device...
        swipeMaxOffPath = (int) GenUtils.convertDpToPixel( 50f, ctx );

        if ( logger.isDebug() ) {
            logger.debug( "using values: swipeMinDistance(" + swipeMinDistance
                + ") swipeMaxOffPath(" + swipeMaxOffPath
                + ") swipeThresholdVelocity(" + swipeThresholdVelocity + ")" );
        }

        gestureDetector = new GestureDetector( new MyGestureDetector() );
        gestureListener = new View.OnTouchListener() {

            public boolean onTouch( View v, MotionEvent event ) {
                return gestureDetector.onTouchEvent( event );
            }
        };
    }

    /**
     * Called on a qualifying left-to-right fling; the base version only logs, so override it to
     * act on the swipe.
     */
    public void swipeLeftToRight() {
        // Nothing specific on the base class...
        if ( logger.isDebug() ) {
            logger.debug( "swiping left to right..." );
        }
    }

    public void swipeRightToLeft() {
        // Nothing specific on the base class...
        if ( logger.isDebug() ) {
            logger.debug( "swiping right to left..." );
        }
    }

    public boolean onTouch( View v, MotionEvent event ) {
        if ( logger.isDebug() ) {
            if ( event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_UP ) {
                logger.debug( "SwipeDetector.onTouch(" + v + "," + event
                    + ")" );
            }
        }
        // Because onDown returns true, the down event is reported as consumed, which keeps the
        // following events coming to this listener.
        return gestureListener.onTouch( v, event );
    }
}
