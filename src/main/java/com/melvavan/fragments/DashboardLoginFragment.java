/*
 * Shows a login prompt panel: the panel text goes into its loginText view, and its regButton opens
 * LoginActivity.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.activity.LoginActivity;
import com.ixdedor.util.Logger;

/**
 * Show a prompt to log in.
 *
 */
public class DashboardLoginFragment extends DashboardPanelFragment {
    private static Logger logger = Logger.getLogger(DashboardLoginFragment.class);
    
    /* (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#getLayoutID()
     */
    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_login_fragment;
    }

    /* (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#initUI(android.view.ViewGroup)
     */
    @Override
    protected void initUI(ViewGroup pane) {
        // This local text hides the inherited text field, so it writes to loginText rather than
        // the base class panelText view.
        TextView text = (TextView) pane.findViewById(R.id.loginText);
        text.setText(panel.getText());
        Button regButton = (Button) pane.findViewById(R.id.regButton);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getCtx(), LoginActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task is brought
                // forward with the activities above it cleared, instead of a second copy being
                // stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected boolean requiresBackground() {
        // Transparent panel background.
        return false;
    }
}
