/*
 * Shows a list of E items in either a vertical ListView or a HorizontalListView, found by
 * getListID() inside the inflated getLayoutID() layout. loadPageContent inflates and wires the
 * list view, then builds the list on a new thread through loadList and createList, and
 * onListLoaded installs or refreshes the inner Adapter, which hands row binding to setupListItem.
 * Row images go through loadBitmap, which records each position, url and frame id in positions
 * and, unless a fling is running, asks the application's ImgCache to load. The cache callback maps
 * the position back to the row now on screen with getFrame and sets the bitmap only if the url
 * matches the one last requested for that frame. When a fling ends, loadVisibleImages replays the
 * records for the visible rows.
 */
package com.ixdedor.util.android;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCache;
import com.ixdedor.util.image.ImgCacheCallback;
import com.ixdedor.util.ui.HorizontalListView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public abstract class I2hListFragment<E> extends I2hFragmentLoader {

    private static final String SAVED_POS = "SavedPos";
    private static Logger logger = Logger.getLogger(I2hListFragment.class);
    protected View content;
    protected HorizontalListView horizListView;
    /**
     * Application image cache, fetched on first use by getImgCache and reused afterwards.
     */
    ImgCache cache;
    /**
     * Top row captured when the view is recreated; onListLoaded applies it once and then sets it
     * to -1, and only values above 0 cause a scroll.
     */
    int savedPos;

    /**
     * Last scroll state seen by the vertical list's scroll listener; it starts at 0, which is
     * SCROLL_STATE_IDLE. Only the ListView path updates it, so with a HorizontalListView
     * isFlingInProgress stays false.
     */
    private int mScrollState = 0;
    protected Adapter adapter;
    protected ListView listView;
    protected List<E> list;
    /**
     * Url most recently requested for each ImageFrame, keyed by the frame's hashCode; setBitmap
     * checks delivered results against it so a recycled row does not show the image of its earlier
     * item.
     */
    protected HashMap<Integer, String> currentImageUrls = new HashMap<Integer, String>();

    @Override
    protected void initUI() throws Exception {
        //do nothing... the subclasses can use it to set up their visual elements
    }

    @Override
    protected void initData() throws Exception {
    }

    /**
     * Hook called once per view when the vertical list is first found, before the scroll listener
     * is attached.
     */
    protected void listViewConfig(ListView listView) {
    }

    /**
     * Counterpart hook for the horizontal list; no scroll listener is attached in that case.
     */
    protected void listViewConfig(HorizontalListView listView) {
    }

    protected abstract int getLayoutID();

    protected abstract int getListID();

    protected abstract int getListItemLayoutID();

    /**
     * Binds one item into a row view; called from Adapter.getView with a new or recycled view, and
     * any exception it throws is logged and swallowed there.
     */
    protected abstract void setupListItem(View listItemView, E listItem, int pos);

    /**
     * Called from the click listener with the item looked up by row id, which Adapter makes equal
     * to the position.
     */
    protected abstract void onListClick(E listItem, int pos);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The list views and adapter from the previous view are still referenced at this point, so
        // their scroll position can be read before they are dropped below.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (logger.isDebug()) {
            logger.debug("createdView for I2hListFragment. listView(" + listView
                    + ") adapter(" + adapter
                    + ") list(" + list + ")");
        }

        if (listView != null) {
            savedPos = listView.getFirstVisiblePosition();
            if (logger.isDebug()) {
                logger.debug("list state - saving top position(" + savedPos
                        + ") before creating new view...");
            }
        }
        if (horizListView != null) {
            savedPos = horizListView.getFirstVisiblePosition();
            if (logger.isDebug()) {
                logger.debug("list state - saving top position(" + savedPos
                        + ") before creating new view...");
            }
        }

        // Clearing these makes loadPageContent look up the list view again in the new layout and
        // makes onListLoaded build a fresh adapter.
        listView = null;
        horizListView = null;
        adapter = null;

        return v;
    }

    public ListView getListView() {
        return listView;
    }

    public HorizontalListView getHorizontalListView() {
        return horizListView;
    }

    public List<E> getList() {
        return list;
    }

    /**
     * The null check runs inside the Runnable because onCreateView can clear adapter between
     * posting and running.
     */
    protected void notifyDataSetChanged() {
        h.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Receives the item count when the vertical list comes to rest with its last row visible.
     */
    public interface OnListEndListener {
        public void onEnd(int count);
    }

    /**
     * Returns null by default, which turns end detection off; subclasses override it to receive
     * onEnd.
     */
    public OnListEndListener getOnListEndListener() {
        return null;
    }


    private boolean isFlingInProgress() {
        return mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    @Override
    protected void loadPageContent() throws Exception {
        if (logger.isDebug()) {
            logger.trace("inflating layout");
        }

        if (getActivity() != null) {

            // Inflates only into an empty content frame, so repeated loads keep the existing
            // layout.
            if (getContentFrame().getChildCount() == 0) {
                getLayoutInflater().inflate(getLayoutID(), getContentFrame());
            }
            initUI();

            // listView is null after each onCreateView, so this setup, including the scroll
            // listener, runs once per view.
            if (listView == null && (findViewById(getListID()) instanceof ListView)) {
                if (logger.isDebug()) {
                    logger.trace("setting up list");
                }

                listView = (ListView) findViewById(getListID());

                //call subclass's listviewconfig
                listViewConfig(listView);

                //add the on scroll stuff
                OnListEndListener onListEndListener = getOnListEndListener();
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Leaving the fling state is the cue to load images: mScrollState is
                        // updated first so loadBitmap no longer sees a fling and starts downloads
                        // for the visible rows.
                        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            if (logger.isDebug()) {
                                logger.debug("fling has stopped");
                            }
                            mScrollState = scrollState;
                            loadVisibleImages();
                        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && logger.isDebug()) {
                            logger.debug("flinging in progress");
                            //while the image threads complete, loadBitmap can check if the listview is still scrolling
                            //if it is scrolling, then don't display the result of the image.
                        }

                        mScrollState = scrollState;
                        isScrollCompleted(scrollState);
                    }

                    // Calls onEnd only on reaching idle with the last row visible; with 20 rows
                    // getLastVisiblePosition must be 19. An empty list reports one placeholder
                    // row, so onEnd can be called with 1.
                    private void isScrollCompleted(int currentScrollState) {
                        if (onListEndListener != null && currentScrollState == SCROLL_STATE_IDLE) {
                            //look for end
                            if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                                onListEndListener.onEnd(listView.getCount());
                            }
                        }
                    }
                });
            } else if (horizListView == null
                    && (findViewById(getListID()) instanceof HorizontalListView)) {
                if (logger.isDebug()) {
                    logger.trace("setting up list");
                }

                horizListView = (HorizontalListView) findViewById(getListID());

                //call subclass's listviewconfig
                listViewConfig(horizListView);

                getOnListEndListener();
            } else {
                if (logger.isDebug())
                    logger.debug("list is already created...");
            }

            // createList may block, so the list is built on a new thread; failures go to
            // showError, and success hands the list to onListLoaded.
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
    }

    protected abstract List<E> createList() throws Exception;

    /**
     * Runs on the caller's thread; list is assigned here and again in onListLoaded.
     */
    protected void loadList() throws Exception {
        list = createList();
        h.post(new Runnable() {
            @Override
            public void run() {
                onListLoaded(list);
            }
        });
    }

    /**
     * Drops the image records, shows the spinner, hides the content and scrolls to the top, then
     * calls loadList synchronously on the thread that called reloadList.
     */
    protected void reloadList() {
        clearImageRecords();

        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    spinnerFrame.setVisibility(View.VISIBLE);
                    contentFrame.setVisibility(View.GONE);
                    if (getSpinnerBarFrame() != null) {
                        getSpinnerBarFrame().setVisibility(View.VISIBLE);
                    }

                    //scroll back to the top
                    if (listView != null) {
                        listView.setSelection(0);
                    }
                    if (horizListView != null) {
                        horizListView.setSelection(0);
                    }
                } catch (Exception e) {
                    showError(e);
                }
            }
        });

        try {
            loadList();
        } catch (Exception e) {
            showError(e);
        }

    }

    /**
     * ArrayAdapter whose own storage stays empty; every count, item and row comes from the list
     * field, which setList swaps in.
     */
    public class Adapter extends ArrayAdapter<E> {
        List<E> list;

        protected Adapter(List<E> list) {
            super(getCtx(), 0);
            this.list = list;
        }

        @Override
        public int getCount() {
            // An empty list reports one row so getView can draw the empty-list message: size 0
            // gives count 1, size 3 gives 3.
            return isEmptyList() ? 1 : list.size();
        }

        public boolean isEmptyList() {
            return list.size() == 0;
        }

        @Override
        public E getItem(int position) {
            // Out-of-range positions, including the placeholder row 0 of an empty list, yield null
            // instead of throwing.
            E ret = position >= 0 && position < list.size() ? list.get(position) : null;

            return ret;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions; the click listener relies on this to look items up by id.
            return position;
        }

        public void setList(List<E> list) {
            this.list = list;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Adapter");
            sb.append("{list=").append(list);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (logger.isDebug()) {
                logger.debug("getView(" + position
                        + ") convertView exists: " + (convertView != null));
            }

            View view;
            if (this.isEmptyList()) {
                // The empty-list view is built fresh each time and any recycled convertView is
                // ignored, since it may be an ordinary row.
                convertView = createEmptyListView(getEmptyListMessage());
                view = convertView;
            } else {
                if (convertView == null) {
                    // Inflated without a parent, so the root's layout_ attributes from the row
                    // layout are not applied.
                    convertView = getLayoutInflater().inflate(getListItemLayoutID(), null);
                    view = convertView;
                } else {
                    view = convertView;
                }

                // A failing setupListItem only logs, and the row is still returned, possibly with
                // content left over from recycling.
                try {
                    E listItem = getItem(position);
                    setupListItem(convertView, listItem, position);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            return view;
        }
    }

    /**
     * Override to supply a subclass of Adapter.
     */
    protected Adapter createArrayAdapter(List<E> list) {
        return new Adapter(list);
    }

    /**
     * Runs on the main thread after loadList. The list is stored even when the fragment is
     * detached, and the method stops before touching any view.
     */
    protected void onListLoaded(final List<E> list) {
        if (logger.isDebug()) {
            logger.debug("showing list: " + list);
        }
        this.list = list;

        if (getCtx() == null) {
            logger.warn("this fragment (" + this + ") has not yet been attached to an activity - cancelling list load...");
            return;
        }

        List<E> displayList = list;
        // A null list is shown as an empty one, which produces the empty-list row.
        if (displayList == null) {
            displayList = new MyList<E>();
        }

        if (listView == null && horizListView == null) {
            logger.warn("cannot call " + "onListLoaded" + " when ListView is null!");
            return;
        }
        // A new adapter is built when there is none or the current one shows the empty
        // placeholder; otherwise the existing adapter takes the new list and is refreshed, keeping
        // the scroll position.
        if (adapter == null || adapter.isEmptyList()) {
            if (logger.isDebug()) {
                logger.debug("creating new adapter");
            }
            adapter = createArrayAdapter(displayList);
            if (listView != null) {
                listView.setAdapter(adapter);
            } else {
                horizListView.setAdapter(adapter);
            }
        } else {
            if (logger.isDebug()) {
                logger.debug("updating existing adapter");
            }
            adapter.setList(displayList);
            notifyDataSetChanged();
        }

        // getClickListener returns null for an empty list, so no listener is set for the
        // placeholder row.
        AdapterView.OnItemClickListener listener = getClickListener();
        if (listener != null) {
            if (listView != null) {
                listView.setOnItemClickListener(listener);
            } else {
                horizListView.setOnItemClickListener(listener);
            }
        }

        // An empty list discards the saved position; a positive one is applied once and reset to
        // -1, while 0 needs no scrolling and is left as is.
        if (isEmptyList()) {
            savedPos = -1;
        } else {
            if (savedPos > 0) {
                if (logger.isDebug()) {
                    logger.debug("found saved state position: " + savedPos);
                }
                if (listView != null) {
                    listView.setSelection(savedPos);
                } else {
                    horizListView.setSelection(savedPos);
                }
                savedPos = -1;
            }
        }


        onPageContentLoaded();
    }

    protected AdapterView.OnItemClickListener getClickListener() {
        // Looks the item up by row id, which equals the position; any exception, including one
        // thrown inside onListClick, is logged as a missing item.
        return !isEmptyList() ? new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    onListClick(getItem((int) id), position);
                } catch (Exception e) {
                    logger.warn("could not find click item: " + position);
                }
            }
        } : null;
    }

    /**
     * Precondition: onListLoaded must already have created the adapter.
     */
    public boolean isEmptyList() {
        return adapter.isEmptyList();
    }

    public E getItem(int index) {
        return adapter.getItem(index);
    }

    protected View createEmptyListView(String text) {
        TextView t = new TextView(getCtx());
        t.setPadding(5, 30, 5, 5);
        t.setGravity(Gravity.CENTER);
        t.setText(text);
        return t;
    }

    protected String getEmptyListMessage() {
        // Chooses the message by the application's connectivity at the moment the row is drawn.
        return !I2hApplication.getI2hApplication().isConnected()
                ? "No results can be found while you are offline" : "No results";
    }


    /**
     * Fetches the application's cache on the first call and returns the same cache for every url.
     */
    protected ImgCache getImgCache(String url) {
        if (cache == null) {
            cache = I2hApplication.getI2hApplication().getImgCache();
        }
        return cache;
    }

    protected ImgCacheCallback getImageCallback(String url, int position, ImageFrame frame) {
        return createImgCacheCallback(position, frame.getId());
    }

    protected String getProcessedImageUrl(String url, ImgCacheCallback callback) {
        return getImgCache(url).processUrl(url, callback);
    }

    protected boolean isCached(String url) {
        return getImgCache(url).isCached(url);
    }

    /**
     * The callback holds the position and the frame's view id rather than the frame, so the result
     * is routed through getFrame to whichever row shows that position when it arrives.
     */
    protected void loadAndCache(String url, int position, ImageFrame frame) {
        getImgCache(url).load(url, createImgCacheCallback(position, frame.getId()));
    }

    protected Drawable getMissingImageDrawable() {
        return null;
    }

    /**
     * Call from setupListItem with the row's image frame. It remembers the url for the frame,
     * shows the missing-image drawable for a null url, records the request for loadVisibleImages,
     * and starts a cache load only when no fling is running and the frame needs this url.
     */
    public void loadBitmap(final String url, final int position, final ImageFrame frame) {
        if (frame == null) {
            logger.warn("couldn't find frame for position " + position);
            return;
        }

        if (logger.isDebug()) {
            logger.trace("loadBitmap (" + position + ")(" + frame.hashCode() + ") " + url);
        }
        // Stored before the null check, so a frame reused for a row without an image rejects a
        // late result for its earlier url.
        currentImageUrls.put(frame.hashCode(), url);

        if (logger.isDebug()) {
            logger.trace("loadBitmap(" + url + "," + position
                    + "," + frame + ")");
        }

        //if this is a new url, cancel the current image
        if (url == null) {
            frame.noImage(getMissingImageDrawable());
            return;
        }

        // Drops a bitmap still loading for an earlier url before the frame is reused.
        if (frame.needsLoad(url)) {
            hideFrame(frame);
        }

        //record the position and url pair for later retrieval when we need to scroll back.
        addPosition(position, url, frame.getId());

        // During a fling nothing is downloaded; the record added above lets loadVisibleImages
        // retry once the fling ends. A negative position bypasses the fling check.
        if (isFlingInProgress() && position >= 0) {
            if (logger.isDebug()) {
                logger.trace("loadBitmap fling(" + url + "," + position
                        + "," + frame + ")");
            }
            hideFrame(frame);

        } else {
            if (frame.needsLoad(url)) {
                frame.setUrlLoading(url);

                if (logger.isDebug()) {
                    logger.trace("setting up img for download: " + url);
                }

                loadAndCache(url, position, frame);
            }
        }
    }

    protected void hideFrame(ImageFrame frame) {
        frame.recycleLoadingBitmap();
    }

    protected int getNumVisibleHeaders() {
        return listView != null ? listView.getHeaderViewsCount() : 0;
    }

    /**
     * Maps an adapter position to the child on screen, since children are indexed from the first
     * visible row: with one header, first visible 10 and position 12, the child index is 12 - 10 +
     * 1 = 3. Returns null when the row is off screen or lacks the frame.
     */
    private ImageFrame getFrame(int position, int resID) {
        //get the frame corresponding to this position.
        View itemView = null;
        if (listView != null) {
            int pos = position - listView.getFirstVisiblePosition()
                    + listView.getHeaderViewsCount();

            itemView = listView.getChildAt(pos);
        } else if (horizListView != null) {
            int pos = position - horizListView.getFirstVisiblePosition();

            itemView = horizListView.getChildAt(pos);
        }

        if (itemView != null) {
            if (logger.isDebug()) {
                logger.debug("placing image: " + position);
            }

            //find the image frame
            final ImageFrame frame = (ImageFrame) itemView.findViewById(resID);
            if (frame != null) {
                return frame;
            } else {
                logger.warn("couldn't find image frame (id: " + resID
                        + ") in this view: " + Printer.print(itemView));
            }
        }
        return null;
    }

    public void setBitmap(String url, int position, int resID, Bitmap image) {
        try {
            ImageFrame frame = getFrame(position, resID);
            if (frame != null) {
                logger.info("setBitmap (" +
                        position + ")(" + frame.hashCode() + ") " + url);
                // Accepts the bitmap only when the delivered url begins with the url last
                // requested for this frame; a target img/1.png accepts img/1.png?w=80, and a null
                // target rejects it.
                String targetUrl = currentImageUrls.get(frame.hashCode());

                if (targetUrl == null && url != null
                        || !url.startsWith(targetUrl)) {
                    logger.info("setBitmap Reject");
                } else {
                    setBitmap(url, position, frame, image);
                }
            } else {
                logger.warn("couldn't setBitmap");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Failures are logged and rethrown unchecked; when called from onSuccess they reach
            // onError, which shows the missing-image drawable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Targets a position and frame view id, not a view, so the callback stays valid after the row
     * is recycled.
     */
    protected ImgCacheCallback createImgCacheCallback(final int position, final int imageFrameResID) {
        return new ImgCacheCallback<Integer>(getCtx(), position) {
            @Override
            public void onSuccess(Bitmap bmp) {
                try {
                    setBitmap(getUrl(), position, imageFrameResID, bmp);
                } catch (Exception e) {
                    onError(null, e);
                }
            }

            @Override
            public void onError(String url, Throwable t) {
                super.onError(url, t);

                // Only a frame at that position that is now on screen gets the missing-image
                // drawable; off-screen rows are skipped.
                final ImageFrame frame = getFrame(position, imageFrameResID);
                if (frame != null) {
                    frame.noImage(getMissingImageDrawable());
                }
            }
        };
    }

    public void setBitmap(String url, int position, ImageFrame frame, Bitmap image) {
        if (frame == null) {
            throw new RuntimeException("Couldn't find the image frame!");
        }

        frame.setImageBitmap(image, url);
    }

    /**
     * One image requested for a position: the url plus the frame's view id, used by getFrame to
     * find the frame again.
     */
    public class ImgRecord {
        public int pos;
        public String url;
        public int resID;

        public ImgRecord(int pos, String url, int resID) {
            this.pos = pos;
            this.url = url;
            this.resID = resID;
        }


        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ImgRecord");
            sb.append("{pos=").append(pos);
            sb.append(", resID=").append(resID);
            sb.append(", url='").append(url).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Image records per adapter position, one per frame id holding the latest url; reloadList
     * clears it.
     */
    Hashtable<Integer, List<ImgRecord>> positions = new Hashtable<Integer, List<ImgRecord>>();

    /**
     * Updates the url in place when the position already has a record for this frame id, otherwise
     * appends a new record.
     */
    private void addPosition(int pos, String url, final int resID) {
        List<ImgRecord> records = positions.get(pos);

        boolean alreadyExists = false;
        if (records != null) {
            for (ImgRecord record : records) {
                if (record.resID == resID) {
                    //replace with more recent url
                    record.url = url;
                    alreadyExists = true;
                    break;
                }
            }
        }
        //if not in there, add it so we can look it up later
        if (!alreadyExists) {
            if (records == null) {
                records = new MyList<ImgRecord>();
            }
            records.add(new ImgRecord(pos, url, resID));
            positions.put(pos, records);
        }
    }

    protected void clearImageRecords() {
        positions.clear();
    }


    //used to update the frames that are in view.  this is called once scrolling has stopped.
    protected void loadVisibleImages() {
        // Replays every recorded image for the positions from first to last visible through
        // loadBitmap, which starts downloads now that no fling is in progress.
        int first = 0;
        int last = 0;

        if (listView != null || horizListView != null) {
            if (listView != null) {
                first = listView.getFirstVisiblePosition();
                last = listView.getLastVisiblePosition();
                if (listView.getHeaderViewsCount() > 0
                        && getNumVisibleHeaders() == 0) {
                    //listView has headers, but none are visible.
                    //compensate the first one that should be visible, but isn't because of the headers
                    first--;
                }
            } else {
                first = horizListView.getFirstVisiblePosition();
                last = horizListView.getLastVisiblePosition();
            }

            if (logger.isDebug()) {
                logger.trace("loadVisibleImages firstVisible(" + first + ") lastVisible(" + last + ")");
            }

            for (int i = first; i <= last; i++) {
                List<ImgRecord> records = positions.get(i);
                if (records != null) {
                    for (int j = 0; j < records.size(); j++) {
                        ImgRecord record = records.get(j);

                        if (record != null) {
                            final ImageFrame frame = getFrame(record.pos, record.resID);
                            if (frame != null) {
                                loadBitmap(record.url, record.pos, frame);
                            }
                        } else if (logger.isDebug()) {
                            logger.trace("skipping " + record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recycles and hides the bitmaps of the rows on screen using the same records; the records
     * themselves are kept.
     */
    protected void hideVisibleImages() {
        int first = 0;
        int last = 0;

        if (listView != null) {
            first = listView.getFirstVisiblePosition();
            last = listView.getLastVisiblePosition();
        } else if (horizListView != null) {
            first = horizListView.getFirstVisiblePosition();
            last = horizListView.getLastVisiblePosition();
        }

        if (logger.isDebug()) {
            logger.trace("hideVisibleImages firstVisible(" + first + ") lastVisible(" + last + ")");
        }

        for (int i = first; i <= last; i++) {
            List<ImgRecord> records = positions.get(i);
            if (records != null) {
                for (int j = 0; j < records.size(); j++) {
                    ImgRecord record = records.get(j);

                    if (record != null) {
                        final ImageFrame frame = getFrame(record.pos, record.resID);
                        if (frame != null) {
                            frame.recycleBitmap();
                            frame.hideImage();
                        }
                    } else if (logger.isDebug()) {
                        logger.trace("skipping " + record);
                    }
                }
            }
        }
    }
}
