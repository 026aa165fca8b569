/*
 * Builds and holds the list of users that something can be sent to, turning User search results
 * from UserAction into Recipient objects. The no-argument loadRecipients fetches the whole network
 * once and keeps it in possibleRecipients. loadRecipient and updateSearch read that held list, and
 * resetRecipients clears it so the next load goes back to the server. Searches with a term fetch
 * fresh results every time and never replace the held list. Recipients are only built from users,
 * so the JSON factory methods refuse to run.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.JSONListCacheCallback;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Recipient;
import com.melvavan.data.User;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipientAction extends BaseAction<Recipient> {
    /**
     * Size at which the held list counts as too big to filter locally; UserAction.search asks for
     * pages of 100, so a network list that fills a page sends every later search back to the
     * server.
     */
    private static final int MAX_RECIPIENTS_TO_CACHE = 100;
    private static Logger logger = Logger.getLogger(RecipientAction.class);
    /**
     * Full network list held between calls; null means not loaded yet, or cleared by
     * resetRecipients after a follow or unfollow.
     */
    List<Recipient> possibleRecipients;

    // load possible friend list
    public void loadRecipients(final Callback<List<Recipient>> callback) {
        if (possibleRecipients==null) {
            // A null term leaves the search argument out, giving the whole network; only this path
            // stores the result in the field.
            loadRecipients(null, new Callback<List<Recipient>>() {
                @Override
                public void onSuccess(List<Recipient> result) {
                    possibleRecipients = result;
                    callback.succeed(result);
                }

                @Override
                public void onError(Exception ex) {
                    callback.onError(ex);
                }
            });
       }
        else
            callback.succeed(possibleRecipients);
    }

    /**
     * Loads recipient list from network, with/without searchTerm specified
     */
    public void loadRecipients(final CharSequence searchTerm, final Callback<List<Recipient>> callback) {
        if (logger.isDebug()) {
            logger.debug("loadRecipients(" + searchTerm + ", final Callback<List<Recipient>> callback)");
        }

        UserAction.get().search(searchTerm, UserAction.FILTER_NETWORK, new JSONListCacheCallback<User>(UserAction.get()) {
            @Override
            public void returnList(String url, List<User> list) {
                logger.info("got recipient list("+searchTerm+") size: "+list.size());
                if (logger.isDebug())
                    logger.debug("got recipient list(" + searchTerm + "): " + list);

                // This local list shadows the field, so term search results go to the caller but
                // are never held.
                MyList<Recipient> possibleRecipients = new MyList<>(list.size());
                for(int x=0; x < list.size(); x++) {
                    User u = list.get(x);
                    possibleRecipients.add(new Recipient(u));
                }
                callback.succeed(possibleRecipients);
            }
        });
    }

    public void resetRecipients() {
        possibleRecipients=null;
    }

    public void loadRecipient(final String recipientName, final Callback<Recipient> callback) {
        loadRecipients(new Callback<List<Recipient>>() {
            @Override
            public void onSuccess(List<Recipient> possibleRecips) {
                try {
                    // Linear scan by exact, case-sensitive name; with duplicate names the earliest
                    // one in the list wins.
                    for(int x=0; x < possibleRecips.size(); x++) {
                        Recipient r = possibleRecips.get(x);
                        if (logger.isDebug())
                            logger.trace("matching recipient.getName("+r.getName()+") recipientName("+recipientName+")");
                        if (r.getName().equals(recipientName)) {
                            // found
                            callback.succeed(r);
                            return;
                        }
                    }
                    // Reaching this line means no name matched; the throw sends that case to the
                    // same onError as any failure inside the loop.
                    throw new Exception("Nobody found with name '"+recipientName+"'");
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * UpdateSearch either reloads network to fetch searchStr, or searches within already loaded network, depending
     * on network size.
     */
    public void updateSearch(final CharSequence searchStr, final Callback<List<Recipient>> callback) {
        // Example: with 40 held recipients the caller gets null and filters its own copy; with
        // nothing held, or with 100 or more, the term goes to the server instead.
        if (possibleRecipients==null || possibleRecipients.size() >= RecipientAction.MAX_RECIPIENTS_TO_CACHE) {
            // reload network per-search
            loadRecipients(searchStr, callback);
        } else {
            // search filter from within, by callback.succeed(null)
            callback.succeed(null);
        }
    }

    public static RecipientAction get() {
        return App.get().getAction(RecipientAction.class);
    }

    @Override
    public Recipient create(JSONObject j, JSONRefCache cache) throws JSONException {
        // Recipients exist only as wrappers built from User objects, so both JSON entry points
        // throw.
        throw new RuntimeException("Instances of this class cannot be created directly from JSON");
    }

    @Override
    public String getURL() {
        throw new RuntimeException("Instances of this class cannot be created directly from JSON");
    }
}
