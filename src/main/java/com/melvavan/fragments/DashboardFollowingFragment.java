/*
 * Shows the signed-in user's follower and following counts in a dashboard panel, and opens the
 * matching follow list when either count is tapped. initUI fills the panel at once from the cached
 * user. If nothing is cached, it calls reloadPanel, which fetches the user on a background thread
 * and posts updateUI to the handler h so the views change on the UI thread. Because
 * getUpdateIntervalMinutes returns 15, the base class onResume also calls reloadPanel once the
 * panel's stored update time is more than 15 minutes old.
 */
package com.melvavan.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.FollowList;
import com.melvavan.data.User;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;

public class DashboardFollowingFragment extends DashboardPanelFragment {
    private static Logger logger = Logger.getLogger(DashboardFollowingFragment.class);

    /**
     * Overrides the base default of -1, which turns reloading off. With 15, a panel resumed 16
     * minutes after its last update is reloaded.
     */
    protected int getUpdateIntervalMinutes() {
        return 15; // once every 15 minutes
    }

    @Override
    protected void reloadPanel() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The user is taken from getUser's return value, so onSuccess is left empty.
                    // isCachePreferred returns false to ask for fresh counts rather than a cached
                    // copy.
                    final User me = UserAction.get().getUser(UserAction.get().getMyUserID(), new Callback<User>(getCtx()) {
                        @Override
                        public boolean isCachePreferred() {
                            return false;
                        }

                        @Override
                        protected void onSuccess(User user) {}
                    });
                    // Views may only be touched on the UI thread
                    h.post(new Runnable() {
                        public void run() {
                            // getView is null if the fragment's view is gone by the time the post
                            // runs, and the update is then skipped.
                            ViewGroup view = (ViewGroup) getView();
                            if (view != null) {
                                updateUI(view, me);
                            }
                        }
                    });
                } catch (Throwable t) {
                    // Any failure, even an Error, is only logged, and the panel keeps whatever
                    // counts it already shows.
                    logger.warn("Failed to update follower count");
                }
            }
        }).start();        
    }
    
    /* (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#getLayoutID()
     */
    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_following_fragment;
    }

    /* (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#initUI(android.view.ViewGroup)
     */
    @Override
    protected void initUI(final ViewGroup panelGroup) {
        try {
            // A cached user lets the counts appear without waiting on the network. When it is
            // null, updateUI does nothing and reloadPanel fetches the user instead.
            User me = UserAction.get().getCachedUser();
            updateUI(panelGroup, me);
            text.setText(panel.getText());
            if (me == null) {
                reloadPanel();
            }
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    /**
     * Does nothing for a null user, so the layout's own values stay until a later call passes a
     * real user.
     */
    private void updateUI(final ViewGroup panelGroup, final User me) {
        if (me != null) {
            ((TextView) panelGroup.findViewById(R.id.numFollowers)).setText("" + me.getNumFollowers());
            ((TextView) panelGroup.findViewById(R.id.numFollowing)).setText("" + me.getNumFollowing());

            panelGroup.findViewById(R.id.following).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boolean true selects the following list, and the followers handler
                    // passes false. The section id comes from the "SectionID" argument, defaulting
                    // to 4.
                    startActivity(FollowList.createLink(getCtx(), me.getName(), Langs.get(getCtx(), R.string.following_title), true, me.getId(), getArgumentInt("SectionID", 4)));
                }
            });
            panelGroup.findViewById(R.id.followers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(FollowList.createLink(getCtx(), me.getName(), Langs.get(getCtx(), R.string.followers_title), false, me.getId(), getArgumentInt("SectionID", 4)));
                }
            });
        }
    }

    /**
     * Returning false makes the base class give this panel a transparent background instead of a
     * DashboardDrawable.
     */
    protected boolean requiresBackground() {
        return false;
    }
}
