package com.melvavan.activity;

import android.os.Bundle;

import com.melvavan.R;
import com.melvavan.actions.DashboardAction;
import com.melvavan.data.Dashboard;
import com.melvavan.fragments.DashboardCategoryListFragment;
import com.melvavan.fragments.DashboardFragment;
import com.melvavan.fragments.IMelvavanFragment;
import com.ixdedor.util.Logger;

import java.util.List;

/**
 * Shows the current user their dashboard
 * This will involve multiple tabs
 */
public class DashboardActivity extends MelvavanTabActivity<IMelvavanFragment> {

    private static Logger logger = Logger.getLogger(DashboardActivity.class);
    public static int TAB_CATEGORIES = 2;

    List<Dashboard> dashboards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArgumentString("Title", "Melvavan"));
    }

    @Override
    protected void onLogout() {
        // Drops both the local list and the cached dashboards, so the next load fetches them
        // again.
        dashboards = null;
        DashboardAction.get().purgeDashboards();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refetches only when the action reports that a refresh is needed, then rebuilds the pages
        // from the new list.
        if (DashboardAction.get().needRefresh()) {
            dashboards = DashboardAction.get().getDashboards();
            reloadPage();
        }
    }

    @Override
    protected void initData() throws Exception {
        super.initData();
        dashboards = DashboardAction.get().getDashboards();
        // From here on position 0 is the categories tab and dashboards occupy positions 1 and up.
        TAB_CATEGORIES = 0;
    }

    @Override
    protected int getDefaultTab() {
        // Position 1 opens the first dashboard, dashboards.get(0).
        return 1;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected int numTabs() {
        // One tab per dashboard plus the categories tab; three dashboards give four tabs.
        return dashboards.size() + 1;
    }

    @Override
    protected String getTabTitle(int position) {

        // Other positions map to dashboards.get(position - 1), so position 2 shows the second
        // dashboard.
        return position == TAB_CATEGORIES ? "Categories" : dashboards.get(position - 1).getName();
    }

    /**
     * @param tab the tab to build
     * @return the fragment to bind to the position
     */
    @Override
    protected IMelvavanFragment createScrollableFragment(Integer tab) {
        return tab == TAB_CATEGORIES ? new DashboardCategoryListFragment() : new DashboardFragment(tab - 1);
    }


    @Override
    public int getSection() {
        return -1;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dashboard;
    }
}
