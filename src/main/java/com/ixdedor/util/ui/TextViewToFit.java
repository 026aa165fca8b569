package com.ixdedor.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

/**
 * Idea here is to measure the text in this view, and shrink it a tad if it doesn't fit into the
 * view - we shrink it as far as we need to (if we need to at all) to fit it into the width space,
 * and update all the ShrinkListeners
 * 
 * NEED TO LOOK FOR SOME ThREAD SAFETY/EX HANDLING
 * 
 */
public class TextViewToFit extends TextView implements ShrinkListener {
    private static Logger logger = Logger.getLogger( TextViewToFit.class );

    /**
     * Created on the first addShrinkListener; null means nobody is listening.
     */
    List<ShrinkListener> sListeners;
    // Font defaults in this view.
    float originalTextSize;

    public TextViewToFit( Context context ) {
        super( context );
        init( null );
    }

    public TextViewToFit( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( attrs );
    }

    public TextViewToFit( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        init( attrs );
    }

    /**
     * Width left for text. It is 0 or less before layout. For example, width 200 with 10px padding
     * each side gives 180.
     */
    private int getTextSpace() {
        int result = getWidth() - getPaddingLeft()
            - getPaddingRight();
        if ( logger.isDebug() ) {
            logger.trace( "getWidth(" + getWidth()
                + ") padLeft(" + getPaddingLeft() + ") padRight("
                + getPaddingRight() + ") result(" + result + ")" );
        }
        return result;
    }

    /**
     * Makes onPreDraw run before every draw of this view; attrs is not read.
     */
    public void init( AttributeSet attrs ) {
        ViewTreeObserver observer = this.getViewTreeObserver();
        /*
         * this is where we want to measure the view, and write the text.
         */
        observer.addOnPreDrawListener( this );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver observer = this.getViewTreeObserver();
        observer.removeOnPreDrawListener( this );
        observer.addOnPreDrawListener( this );
    }

    @Override
    protected void onDetachedFromWindow() {
        this.getViewTreeObserver().removeOnPreDrawListener( this );
        super.onDetachedFromWindow();
    }

    /**
     * Restores the baseline size before new text so an earlier shrink doesn't carry over, and
     * onPreDraw shrinks again only if needed. While the baseline is still 0 it hasn't been
     * captured, and the current size is kept.
     */
    @Override
    public void setText( CharSequence text, BufferType type ) {
        /**
         * TODO - might be better to just extend the paint class with this information so it
         * can be accessed for any thread, at any time - as it is now, as soon as we blow away the
         * size of this guy, another draw can look improperly at the font size. The size should be
         * somehow associated with the text, and letters, that are being painted.
         */
        if ( originalTextSize != 0 ) {
            if ( logger.isDebug() ) {
                logger.trace( "setting text(" + text
                    + ") with originalTextSize of " + originalTextSize );
            }
            setTextSize( TypedValue.COMPLEX_UNIT_PX, originalTextSize );
        }
        else {
            if ( logger.isDebug() ) {
                logger.trace( "originalTextSize is 0, passing through..." );
            }
        }
        super.setText( text, type );
    }

    @Override
    public boolean onPreDraw() {
        // Captured once, at the first pre-draw, before any shrinking here. setText restores to it
        // later.
        if ( originalTextSize == 0 ) {
            if ( logger.isDebug() ) {
                logger.trace( "setting originalTextSize = " + getTextSize()
                    + " this: " + this );
            }
            originalTextSize = getTextSize();
        }

        // Blank text, or no width yet before layout, skips fitting; a later pre-draw retries.
        if ( !GenUtils.isBlank( this.getText() ) ) {
            // Make sure we've got access to the width right now...
            if ( getTextSpace() > 0 ) {
                float size = this.getTextSize();
                float firstSize = size;

                if ( logger.isDebug() ) {
                    logger.trace( "calling pre-draw for '"
                        + getText() + "' with size: " + size );
                }
                // Shrink in half-pixel steps until the text fits the available width.
                while ( this.getPaint().measureText( this.getText().toString() ) > getTextSpace() ) {

                    // Half-pixel steps, remeasuring each time. For example, 20px text that first
                    // fits at 18px takes four steps.
                    size -= .5;
                    // At 0 the loop gives up, and the view keeps the last size set, 0.5px at the
                    // smallest.
                    if ( size <= 0 ) {
                        logger.warn( "couldn't find a font small enough to fit the text '"
                            + getText() + "' into a width of " + getTextSpace() );
                        break;
                    }
                    // This updates the paint that measureText reads on the next loop check.
                    setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
                    if ( logger.isDebug() ) {
                        logger.debug( "just reduced text size of '"
                            + getText() + "' to " + size + ". Actual size: "
                            + getTextSize() );
                    }
                }
                // Listeners hear only of an actual change; text that already fits notifies no one.
                if ( firstSize != getTextSize() ) {
                    if ( logger.isDebug() ) {
                        logger.trace( "changed size of '" + getText()
                            + "' from " + firstSize + " to " + size + " ("
                            + getTextSize() + ")" );
                    }
                    // Let the listeners follow the reduced size.
                    notifyShrink( getTextSize() );
                }
            }
        }
        // TextView's own pre-draw result decides whether this draw goes ahead.
        return super.onPreDraw();
    }

    /**
     * Only ever lowers the size, in pixels, and never notifies further. Views registered on each
     * other therefore settle on the smallest size without looping.
     */
    public void shrink( float size ) {
        if ( size < this.getTextSize() ) {
            if ( logger.isInfo() ) {
                logger.info( "reducing size of '" + getText() + "' from "
                    + getTextSize() + " to " + size );
            }
            this.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
        }
        else {
            if ( logger.isInfo() ) {
                logger.info( "no need to reduce size of '" + getText()
                    + "' to " + size + " - it is already " + getTextSize() );
            }
        }
    }

    public void addShrinkListener( ShrinkListener listener ) {
        if ( sListeners == null ) {
            sListeners = new MyList<ShrinkListener>();
        }
        sListeners.add( listener );
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void notifyShrink( float size ) {
        if ( sListeners != null ) {
            for ( int i = 0; i < sListeners.size(); i++ ) {
                ShrinkListener fitListener = sListeners.get( i );
                fitListener.shrink( size );
            }
        }
    }
}
