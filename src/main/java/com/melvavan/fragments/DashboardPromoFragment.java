/*
 * Promo dashboard tile showing an image and text from the panel, with layout and image size picked
 * by the panel's shape.
 */
package com.melvavan.fragments;

import android.view.ViewGroup;

import com.melvavan.R;

public class DashboardPromoFragment extends DashboardPanelFragment {

    /**
     * The parameter panel is the view and shadows the field, so this.panel is the panel data.
     */
    protected void initUI(ViewGroup panel) {

        getResources();
        // Wider than one uses the 2w1h image size; otherwise the 1w2h size, including for a 1-by-1
        // panel that getLayoutID gives the link layout.
        if (this.panel.getWidth() > 1)
        {
            int imgWidth = (int)getResources().getDimension(R.dimen.dashboard_promo_2w1h_width);
            int imgHeight = (int)getResources().getDimension(R.dimen.dashboard_promo_2w1h_height);
            setupImage(this.panel.getImageUrl(), image, imgWidth, imgHeight, false, true, false, true);
        }
        else
        {
            int imgWidth = (int)getResources().getDimension(R.dimen.dashboard_promo_1w2h_width);
            int imgHeight = (int)getResources().getDimension(R.dimen.dashboard_promo_1w2h_height);
            setupImage(this.panel.getImageUrl(), image, imgWidth, imgHeight, true, true, false,false);
        }

        text.setText(this.panel.getText());
        onClick(panel);
    }

    @Override
    protected int getLayoutID() {
        // Width over 1 wins; a width-1 panel taller than 1 is 1w2h, anything else gets the link
        // layout.
        return panel.getWidth() > 1 ? R.layout.dashboard_promo_2w1h_fragment : (panel.getHeight() > 1 ? R.layout.dashboard_promo_1w2h_fragment : R.layout.dashboard_link_fragment);
    }
}
