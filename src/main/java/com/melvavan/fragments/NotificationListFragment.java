/*
 * Shows a list of user notifications loaded from the "Url" argument. onCreate copies that argument
 * into the base list's URL, and loadList hands it to UserNotificationAction together with a
 * callback from getListCallback. That callback wraps each received list in a new MyList before
 * passing it to the base class. Each row shows the message HTML with tappable links, plus the
 * notification's creation string.
 */
package com.melvavan.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserNotificationAction;
import com.melvavan.data.MessagePost;
import com.melvavan.data.UserNotification;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

public class NotificationListFragment extends MelvavanListFragment<UserNotification> {

    private static Logger logger = Logger.getLogger(NotificationListFragment.class, 3, true);

    public NotificationListFragment() {
    }

    /**
     * Merges into any existing arguments bundle. url must be non-null because toString is called
     * on it.
     */
    public NotificationListFragment(CharSequence url, long userID) {
        Bundle curr = getArguments();
        if (curr == null)
            curr = new Bundle();

        curr.putString("Url", url.toString());
        curr.putLong("ID", userID);
        setArguments(curr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUrl(getArgumentString("Url"));
    }

    @Override
    protected void onListClick(UserNotification item, int index) {
        logger.info("list item clicked: " + item);
    }

    @Override
    protected int getListItemLayoutID() {
        return R.layout.notification_list_item;
    }

    @Override
    protected void listViewConfig(ListView listView) {
        super.listViewConfig(listView);
        listView.setDividerHeight((int) GenUtils.convertDpToPixel(1.0F, getCtx()));
    }

    /**
     * The fallback -3 is used when there is no "ID" argument, and the result is compared with the
     * current user's ID.
     */
    public boolean isMine() {
        return getArgumentLong("ID", -3L) == UserAction.get().getMyUserID();
    }

    @Override
    protected void setupListItem(View convertView, UserNotification un, int position) {
        // Now we want to load all the TextViews with the appropriate Parameters
        MessagePost item = un.getMessageDetails();

        TextView title = (TextView) convertView.findViewById(R.id.title);
        String html = item.getBodyHTML();
        // Html.fromHtml renders the body markup, and LinkMovementMethod makes the links in it
        // tappable within the row.
        title.setText(Html.fromHtml(html));
        title.setMovementMethod(LinkMovementMethod.getInstance());

        TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
        subtitle.setText(un.getCreatedString());
    }

    @Override
    protected void loadList() {
        loadList(getURL());
    }

    @Override
    protected void loadList(String url) {
        UserNotificationAction.get().loadList(url, getListCallback(true));
    }

    @Override
    protected EtherListCallback getListCallback(boolean cachePreferred) {
        // cachePreferred is passed straight to the base callback. loadList always asks for true.
        EtherListCallback c = new EtherListCallback(UserNotification.class, cachePreferred) {

            @Override
            public void returnList(String url, List<UserNotification> list) {
                MyList<UserNotification> copiedList = new MyList<UserNotification>(list);
                super.returnList(url, copiedList);
            }
        };
        return c;
    }
}
