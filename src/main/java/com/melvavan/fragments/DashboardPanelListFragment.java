/*
 * Base for dashboard panels that show a scrolling list of items loaded away from the view setup.
 * initUI puts an indeterminate progress bar in as the ListView's empty view, then a new thread
 * calls loadList, which runs the subclass's createList and posts the result through h to
 * onListLoaded; the callback from getListCallback feeds onListLoaded too, with null on error.
 * onListLoaded stores the list, installs or refreshes PanelListAdapter and sets the click
 * listener. Subclasses supply the row layout, row binding, click handling and list source.
 */
package com.melvavan.fragments;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.IEtherObject;
import com.melvavan.data.JSONListCacheCallback;
import com.ixdedor.util.Date;
import com.ixdedor.util.Langs;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.exception.NotConnectedException;

import java.util.List;

public abstract class DashboardPanelListFragment<E extends IEtherObject> extends DashboardPanelFragment {

    private static Logger	logger	= Logger.getLogger(DashboardPanelListFragment.class);

	protected ListView listView;

    protected PanelListAdapter adapter;
    /**
     * Last loaded list; onListLoaded replaces null with an empty MyList, so after the first load
     * this is non-null.
     */
    protected List<E> list;

	/**
	 * Adapter over a list it holds itself rather than ArrayAdapter's own storage, which stays
	 * empty; getCount, getItem and getView all read this list.
	 */
	protected class PanelListAdapter extends ArrayAdapter<E>
	{

        List<E> list;

		protected PanelListAdapter(List<E> list) {
			// Resource id 0 is passed because getView inflates rows itself from
			// getListItemLayoutID.
			super(getCtx(), 0);
            this.list = list;
		}

		// An empty list still shows one row holding the empty-list message
		@Override
		public int getCount() {
			return isEmptyList() ?  1 : list.size();
		}

        public boolean isEmptyList()
        {
            return list.size() == 0;
        }

        @Override
        public E getItem(int position) {
            // Out-of-range positions give null instead of throwing, including the single message
            // row of an empty list (position 0 with size 0).
            return (position < 0 || position >= list.size()) ? null : list.get(position);
        }

		@Override
		public long getItemId(int position) {
			// Ids equal positions; the click listener turns the id back into a position for
			// getItem.
			return position;
		}

        public void setList(List<E> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The message row is built fresh and never from convertView, since a recycled view may
			// hold the item layout.
			if (isEmptyList()){
				return createEmptyListView(getEmptyListMessage());
			}
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						getListItemLayoutID(), null);
			}

            // A failure while binding one row is logged and the row is still returned, possibly
            // half filled, so one bad item doesn't break the whole list.
            try
			{
                E item = getItem(position);
				setupListItem(convertView, item, position);
			}catch (Exception e){
				logger.error(e.getMessage(), e);
			}
			return convertView;
		}

	}

    @Override
	protected void initUI(ViewGroup panel) {
		listView = (ListView) panel.findViewById(R.id.panelList);
        ProgressBar progressBar = new ProgressBar(getCtx());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);
        // The progress bar shows only while the ListView has no adapter or a zero-count one;
        // because PanelListAdapter counts 1 even for an empty list, it goes away once onListLoaded
        // sets the first adapter.
        listView.setEmptyView(progressBar);
		// createList may block, so it runs on a new thread; any exception goes to showError and
		// onListLoaded is not called, leaving the progress bar up.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadList();
				} catch (Exception e) {
                    showError(e);
				}
			}
        }).start();
    }

    protected void loadList() throws Exception
    {
        list = createList();
        // onListLoaded is not called directly on the loading thread but posted through h.
        h.post(new Runnable() {
                @Override
                public void run() {
                    onListLoaded(list);
                }
        });
    }

    protected void onListLoaded(List<E> list)
    {
        this.list = list == null ? new MyList<E>() : list;
        if (listView == null)
            logger.warn("onListLoaded: ListView is null!");
        else {
            // A fresh adapter replaces one that was showing the empty message, so setAdapter
            // resets the ListView's recycled rows and the message TextView is not handed to
            // setupListItem as convertView; otherwise the existing adapter just swaps its list.
            if (adapter == null || adapter.isEmptyList()) {
                adapter = new PanelListAdapter(this.list);
                listView.setAdapter(adapter);
            }
            else
                adapter.setList(this.list);

            // getClickListener returns null for an empty list, and then any listener set by an
            // earlier load stays in place.
            AdapterView.OnItemClickListener listener = getClickListener();
            if (listener != null)
                listView.setOnItemClickListener(listener);
        }
    }

    protected AdapterView.OnItemClickListener getClickListener()
    {
        return !adapter.isEmptyList() ? new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                try {
                    // The id is the position (see getItemId), so this looks up the clicked item;
                    // errors from onListClick are logged as a missing item.
                    onListClick(adapter.getItem((int) id), position);
                } catch (Exception e)
                {
                    logger.warn("OnListClick: could not find click item: " + position);
                }
            }
        } : null;
    }

	protected View createEmptyListView(String string)
    {
        TextView t = new TextView(getCtx());
        t.setPadding(5, 30, 5, 5);
        t.setGravity(Gravity.CENTER);
        t.setText(string);
		return t;
	}

    protected String getEmptyListMessage()
    {
        // The text is chosen by connectivity at the moment the row is drawn, not when the list was
        // loaded.
        return !I2hApplication.getI2hApplication().isConnected() ? "Can't find anything while you are offline" : "No results";
    }

    protected ListCacheCallback<E> getListCallback(final Class type)
    {
        // JSON cache callback whose results and errors both end in onListLoaded.
        return new JSONListCacheCallback<E>(type) {
            public void returnList(String url, List<E> list) {
                onListLoaded(list);
            }
            public void onError(CharSequence url, Exception e) {
                super.onError(url, e);
                if (e instanceof NotConnectedException)
                {
                    // Toasts the not-connected message only when secsDiff from the shared
                    // MelvavanActivity.lastNetworkWarning exceeds lastNetworkWarningWaitSeconds,
                    // then restamps it, so panels failing together raise one toast.
                    if (MelvavanActivity.lastNetworkWarning.secsDiff(new Date()) > MelvavanActivity.lastNetworkWarningWaitSeconds) {
                        toast(Langs.get(getCtx(), R.string.NotConnectedMessage));
                        MelvavanActivity.lastNetworkWarning = new Date();
                    }
                }
                else
                    showError(e);
                // Passing null makes onListLoaded fall back to an empty list, so the panel shows
                // the empty-list message instead of the progress bar.
                onListLoaded(null);
            }
        };
    }

	protected abstract int getListItemLayoutID();

	protected abstract void setupListItem(View rowView, E item, int p);

    protected abstract void onListClick(E item, int index);

    /**
     * Runs on the background thread started by initUI; it may block and may return null, which
     * onListLoaded turns into an empty list.
     */
    protected abstract List<E> createList() throws Exception;
}
