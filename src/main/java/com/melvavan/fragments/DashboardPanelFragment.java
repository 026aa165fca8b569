/*
 * Base for every dashboard panel fragment. onCreateView looks up the panel's data by the
 * "DashboardId" and "ID" arguments and records its update time. It then inflates the subclass
 * layout, sets the background, picks up the optional panelImage and panelText views, sizes the
 * view for its GridLayout span, and finally calls initUI. onResume looks the panel up again if
 * needed, and calls reloadPanel once the subclass's update interval has passed since the stored
 * time, which is keyed by the panel's id and order id. Helper methods load images, make a view
 * clickable, and open links through UrlRedirect.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.DashboardAction;
import com.melvavan.activity.UrlRedirect;
import com.melvavan.data.DashboardPanel;
import com.melvavan.ui.DashboardDrawable;
import com.melvavan.ui.DimensionUtils;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragment;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

public abstract class DashboardPanelFragment extends I2hFragment {
    private static Logger logger = Logger.getLogger(DashboardPanelFragment.class);

    /**
     * The panel's data model. It is a different thing from the ViewGroup named panel in
     * onCreateView and initUI. It is set by onCreateView, or by onResume if still null.
     */
    protected DashboardPanel panel;
    /**
     * Set only when the layout has a panelImage that is an ImageFrame; otherwise it stays null.
     */
    protected ImageFrame image = null;
    /**
     * Set only when the layout has a panelText TextView; otherwise it stays null.
     */
    protected TextView text = null;

    /**
     * A negative value turns off the reload check in onResume; subclasses return a number of
     * minutes.
     */
    protected int getUpdateIntervalMinutes() {
        return -1; // never
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView normally sets panel already; the lookup here covers the case where it is
        // still null.
        if (panel == null) {
            int dashboardId = getArgumentInt("DashboardId", 0);
            final int panelId = getArgumentInt("ID", 0);
            panel = DashboardAction.get().getDashboardPanel(dashboardId, panelId);
        }

        if (getUpdateIntervalMinutes() >= 0 && panel != null) {
            // The key joins id and order id as strings, so id 12 with order id 3 gives "123".
            Date lastCacheReloadTime = App.get().getDashboardUpdateTime("" + panel.getId() + panel.getOrderId());

            // Reloads only when the minutes from the stored time to now exceed the interval. With
            // an interval of 15, a difference of 16 reloads.
            if (lastCacheReloadTime.minsDiff(new Date()) > getUpdateIntervalMinutes()) {
                try {
                    reloadPanel();
                } catch (Throwable t) {
                    logger.error("Failed to reload panel: " + this, t);
                }
                // The time is stored even if reloadPanel threw, so a failed reload is not tried
                // again until the interval passes once more.
                App.get().setDashboardUpdateTime("" + panel.getId() + panel.getOrderId());
            }
        }
    }

    /**
     * Does nothing by default; subclasses that refresh their data override it.
     */
    protected void reloadPanel() {
        
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Local view for the inflated layout; this.panel is the data model.
        ViewGroup panel;
        if (container == null) {
            logger.warn("Container is null in onCreateView " + this);
            panel = null;
        } else {
            final int dashboardId = getArgumentInt("DashboardId", 0);
            final int columnCount = getArgumentInt("DashboardColumnCount", 2);
            final int panelId = getArgumentInt("ID", 0);

            this.panel = DashboardAction.get().getDashboardPanel(dashboardId, panelId);

            if (this.panel == null) {
                logger.warn("Panel is missing: DashboardId: " + dashboardId + " PanelId: " + panelId);
                // Without panel data no view is created.
                return null;
            }

            ViewGroup parent = container;
            if (parent == null) {
                logger.error("Container is missing: DashboardId: " + dashboardId + " PanelId: " + panelId);
                panel = null;
            } else {
                // Marks the panel as fresh when it is built, so the next onResume does not reload
                // it straight away.
                App.get().setDashboardUpdateTime("" + this.panel.getId() + this.panel.getOrderId());

                // Inflated with the grid as parent to get GridLayout layout params, and not
                // attached; the fragment manager adds the returned view.
                panel = (ViewGroup) getLayoutInflater().inflate(getLayoutID(), parent, false);

                if (requiresBackground()) {
                    panel.setBackgroundDrawable(DashboardDrawable.Create(getCtx(), this.panel.getBackgroundColor(), requiresWideBorder()));
                } else {
                    panel.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                if (panel.findViewById(R.id.panelImage) instanceof ImageFrame) {
                    image = (ImageFrame) panel.findViewById(R.id.panelImage);
                }

                if (panel.findViewById(R.id.panelText) instanceof TextView) {
                    text = (TextView) panel.findViewById(R.id.panelText);
                    // A text colour of 0 means none is set, and the layout's colour is kept.
                    if (this.panel.getTextColor() != 0) {
                        text.setTextColor(this.panel.getTextColor());
                    }
                }
                
                int h = ViewGroup.LayoutParams.WRAP_CONTENT;
                // A fixed height applies only when the panel is narrower than the dashboard's
                // column count; otherwise it wraps its content. A height of 2 becomes 100 times
                // the pixel size of 2dp.
                if (this.panel.getHeight() > 0 && this.panel.getWidth() < columnCount) {
                    // only apply a persistent height if width is less than max
                    h = (int) (DimensionUtils.dpToPx(panel, this.panel.getHeight()) * 100);
                }
                GridLayout.LayoutParams childParams = (GridLayout.LayoutParams) panel.getLayoutParams();
                if (childParams == null) {
                    logger.warn("PANEL: Height:" + panel.getHeight() + " Width:" + panel.getWidth() + " Background:" + panel.getBackground());
                    logger.warn("PANEL: Group:" + panel + " Id:" + panel.getId() + " ChildCount:" + panel.getChildCount());
                    logger.warn("childParams is missing: DashboardId: " + dashboardId + " PanelId: " + panelId 
                            + " This: " + this.toString());
                }
                // Width is the panel's share of the fragment width minus its side margins. For
                // example, width 1080, span 1 of 2 columns and margins of 8 each give 540 - 16 =
                // 524.
                childParams.width = (getWidth() * this.panel.getWidth()/columnCount) - (childParams.leftMargin + childParams.rightMargin);
                childParams.height = h;
                if (h != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // Takes the top and bottom margins off a fixed height once for each column
                    // beyond the first.
                    childParams.height = h - (childParams.topMargin + childParams.bottomMargin) * (columnCount-1);
                }
                // Integer.MIN_VALUE is GridLayout.UNDEFINED, so the grid places the panel itself.
                // The span is the panel's height, and later its width, with a minimum of 1.
                childParams.rowSpec = GridLayout.spec(Integer.MIN_VALUE, this.panel.getHeight() < 1 ? 1 : this.panel.getHeight());
                childParams.columnSpec = GridLayout.spec(Integer.MIN_VALUE, this.panel.getWidth() < 1 ? 1 : this.panel.getWidth());
                panel.setLayoutParams(childParams);

                try {
                    // Errors in initUI are logged, and the partly set up view is still returned.
                    initUI(panel);
                } catch (Throwable t) {
                    logger.error("Failed to init UI: " + this.toString(), t);
                }
            }
        }
        return panel;
    }

    protected abstract void initUI(ViewGroup panel);

    protected abstract int getLayoutID();

    /**
     * Loads through the main image cache and shows the bitmap unchanged.
     */
    protected void setupImage(String url, final ImageFrame finalImage, final int width, final int height) {
        ImgCacheCallback<Void> imgCall = new ImgCacheCallback<Void>(getCtx()) {
            public void onSuccess(Bitmap bmp) {
                finalImage.setImageBitmap(bmp);
            }
        };
        imgCall.setDimensions(width, height, true);
        App.get().getImgCache().load(url, imgCall);
    }

    /**
     * Loads through the small image cache, then scales the image to width by height and rounds the
     * chosen corners before showing it.
     */
    protected void setupImage(String url, final ImageFrame finalImage, final int width, final int height, final boolean doTopLeft, final boolean doTopRight, final boolean doBottomLeft, final boolean doBottomRight) {
        ImgCacheCallback<Void> imgCall = new ImgCacheCallback<Void>(getCtx()) {
            public void onSuccess(Bitmap bmp) {
                Bitmap scaled = Utils.scaleAndRoundCorners(getCtx(), bmp, width, height, doTopLeft, doTopRight, doBottomLeft, doBottomRight);
                finalImage.setImageBitmap(scaled);
            }
        };
        imgCall.setDimensions(width, height, true);
        App.get().getSmallImgCache().load(url, imgCall);
    }

    /**
     * Makes the given view open the panel's link URL when it has one, otherwise its entity's URL.
     * If it has neither, a click is only logged.
     */
    protected void onClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (panel.getLinkUrl() != null) {
                        followLink(Uri.parse(panel.getLinkUrl()));
                    } else if (panel.getEntity() != null) {
                        followLink(Uri.parse(panel.getEntity().getUrl()));
                    } else {
                        logger.warn("Panel with no click link has been clicked: " + toString());
                    }
                } catch (Exception ex) {
                    logger.warn("OnClick: failed ", ex);
                }
            }
        });
    }

    /**
     * Opens UrlRedirect with the URL as the intent data; any failure is logged rather than thrown.
     */
    protected void followLink(Uri url) {
        try {
            Intent in = new Intent(getCtx(), UrlRedirect.class);
            in.setData(url);
            getCtx().startActivity(in);
        } catch (Exception ex) {
            logger.warn("OnClick: failed ", ex);
        }
    }

    /**
     * Whether the panel is drawn with the dashboard background; otherwise it is transparent.
     * @return TRUE or FALSE
     */
    protected boolean requiresBackground() {
        return true;
    }
    
    /**
     * Passed to DashboardDrawable.Create, and only used when requiresBackground is true.
     */
    protected boolean requiresWideBorder() {
        return false;
    }
}
