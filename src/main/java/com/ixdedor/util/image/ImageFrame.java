/*
 * Shows one image that may arrive later, matched to a request by url prefix. Callers mark a
 * request with setUrlLoading, which hides the current image unless the new url extends the one in
 * progress. They then deliver the result through setImageBitmap or setDrawable, which drop results
 * whose url doesn't extend urlInProgress. On API 14 and up the drawable reaches the screen through
 * a fade-in whose start callback calls startAnimAction. recycleBitmap and noImage clear or replace
 * the image, and hasImage and allowRecycling decide whether the old bitmap is recycled.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;

public class ImageFrame extends FrameLayout {
    private static final Logger logger = Logger.getLogger(ImageFrame.class);

    /**
     * Full-size child that starts invisible and becomes visible only when a drawable is shown.
     */
    private ImageViewStaticDims imageView;
    private ProgressBar progressBar;
    private Animation fadeIn;
    private boolean showProgressBar;
    /**
     * Url, or url prefix, of the image currently expected; null lets any incoming drawable
     * through.
     */
    private String urlInProgress;
    private boolean hasImage;
    private boolean allowRecycling;

    public ImageFrame(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ImageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Any exception is logged and swallowed, so a failed init leaves the fields it had not reached
     * yet null.
     */
    private void init(Context ctx, AttributeSet attrs, int defStyle) {
        try {
            fadeIn = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);

            // attrs are passed on, so the inner view receives the same XML attributes as the
            // frame.
            imageView = new ImageViewStaticDims(ctx, attrs);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setVisibility(View.INVISIBLE);
            addView(imageView);

            String background = getAttributeValue("background", attrs);
            if (logger.isDebug()) logger.debug("background: " + background);
            showProgressBar = false;

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the value of the first attribute whose name equals attributeName exactly, or null
     * when attrs is null or nothing matches.
     */
    private String getAttributeValue(String attributeName, AttributeSet attrs) {
        if(attrs != null){
            for( int i=0 ; i<attrs.getAttributeCount() ; i++ ) {
                String name = attrs.getAttributeName(i);
                String attributeValue = attrs.getAttributeValue(i);
                if(logger.isDebug()) logger.trace("attr["+i+"}: name("+name+") val("+attributeValue+")");
                if(name.equals(attributeName)){
                    return attributeValue;
                }
            }
        }

        return null;
    }

    public boolean needsLoad(String url) {
        // Prefix test: with "img/7" in progress, "img/7-large" needs no load but "img/8" does.
        return urlInProgress==null || !url.startsWith(urlInProgress);
    }

    public void setUrlLoading(String url) {
        if(logger.isDebug()) logger.trace("setUrlLoading("+url+") this: " + this);
        if(needsLoad(url)){
            hideImage();
        }
        // Must come after hideImage, which clears urlInProgress.
        urlInProgress = url;
    }

    public void setImageBitmap(Bitmap bmp) {
        // hasImage is set even when setDrawable later rejects the drawable.
        hasImage = true;
        setDrawable(new BitmapDrawable(getResources(), bmp),null);
    }

    public void setImageBitmap(Bitmap bmp, String url) {
        if(logger.isDebug()) logger.trace("setImageBitmap("+bmp+","+url+") this: " + this);
        hasImage = true;
        setDrawable(new BitmapDrawable(getResources(), bmp), url);
    }

    /**
     * Whether recycleBitmap() may recycle the currently shown bitmap
     * @param allow
     */
    public void setAllowRecycling(boolean allow){
        this.allowRecycling = allow;
    }

    /**
     * Clears the image; the old bitmap is only recycled if allowRecycling==true
     */
    public void recycleBitmap() {
        if(logger.isDebug()) logger.trace("recycleBitmap() this: " + this);
        // Recycling runs on its own thread and only for a BitmapDrawable while both flags are
        // true; the view is emptied in every case.
        if(allowRecycling  &&  hasImage){
            if(drawable instanceof BitmapDrawable){
                final Bitmap oldBitmap = ((BitmapDrawable) drawable).getBitmap();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        oldBitmap.recycle();
                    }
                });
                t.start();
            }
        }
        drawable = null;
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.INVISIBLE);
        if(showProgressBar)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void recycleLoadingBitmap() {
        recycleBitmap();
        // Clearing urlInProgress afterwards lets the next setDrawable accept any url.
        urlInProgress = null;
    }

    /**
     * Only hides the view, keeping drawable and the view's image; clearing urlInProgress lets any
     * url through next.
     */
    public void hideImage(){
        if(logger.isDebug()) logger.debug("hiding image: " + this);
        imageView.setVisibility(View.INVISIBLE);
        if(showProgressBar)
            progressBar.setVisibility(View.VISIBLE);
        urlInProgress = null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImageFrame");
        sb.append("{urlInProgress='").append(urlInProgress).append('\'');
        sb.append(", super='").append(super.toString());
        sb.append('}');
        return sb.toString();
    }

    public void noImage(Drawable d){
        // Cleared first so that recycleBitmap won't recycle the placeholder d.
        hasImage = false;
        if(d == null){
            imageView.setVisibility(View.INVISIBLE);
            if(showProgressBar)
                progressBar.setVisibility(View.INVISIBLE);
        }else{
            setDrawable(d,null);
        }
    }

    /**
     * Last accepted drawable; startAnimAction reads it when the fade starts, and recycleBitmap
     * takes its bitmap.
     */
    Drawable drawable;
    public void setDrawable(Drawable d, String url) {
        try{
            if(d == null) throw new NullPointerException("No drawable found");
            // A null url, or no request in progress, always passes. A url that does not extend
            // urlInProgress is dropped with a debug warning, and the stored drawable is kept.
            if(!(urlInProgress==null || url==null || url.startsWith(urlInProgress)))
                throw new Exception("this url("+url+") doesn't match the url in progress("+urlInProgress+")");
            drawable = d;

            // reset() replays the shared animation from the start on each call. Because
            // startAnimAction reads the field when the fade begins, a drawable accepted after this
            // one but before that moment is the one that shows.
            if (Build.VERSION.SDK_INT >= 14) {
                imageView.setImageDrawable(null);
                fadeIn.setAnimationListener(getFadeListener());
                fadeIn.reset();
                imageView.startAnimation(fadeIn);
                //the drawable is shown by startAnimAction() when the animation begins
            }else{
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(d);
            }
        }catch(NullPointerException ne){
            logger.error(ne.getMessage(), ne);
        }catch(Exception e){
            if(logger.isDebug()) logger.warn(e.getMessage());
        }
    }

    private FadeListener fadeListener;
    /**
     * One listener is created lazily and reused for every fade.
     */
    private FadeListener getFadeListener() {
        if(fadeListener == null)
            fadeListener = new FadeListener();
        return fadeListener;
    }

    /**
     * Animation fade for animation setListener
     */
    class FadeListener implements Animation.AnimationListener{
        @Override
        public void onAnimationStart(Animation animation) {
            startAnimAction();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Errors are logged as warnings instead of escaping into the animation callback.
     */
    private void startAnimAction() {
        try{
            if(showProgressBar)
                progressBar.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);

        }catch(Throwable t){
            logger.warn(t.getMessage(), t);
        }
    }

}
