/*
 * Builds one dashboard screen from its id. It reads the dashboard through DashboardAction, sets
 * the grid's column count, and creates one child fragment per panel based on the panel's type.
 * Each child gets the dashboard id, the column count and the panel's order id as arguments, which
 * DashboardPanelFragment uses to look the panel up again and size itself. All children are added
 * in a single transaction, and panels whose type maps to no fragment are left out.
 */
package com.melvavan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayout;

import com.melvavan.R;
import com.melvavan.actions.DashboardAction;
import com.melvavan.data.Dashboard;
import com.melvavan.data.DashboardPanel;

public class DashboardFragment extends MelvavanPageFragment {
    /**
     * Android re-creates fragments through a public no-argument constructor; the dashboard id then
     * comes back from the saved arguments.
     */
    public DashboardFragment() {

    }

    /**
     * Creates a fragment showing the given dashboard.
     * @param dashboardId The dashboard id
     */
    public DashboardFragment(int dashboardId) {
        // Keeping the id in the arguments rather than a field lets it survive re-creation. initUI
        // reads it back, using 0 if it is absent.
        Bundle b = new Bundle();
        b.putInt("ID", dashboardId);
        setArguments(b);
    }

    @Override
    protected void initData() throws Exception {
    }

    @Override
    protected void initUI() throws Exception {
        super.initUI();

        final int dashboardId = getArgumentInt("ID", 0);
        Dashboard dashboard = DashboardAction.get().getDashboard(dashboardId);

        GridLayout grid = (GridLayout) findViewById(R.id.dashboardGrid);
        grid.setColumnCount(dashboard.getColumnCount());

        FragmentManager fm = getChildFragmentManager();
        // One transaction for all panels, so they are added together on commit in the order of
        // getPanels.
        FragmentTransaction ft = fm.beginTransaction();

        for (DashboardPanel panel: dashboard.getPanels()) {
            Fragment f = createPanelFragment(panel);
            if (f != null) {
                Bundle b = new Bundle();
                b.putInt("DashboardId", dashboardId);
                b.putInt("DashboardColumnCount", dashboard.getColumnCount());
                // "ID" carries the panel's order id, not getId. DashboardPanelFragment passes this
                // value as the panel id to getDashboardPanel.
                b.putInt("ID", panel.getOrderId());
                f.setArguments(b);
    
                ft.add(R.id.dashboardGrid, f);    
            }
        }

        // The commit schedules the adds. Each child's onCreateView then inflates and sizes its own
        // view inside dashboardGrid.
        ft.commit();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_fragment;
    }

    /**
     * Maps a panel type string to a new fragment, or returns null for an unknown type such as
     * "Foo", which initUI then skips. "SimpleLink" is narrowed by entity type: "Author" gives an
     * author panel, "Product" a product panel, and anything else, or no entity at all, a link
     * panel. Several types share a class: "TabLink" and "Share" use the link panel, and "WebView"
     * and "Spacer" use the spacer panel.
     */
    private Fragment createPanelFragment(DashboardPanel panel) {
        Fragment f = null;
        String type = panel.getType();
        if (type.equals("SimpleLink")) {
            if (panel.getEntity() != null) {
                String entType = panel.getEntity().getType();
                if (entType.equals("Author")) {
                    f = new DashboardAuthorFragment();
                } else if (entType.equals("Product")) {
                    f = new DashboardProductFragment();
                } else {
                    f = new DashboardLinkFragment();
                }
            } else {
                f = new DashboardLinkFragment();
            }
        } else if (type.equals("PromotionLink")) {
            f = new DashboardPromoFragment();
        } else if (type.equals("TabLink")) {
            f = new DashboardLinkFragment();
        } else if (type.equals("WebView")) {
            f = new DashboardSpacerFragment();
        } else if (type.equals("Discussions")) {
            f = new DashboardDiscussionFragment();
        } else if (type.equals("ProductList")) {
            f = new DashboardProductListFragment();
        } else if (type.equals("ProductContainer")) {
            f = new DashboardProductCollectionFragment();
        } else if (type.equals("AuthorList")) {
            f = new DashboardAuthorListFragment();
        } else if (type.equals("AuthorContainer")) {
            f = new DashboardAuthorCollectionFragment();
        } else if (type.equals("ActivityFeed")) {
            f = new DashboardActivityFragment<>();
        } else if (type.equals("Share")) {
            f = new DashboardLinkFragment();
        } else if (type.equals("Advert")) {
            f = new DashboardAdvertFragment();
        } else if (type.equals("Spacer")) {
            f = new DashboardSpacerFragment();
        } else if (type.equals("Login")) {
            f = new DashboardLoginFragment();
        } else if (type.equals("ReadProduct")) {
            f = new DashboardReadProductFragment();
        } else if (type.equals("Following")) {
            f = new DashboardFollowingFragment();
        }
        return f;
    }
}
