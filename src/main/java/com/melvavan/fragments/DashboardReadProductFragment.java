/*
 * Dashboard panel for the product being read, taken from the panel's entity or else from the
 * user's latest story. initUI shows the product body when either source exists and the explanation
 * view otherwise; the text, image and details open the product's link through this class's
 * onClick, and the read button opens the product itself. reloadPanel reruns initUI on the current
 * view.
 */
package com.melvavan.fragments;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.UserProductAction;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.EntityReference;
import com.melvavan.data.UserProduct;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;

public class DashboardReadProductFragment extends DashboardPanelFragment {

    private static Logger  logger    = Logger.getLogger(DashboardReadProductFragment.class);

    @Override
    protected boolean requiresWideBorder() {
        return true;
    }

    protected int getUpdateIntervalMinutes() {
        return 0;
    }

    protected void reloadPanel() {
        // Rebuilds on the current root view, so the entity and latest-story sources are both
        // checked again.
        initUI((ViewGroup) getView());
    }

    @Override
    protected boolean requiresBackground() {
        return false;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_readproduct_fragment;
    }


    protected void initUI(ViewGroup panelGroup)
    {
        // The body shows when the panel has an entity, or when a latest story id is set (non-zero)
        // and its user product is found; otherwise the explanation view is shown.
        if (panel.getEntity() != null || (App.get().getLatestStory() != 0 && UserProductAction.get().getUserProduct(App.get().getLatestStory()) != null)) {

            panelGroup.findViewById(R.id.dashboardPanelBody).setVisibility(View.VISIBLE);
            panelGroup.findViewById(R.id.dashboardExplanation).setVisibility(View.GONE);

            TextView title = (TextView) panelGroup.findViewById(R.id.title);
            TextView writer = (TextView) panelGroup.findViewById(R.id.writer);
            StarRating stars = (StarRating) panelGroup.findViewById(R.id.stars);

            ImageFrame frame = (ImageFrame) panelGroup.findViewById(R.id.writerImg);

            int imgWidth = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
            int imgHeight = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);

            EntityReference entity = panel.getEntity();

            // The entity wins over the latest story when both exist.
            if (entity != null) {
                title.setText(entity.getName());
                if (writer != null)
                    writer.setText(entity.getAttribute("Author"));

                setupImage(panel.getImageUrl(), frame, imgWidth, imgHeight, true, true, true, true);

                if ("True".equals(entity.getAttribute("IsCollection"))) {
                    stars.setVisibility(View.GONE);
                } else {
                    String rating = entity.getAttribute("Rating");
                    // Empty or "0" hides the stars, and a non-numeric value throws from parseInt.
                    if (rating != null && rating.length() > 0 && !rating.equals("0"))
                        stars.setRating(Integer.parseInt(rating));
                    else
                        stars.setVisibility(View.INVISIBLE);
                }
            } else {
                // The guard above already looked this user product up and found it non-null.
                UserProduct up = UserProductAction.get().getUserProduct(App.get().getLatestStory());
                title.setText(up.getProduct().getTitle());
                if (writer != null)
                    writer.setText(up.getProduct().getAuthor().getName());

                setupImage(up.getProduct().getWriterImgURL(), frame, imgWidth, imgHeight, true, true, true, true);

                int rating = up.getProduct().getRating();
                if (rating > 0)
                    stars.setRating(rating);
                else
                    stars.setVisibility(View.INVISIBLE);
            }
            // The panel text, image and details area all get the click handler below, which opens
            // the product's link.
            text.setText(panel.getText());
            onClick(panelGroup.findViewById(R.id.panelText));
            onClick(panelGroup.findViewById(R.id.writerImg));
            onClick(panelGroup.findViewById(R.id.productDetails));

            // Reading opens the entity's id when there is an entity, else the latest story id,
            // matching the choice made for display.
            panelGroup.findViewById(R.id.readButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (panel.getEntity() != null)
                        UserProductAction.get().openProduct((MelvavanActivity) getCtx(), panel.getEntity().getId());
                    else
                        UserProductAction.get().openProduct((MelvavanActivity) getCtx(), App.get().getLatestStory());
                }
            });
        }
        else {
            panelGroup.findViewById(R.id.dashboardPanelBody).setVisibility(View.GONE);
            panelGroup.findViewById(R.id.dashboardExplanation).setVisibility(View.VISIBLE);
            // With nothing to show, the text becomes a plain "Get Started" label with its click
            // listener removed.
            text.setText("Get Started");
            text.setOnClickListener(null);

        }
    }

    /**
     * Click handler used by initUI: follows the entity URL, or the latest story's short link when
     * the panel has no entity.
     */
    protected void onClick(View view)
    {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any failure, such as the latest story's user product not being found, is logged
                // instead of escaping the click.
                try {
                    if (panel.getEntity() != null)
                        followLink(Uri.parse(panel.getEntity().getUrl()));
                    else {
                        UserProduct up = UserProductAction.get().getUserProduct(App.get().getLatestStory());
                        followLink(Uri.parse(up.getProduct().getShortLink()));
                        logger.warn("Panel with no click link has been clicked: " + toString());
                    }
                } catch (Exception ex) {
                    logger.warn("OnClick: failed ", ex);
                }
            }
        });
    }
}
