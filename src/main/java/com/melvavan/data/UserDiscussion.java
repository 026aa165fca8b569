package com.melvavan.data;

import com.melvavan.actions.UserAction;
import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;

import org.json.JSONObject;

/**
 * One user's view of a shared Discussion: its follow flag and read times. Its identity is the
 * wrapped discussion's id.
 */
public class UserDiscussion extends EtherObject implements IDiscussion {

    private static Logger logger = Logger.getLogger(UserDiscussion.class);

    Discussion discussion;
    boolean followed;

    Date lastRead;
    Date created;

    public UserDiscussion(JSONObject json, JSONRefCache cache) {
        followed = getBoolean("Followed", json, false);
        lastRead = getDate("LastRead", json);
        created = getDate("Created", json);
        discussion = (Discussion) getObject("Discussion", Discussion.class, json, cache);
    }

    @Override
    public long getId() {
        return discussion.getId();
    }

    @Override
    public boolean isUnread() {
        if(logger.isDebug()) {
            logger.debug("discussionaction checking unread: lastRead(" + lastRead + ") lastUpdated(" + getDiscussion().getLastUpdatedDate() + ")");
        }
        // A discussion whose last post was written by the current user is never unread. Otherwise
        // it is unread when lastRead is earlier than the discussion's last update.
        return getDiscussion().lastPost.creator.id == UserAction.get().getMyUserID() ? false : lastRead.before(getDiscussion().getLastUpdatedDate());
    }

    /**
     * Sets lastRead from the local clock only.
     */
    @Override
    public void setRead() {
        lastRead = new Date();
    }

    public boolean isFollowed() {
        return followed;
    }

    public Date getLastRead() {
        return lastRead;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public Discussion getDiscussion() {
        return discussion;
    }
}
