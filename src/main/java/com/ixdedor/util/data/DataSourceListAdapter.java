package com.ixdedor.util.data;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.ixdedor.util.Logger;

import java.util.List;

public abstract class DataSourceListAdapter<E> extends BaseAdapter
{
    private static Logger logger = Logger.getLogger(DataSourceListAdapter.class);
    List<E> list;
    Handler handler = new Handler();
    Activity context;
    DataSource<E> data;

    public DataSourceListAdapter(Activity context, DataSource<E> data) {
        this.context = context;
        this.data = data;
        handler = new Handler();
    }

    public Activity getContext() {
        return context;
    }

    protected LayoutInflater getInflater()
    {
        return LayoutInflater.from(getContext());
    }

    /**
     * The list is fetched from the data source on first use and then kept until
     * notifySourceChanged clears it.
     */
    private List<E> getList()
    {
        if(list == null)
            list = data.getList();

        return list;
    }

    /**
     * Clears the cached list and notifies the change in one step, posted through the handler,
     * which belongs to the thread that built this adapter. So the next getCount or getItem fetches
     * the list again only once the views are told of the change.
     */
    public void notifySourceChanged()
    {
        handler.post(new Runnable() {
            public void run() {
                list = null;
                notifyDataSetChanged();
            }
        });
    }

    public int getCount() {
        return getList().size();
    }

    public E getItem(int i) {
        return getList().get(i);
    }

    /**
     * The position is used as the id, so ids are not stable when the data changes.
     */
    public long getItemId(int i) {
        return i;
    }
}
