/*
 * Renders a simple link panel: the panel's image and text, with a tap anywhere on the panel
 * following its link or entity URL through the base class onClick.
 */
package com.melvavan.fragments;

import android.view.ViewGroup;

import com.melvavan.R;

public class DashboardLinkFragment extends DashboardPanelFragment {

    /* (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#getLayoutID()
     */
    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_link_fragment;
    }

    /* (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#initUI(android.view.ViewGroup)
     */
    @Override
    protected void initUI(ViewGroup panel) {
        // Requested at 200 by 200 with all four corners rounded.
        setupImage(this.panel.getImageUrl(), image, 200, 200, true, true, true, true);
        text.setText(this.panel.getText());
        onClick(panel);
    }
}
