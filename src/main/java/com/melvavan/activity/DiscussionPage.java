package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.data.Discussion;
import com.melvavan.data.IDiscussion;
import com.melvavan.data.Message;
import com.melvavan.exception.FatalException;
import com.melvavan.fragments.DiscussionFragment;
import com.ixdedor.util.ChainedCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelAction;

import java.util.List;

/**
 * Shows a single discussion or message in the discussion fragment
 */
public class DiscussionPage extends MelvavanActivity<Integer, DiscussionFragment> {

    /**
     * Reads its intent extras under the keys that createLink() writes.
     */
    private static Logger logger = Logger.getLogger(DiscussionPage.class);


    List<LabelAction> contextOptions;
    DiscussionFragment discussionFragment;
    MenuItem followItem;
    boolean following = false;

    /**
     * @param discussionID     the discussion to show
     * @param url              the url to load the discussion
     * @param sectionTitle     the title of the section where this discussion is in
     * @param forumTitle       the title of the forum
     * @param discussionTitle  the title of the discussion
     * @param recommendedPosts the number of posts in the discussion
     * @param followed         if the current user is following this discussion
     * @return the intent to launch the discussion
     */
    public static Intent createLink(Context ctx, long discussionID, String url, String sectionTitle, String forumTitle, String discussionTitle, int recommendedPosts, boolean followed) {
        // Plain discussions are opened with isMessage set to false.
        return createLink(ctx, discussionID, url, sectionTitle, forumTitle, discussionTitle, recommendedPosts, followed, false);
    }

    /**
     * @param ctx              the context
     * @param discussionID     the discussion to show
     * @param url              the url to load the discussion
     * @param sectionTitle     the title of the section where this discussion is in
     * @param forumTitle       the title of the forum
     * @param discussionTitle  the title of the discussion
     * @param recommendedPosts the number of posts in the discussion
     * @param followed         if the current user is following this discussion
     * @param isMessage        true if this is a message
     * @return the intent to launch the discussion
     */
    public static Intent createLink(Context ctx, long discussionID, String url, String sectionTitle, String forumTitle, String discussionTitle, int recommendedPosts, boolean followed, boolean isMessage) {

        Intent i = new Intent(ctx, DiscussionPage.class);
        i.putExtra("ID", discussionID);
        // Null titles are left out of the intent, so readers fall back to their defaults; onCreate
        // shows "Discussion" when SectionTitle is missing.
        if (sectionTitle != null) {
            i.putExtra("SectionTitle", sectionTitle);
        }
        if (forumTitle != null) {
            i.putExtra("ForumTitle", forumTitle);
        }
        if (discussionTitle != null) {
            i.putExtra("DiscussionTitle", discussionTitle);
        }
        // Url is always written; isMessage() later searches it for "/messages/".
        i.putExtra("Url", url);
        i.putExtra("ListSize", recommendedPosts);
        i.putExtra("Followed", followed);
        i.putExtra("IsMessage", isMessage);
        return i;
    }

    /**
     * @param ctx  the context
     * @param disc the discussion to show
     * @return the link to show a message
     */
    public static Intent createMessageLink(Context ctx, Discussion disc) {
        // The "/messages/" path is what makes isMessage() load this page as a message.
        String url = BaseAction.getBaseURL() + "/messages/" + disc.getId() + "/posts";
        StringBuilder r = new StringBuilder();
        r.append("You and ");
        List<String> rec = disc.getRecipientLinks();
        // Joins the recipients with commas: ["Ann", "Bob"] gives "You and Ann, Bob", and an empty
        // list gives "You and ". The result is passed in place of the forum title.
        for (int i = 0; i < rec.size(); i++) {
            String re = rec.get(i);
            if (i!=0){
                r.append(", ");
            }
            r.append(re);
        }
        return createLink(ctx, disc.getId(), url, "Messages", r.toString(), disc.getTitle(), disc.getNumPosts(), true, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (logger.isDebug()) {
            logger.debug("DiscussionPage: "+ Printer.print(getIntent()));
        }
        setTitle(getArgumentString("SectionTitle", "Discussion"));
        // Seeds the follow state from the intent; loadDiscussion() may correct it once the server
        // copy arrives.
        following = getArgumentBool("Followed", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Messages get no follow item, so followItem stays null for them.
        if (!getArgumentBool("IsMessage", false)) {
            followItem = menu.add(Menu.NONE, R.string.menu_follow, Menu.NONE, following ? R.string.menu_unfollow : R.string.menu_follow);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (logger.isDebug()) logger.debug("option selected: " + item);
        final boolean result;

        if (item.getItemId() == R.string.menu_follow) {

            if (logger.isDebug()) logger.debug("follow option clicked");

            // The follow request runs on a separate thread. The menu title and the flag flip on the
            // UI thread only when the server accepts the change; followDiscussion then returns the
            // new state. A refused or failed request changes nothing, and a thrown error is logged.
            final boolean follow = following ? false : true;
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    try {
                        // ID defaults to 0 here; initData() refuses to start with an ID of 0.
                        if (DiscussionAction.get().followDiscussion(getCtx(), follow, getArgumentLong("ID", 0)) != follow)
                            return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(follow ? "You are now following this discussion" : "You have now unfollowed this discussion");
                                followItem.setTitle(follow ? R.string.menu_unfollow : R.string.menu_follow);
                                following = follow;
                            }
                        });
                    } catch (Throwable e) {
                        logger.warn(e);
                    }
                }
            };
            new Thread(r).start();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_container;
    }

    @Override
    public int getSection() {
        return 3;
    }

    @Override
    protected void initData() throws Exception {

        long did = getArgumentLong("ID", 0);
        // 0 is the default returned when no ID extra is present.
        if (did == 0) throw new FatalException("No discussion id provided!");

        // refetch the correct data if we're a message
        if (isMessage()) {
            // Callbacks write the fresher server values back into the intent, so later argument
            // reads see them before entityChanged() is called.
            DiscussionAction.get().getMessage(did, new ChainedCallback<IDiscussion>(false, true, false) {
                @Override
                protected void onSuccess(IDiscussion result) {
                    Discussion discussion = result.getDiscussion();
                    if (discussion != null && discussion instanceof Message) {
                        if (getArgumentInt("ListSize", 0) != discussion.getNumPosts()) {
                            getIntent().putExtra("ListSize", discussion.getNumPosts());
                        }
                        entityChanged(discussion);
                    }
                }
            });

        } else {
            DiscussionAction.get().loadDiscussion(did, new ChainedCallback<IDiscussion>(false, true, false) {
                @Override
                protected void onSuccess(IDiscussion result) {
                    Discussion discussion = result.getDiscussion();
                    // Only non-message results update the forum, title, post count and follow
                    // state.
                    if (discussion != null && !(discussion instanceof Message)) {
                        if (getArgumentString("ForumTitle") != discussion.getForumLink()) {
                            getIntent().putExtra("ForumTitle", discussion.getForumLink());
                        }
                        if (getArgumentString("DiscussionTitle") != discussion.getTitle()) {
                            getIntent().putExtra("DiscussionTitle", discussion.getTitle());
                        }
                        if (getArgumentInt("ListSize", 0) != discussion.getNumPosts()) {
                            getIntent().putExtra("ListSize", discussion.getNumPosts());
                        }
                        if (getArgumentBool("Followed", false) != discussion.isCurrentUserFollower()) {
                            following = discussion.isCurrentUserFollower();
                            getIntent().putExtra("Followed", following);
                            followItem.setTitle(following ? R.string.menu_unfollow : R.string.menu_follow);
                        }
                        entityChanged(discussion);
                    }
                }
            });

        }


        // Cached posts for this url are purged every time the page initialises, before
        // super.initData() runs.
        DiscussionAction.get().purgeMessagePosts(getArgumentString("Url"));
        super.initData();
    }

    @Override
    protected void initUI() throws Exception {
        super.initUI();

        // createFragment() ignores its argument and hands the fragment a copy of this activity's
        // arguments.
        discussionFragment = getFragment(0);
        // add the first fragment
        FragmentTransaction ft = getFragManager().beginTransaction();
        // Add the fragment
        ft.add(R.id.fragmentContainer, discussionFragment)
                .commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        logger.info("menuInfo: " + menuInfo);
        // The cast assumes the context menu was registered on an AdapterView; info.position
        // selects the row whose options are shown.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        contextOptions = discussionFragment.getContextOptions(info.position);
        for (int i = 0; i < contextOptions.size(); i++) {
            LabelAction labelValue = contextOptions.get(i);
            // The item id is the index into contextOptions; onContextItemSelected() relies on
            // this.
            menu.add(Menu.NONE, i, Menu.NONE, labelValue.getLabel());
        }

    }

    public boolean onContextItemSelected(android.view.MenuItem item) {
        int pos = item.getItemId();
        logger.info("got pos: " + pos);
        // contextOptions holds the list built by the most recent onCreateContextMenu() call.
        final LabelAction action = contextOptions.get(pos);
        runOnUiThread(action.getAction().getRunnable(this));
        return true;
    }


    @Override
    protected DiscussionFragment createFragment(Integer notUsed) {
        DiscussionFragment result = new DiscussionFragment();
        result.setArguments(getArguments());
        return result;
    }

    private boolean isMessage() {
        // Message mode is decided by the url alone; createMessageLink() urls always contain
        // "/messages/".
        return getArgumentString("Url").contains("/messages/");
    }


}
