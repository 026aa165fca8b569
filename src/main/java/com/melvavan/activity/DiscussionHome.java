package com.melvavan.activity;

import android.os.Bundle;

import com.astuetz.viewpager.extensions.FixedTabsView;
import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.UserAction;
import com.melvavan.data.UserStatus;
import com.melvavan.fragments.AnonPlaceholderFragment;
import com.melvavan.fragments.DiscussionListFragment;
import com.melvavan.fragments.FollowedDiscussionListFragment;
import com.melvavan.fragments.ForumListFragment;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.MessageListFragment;
import com.melvavan.fragments.PlaceholderFragment;
import com.melvavan.push.NotificationProvider;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Collection;

/**
 * Controller for the fragments in a discussion list
 */
public class DiscussionHome extends MelvavanTabActivity<IMelvavanFragment> {
    private static Logger logger = Logger.getLogger(DiscussionHome.class);

    /**
     * Tab positions; they must stay within numTabs() and agree with getTabTitle() and
     * createScrollableFragment().
     */
    public static final int TAB_COMMUNITY = 0;
    public static final int TAB_LATEST = 1;
    public static final int TAB_FOLLOWING = 2;
    public static final int TAB_MESSAGES = 3;


    private BadgeView discussionCountBadger;
    private BadgeView messageCountBadger;


    int numUnreadMessages = 0;
    int numUnreadDiscussions = 0;


    @Override
    protected int numTabs() {
        return 4;
    }

    @Override
    protected String getTabTitle(int position) {
        // Any position not matched above is titled "Community".
        return position == TAB_MESSAGES ? "Messages" : position == TAB_FOLLOWING ? "Followed" : position == TAB_LATEST ? "Latest" : "Community";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Discussions");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The discussions screen is now visible, so pending message and discussion-update
        // notifications are cleared.
        NotificationProvider.stopNotifications("NewMessage");
        NotificationProvider.stopNotifications("DiscussionUpdate");

        // reload any cached fragments to reflect any changes
        Collection<IMelvavanFragment> cache = getCacheContents();
        for (IMelvavanFragment frag : cache) {
            frag.reload();
        }
    }

    @Override
    protected void initUI() throws Exception {
        super.initUI();

        // The tab strip is cast to FixedTabsView, so the layout must provide that kind of tab
        // view.
        for (int i = 0; i < numTabs(); i++) {
            customiseTab(i, (FixedTabsView) tabs);
        }
    }

    /**
     * Creates each badge only once; the null checks stop a repeated initUI() from attaching a
     * second badge to the same tab.
     */
    protected void customiseTab(int position, FixedTabsView tab) {

        if (position == TAB_MESSAGES) {
            if (messageCountBadger == null) {
                messageCountBadger = new BadgeView(getCtx(), tab, position);
                messageCountBadger.setBadgeBackgroundColor(R.color.ether_blue);
                messageCountBadger.setTextSize(8);
                // Seeds the badge with the last count seen, which is 0 until updateBadges() has
                // run.
                setNumNotifications(messageCountBadger, numUnreadMessages);
            }
        } else if (position == TAB_FOLLOWING) {
            if (discussionCountBadger == null) {
                discussionCountBadger = new BadgeView(getCtx(), tab, position);
                discussionCountBadger.setBadgeBackgroundColor(R.color.ether_blue);
                discussionCountBadger.setTextSize(8);
                setNumNotifications(discussionCountBadger, numUnreadDiscussions);
            }
        }

    }

    @Override
    protected void updateBadges(UserStatus result) {
        super.updateBadges(result);

        numUnreadMessages = result.getNumUnreadMessages();
        numUnreadDiscussions = result.getNumUnreadDiscussions();

        // while there are unread items purge the cached lists so that they refresh
        if (numUnreadMessages != 0) {
            // The instanceof check skips tabs not built yet, which return no fragment, and
            // anonymous placeholders, which are not list fragments.
            IMelvavanFragment frag = getCachedFragment(TAB_MESSAGES);
            if (frag instanceof MessageListFragment) {
                ((MessageListFragment) frag).purgeCache();
                ((MessageListFragment) frag).reload();
            }
        }

        if (numUnreadDiscussions != 0) {
            // A discussion update affects both the followed list and the latest list, so both are
            // purged and reloaded.
            IMelvavanFragment frag = getCachedFragment(TAB_FOLLOWING);
            if (frag instanceof DiscussionListFragment) {
                ((DiscussionListFragment) frag).purgeCache();
                ((DiscussionListFragment) frag).reload();
            }

            IMelvavanFragment frag1 = getCachedFragment(TAB_LATEST);
            if (frag1 instanceof DiscussionListFragment) {
                ((DiscussionListFragment) frag1).purgeCache();
                ((DiscussionListFragment) frag1).reload();
            }
        }

        numUnreadMessages = result.getNumUnreadMessages();
        numUnreadDiscussions = result.getNumUnreadDiscussions();
        setNumNotifications(messageCountBadger, numUnreadMessages);
        setNumNotifications(discussionCountBadger, numUnreadDiscussions);

        // update the notifications depending which tab we're on when we get the new stuff
        if (getCurrentFragment() instanceof MessageListFragment) {
            NotificationProvider.stopNotifications("NewMessage");
        }
        if (getCurrentFragment() instanceof FollowedDiscussionListFragment) {
            NotificationProvider.stopNotifications("DiscussionUpdate");
        }
    }

    @Override
    protected boolean needsRefresh() {
        return true;
    }


    @Override
    public int getSection() {
        return 3;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.discussion_list;
    }

    @Override
    protected LabelValue getSearchFilter() {
        return FILTER_DISCUSSION;
    }

    @Override
    protected IMelvavanFragment createScrollableFragment(Integer tab) {

        IMelvavanFragment frag;

        // anonymous users get a placeholder on every tab
        if (UserAction.get().isAnonymous()) {
            frag = new AnonPlaceholderFragment();
        } else

            switch (tab) {
                case TAB_COMMUNITY:
                    frag = new ForumListFragment(BaseAction.getBaseURL() + "/forums/?filter=community");
                    break;

                case TAB_LATEST:
                    if (UserAction.get().isAnonymous()) {
                        frag = new PlaceholderFragment("Please login to view discussions");
                    } else {
                        Bundle b = DiscussionListFragment.createBundle(-1, DiscussionAction.get().getLatestDiscussionsUrl(), "Discussions", "Latest Discussions", -1);
                        if (logger.isDebug()) {
                            logger.debug("using bundle: " + Printer.print(b));
                        }

                        DiscussionListFragment f = new DiscussionListFragment();
                        f.setArguments(b);
                        frag = f;
                    }
                    break;

                case TAB_MESSAGES:
                    frag = UserAction.get().isAnonymous() ? new PlaceholderFragment("Please login to view your messages") : new MessageListFragment();
                    break;
                case TAB_FOLLOWING:
                    if (UserAction.get().isAnonymous()) {
                        frag = new PlaceholderFragment("Please login to view your followed discussions");
                    } else {
                        String url = null;
                        long userID = UserAction.get().getMyUserID();
                        // With no positive user id the url stays null, and the followed list is
                        // created with a null url.
                        if (userID > 0) {
                            url = BaseAction.getBaseURL() + "/users/" + userID + "/followeddiscussions";
                        }

                        FollowedDiscussionListFragment f = new FollowedDiscussionListFragment();
                        frag = f;
                        Bundle b = DiscussionListFragment.createBundle(0, url, "Followed Discussions", null, 0);
                        f.setArguments(b);
                    }
                    break;
                default:
                    throw new RuntimeException("Couldn't find this tab: " + tab);
            }

        return frag;
    }

}
