/*
 * Base for dashboard panels that show a short list of items. initUI finds the list container,
 * shows a spinner, and loads the list on a background thread through createList(true). The result
 * is posted to the handler h and passed to onListLoaded, which replaces the container's children
 * with item views, laid out in rows when getNumColumns is above one, or with an empty-list
 * message. reloadPanel does the same with createList(false). getListCallback gives subclasses a
 * cache callback that feeds results and errors into onListLoaded as well. The list and
 * listContainer fields are shared between these paths.
 */
package com.melvavan.fragments;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.IEtherObject;
import com.melvavan.data.JSONListCacheCallback;
import com.melvavan.ui.DimensionUtils;
import com.ixdedor.util.Date;
import com.ixdedor.util.Langs;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.exception.NotConnectedException;

import java.util.List;

public abstract class DashboardPanelFixedListFragment<E extends IEtherObject> extends DashboardPanelFragment {
    private static Logger logger = Logger.getLogger(DashboardPanelFixedListFragment.class);

    /**
     * Last loaded list. It is written by the background loaders and by onListLoaded, and read by
     * the item click handlers at click time. After onListLoaded it is never null.
     */
    protected List<E> list;
    /**
     * Item views go here: the layout's panelList view if it has one, otherwise the dashboardPanel
     * view.
     */
    protected ViewGroup listContainer;

    /**
     * Upper bound on items shown. For example, a 25-item list shows only its first 10.
     */
    protected int getListSize() {
        return 10;
    }

    /*
     * (non-Javadoc)
     * @see com.melvavan.fragments.DashboardPanelFragment#initUI(android.view.ViewGroup)
     */
    @Override
    protected void initUI(final ViewGroup panel) {
        listContainer = (ViewGroup) panel.findViewById(R.id.panelList);
        if (listContainer == null) {
            listContainer = (ViewGroup) panel.findViewById(R.id.dashboardPanel);
        }

        // The spinner stays until the first onListLoaded call, which removes every child of the
        // container.
        ProgressBar progressBar = new ProgressBar(getCtx());
        ViewGroup.LayoutParams layoutParam =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(layoutParam);
        progressBar.setIndeterminate(true);
        listContainer.addView(progressBar);

        // If loading throws, onListLoaded(null) is still posted, so the spinner is replaced by the
        // empty-list message.
        new Thread(new Runnable() {
            public void run() {
                try {
                    loadList();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    h.post(new Runnable() {
                        public void run() {
                            onListLoaded(null);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void reloadPanel() {
        // Failures are only logged, and the current list stays on screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadList();
                } catch (Throwable t) {
                    logger.warn("Failed to update follower count");
                }
            }
        }).start();        
    }

    protected void reloadList() throws Exception {
        // A reload passes false to createList where the first load passes true.
        list = createList(false);
        // onListLoaded changes views, so it is posted to h rather than called from this background
        // thread.
        h.post(new Runnable() {
            public void run() {
                onListLoaded(list);
            }
        });
    }

    protected void loadList() throws Exception {
        list = createList(true);

        h.post(new Runnable() {
            public void run() {
                onListLoaded(list);
            }
        });
    }

    /**
     * Called off the UI thread, and the list it returns is handed to onListLoaded. Subclasses may
     * instead load through getListCallback, which calls onListLoaded itself.
     */
    protected abstract List<E> createList(boolean forced) throws Exception;

    protected void onListLoaded(List<E> newList) {
        // A null list, as posted after errors, is turned into an empty one so the empty-list
        // message shows.
        list = newList == null ? new MyList<E>() : newList;
        if (listContainer == null) {
            logger.warn("onListLoaded: ListView is null!");
        } else {
            // Clears the spinner or any earlier items before rebuilding.
            listContainer.removeAllViews();

            if (list.isEmpty()) {
                View emptyView = createEmptyListView();
                listContainer.addView(emptyView);
            } else {
                // len is the smaller of the list size and getListSize().
                int len = list.size();
                if (len > getListSize()) {
                    len = getListSize();
                }

                ViewGroup container = listContainer;
                ViewGroup rowLayout = listContainer;
                // Rows and cells are both 100dp tall, converted to pixels for the container's
                // display.
                final int baseHeight = (int) DimensionUtils.dpToPx(listContainer, 100f);
                int h = baseHeight;
                int cellH = (int) DimensionUtils.dpToPx(listContainer, 100f);
                int margin = getResources().getDimensionPixelSize(R.dimen.dashboard_panel_margin_width);
                int dashboardColumnCount = getArgumentInt("DashboardColumnCount", 2);
                // For a grid, the container stacks its rows vertically; this cast expects
                // listContainer to be a LinearLayout.
                if (getNumColumns() > 1) {
                    LinearLayout linear = (LinearLayout) listContainer;
                    linear.setOrientation(LinearLayout.VERTICAL);
                }
                // With 2 columns and 5 items, indices 0, 2 and 4 each start a new row, giving 3
                // rows. Index 0 gets only a right margin, index 1 only a left margin, and index 4
                // a right margin.
                for (int i = 0; i < len; i++) {
                    final int index = i;
                    if (getNumColumns() > 1) {
                        if (index % getNumColumns() == 0) {
                            rowLayout = new LinearLayout(getCtx());
                            ((LinearLayout) rowLayout).setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
                            rowLayout.setLayoutParams(params);
                            listContainer.addView(rowLayout);
                        }

                        container = new LinearLayout(getCtx());
                        // Cell width divides the fragment width by the dashboard's column count,
                        // not by getNumColumns. For example, width 1080, 2 columns and margin 8
                        // give 540 - 16 = 524 pixels.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getWidth()/dashboardColumnCount - margin*2, cellH);
                        if (index % getNumColumns() != 0) {
                            // Add border at left only if not left-most column
                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dashboard_panel_margin_width);
                        }
                        if (index % getNumColumns() != getNumColumns()-1) {
                            // Add border at right unless right-most column
                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dashboard_panel_margin_width);
                        }

                        container.setLayoutParams(params);
                        rowLayout.addView(container);
                    }

                    // With one column, container is still listContainer, so items are added
                    // straight into it.
                    View listItem = getListView(index, list.get(i));
                    listItem.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                // The item is looked up in the list field when clicked. Any
                                // exception, such as an index past the end of a newer, shorter
                                // list, is only logged.
                                onListClick(list.get(index), index);
                            } catch (Exception ex) {
                                logger.warn("OnListClick: could not find click item: " + index);
                            }
                        }
                    });
                    container.addView(listItem);
                }
            }
        }
    }

    /**
     * The number of columns for this list.
     * @return The number of columns
     */
    protected int getNumColumns() {
        // One column means a plain vertical list; subclasses override this for a grid.
        return 1;
    }
    
    protected View createEmptyListView() {
        TextView t = new TextView(getCtx());
        // Padding values are in pixels.
        t.setPadding(5, 30, 5, 5);
        t.setGravity(Gravity.CENTER);
        t.setText(getEmptyListMessage());
        return t;
    }

    protected abstract int getListItemLayoutID();

    public View getListView(int position, E obj) {
        // Inflated with listContainer as parent only to get layout params, and not attached;
        // onListLoaded adds it.
        View convertView = getLayoutInflater().inflate(getListItemLayoutID(), listContainer, false);
        try {
            // Errors while filling the item are logged, and the view is still returned and shown.
            setupListItem(convertView, obj, position);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return convertView;
    }

    protected abstract void setupListItem(View convertView, E obj, int position);

    protected abstract void onListClick(E obj, int index);

    protected String getEmptyListMessage() {
        // The message depends on whether the application reports a network connection.
        return !I2hApplication.getI2hApplication().isConnected() ? "Can't find anything while you are offline" : "No results";
    }

    /**
     * that is passed on to JSONListCacheCallback, and useCache becomes its isCachePreferred
     * answer.
     */
    protected ListCacheCallback<E> getListCallback(final Class that, final boolean useCache) {
        return new JSONListCacheCallback<E>(that) {
            @Override
            public boolean isCachePreferred() {
                return useCache;
            }

            @Override
            public void returnList(final String url, List<E> list) {
                // The result is posted to h so onListLoaded runs where views may be changed.
                final List<E> finalList = list;
                h.post(new Runnable() {
                    public void run() {
                        onListLoaded(finalList);
                    }
                });
            }

            @Override
            public void onError(CharSequence err, Exception e) {
                super.onError(err, e);
                // A missing connection gets a rate-limited toast; every other error goes to
                // showError.
                if (e instanceof NotConnectedException) {
                    Date now = new Date();
                    // The offline toast is shown at most once per lastNetworkWarningWaitSeconds,
                    // with the last time shared through MelvavanActivity.
                    if (MelvavanActivity.lastNetworkWarning.secsDiff(now) > MelvavanActivity.lastNetworkWarningWaitSeconds) {
                        toast(Langs.get(getCtx(), R.string.NotConnectedMessage));
                        MelvavanActivity.lastNetworkWarning = now;
                    }
                } else {
                    showError(e);
                }

                // In every error case the list is replaced by the empty-list view, which also
                // removes the spinner.
                h.post(new Runnable() {
                    public void run() {
                        onListLoaded(null);
                    }
                });
            }
        };
    }

    protected boolean isCollectionGrid() {
        // True when the panel has a positive height and spans more than one column. For example,
        // height 2 and width 2 give true, but width 1 gives false.
        return panel.getHeight() > 0 && panel.getWidth() > 1;
    }
}
