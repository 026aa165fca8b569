package com.ixdedor.util.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that lays its items out side by side and scrolls sideways by drag and fling. Only the
 * visible items exist as child views, in order, so getChildAt(position - getFirstVisiblePosition())
 * is the view of that position; views that scroll out are reused through the adapter. A tap on an
 * item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** adapter position of the leftmost child */
	private int firstPosition;
	/** left edge of the leftmost child, 0 or less */
	private int firstLeft;
	private final SparseArray<List<View>> scrap = new SparseArray<List<View>>();
	private final Scroller scroller;
	private final GestureDetector gestures;
	private int lastFlingX;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			firstPosition = 0;
			firstLeft = 0;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollList(Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastFlingX = 0;
				scroller.fling(0, 0, Math.round(-velocityX), 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				post(flingStep);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int x = scroller.getCurrX();
				scrollList(x - lastFlingX);
				lastFlingX = x;
				post(this);
			}
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		scrap.clear();
		firstPosition = 0;
		firstLeft = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * There is no selection highlight; this list has no selected view.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the item at position is the leftmost one.
	 */
	@Override
	public void setSelection(int position) {
		firstPosition = Math.max(0, position);
		firstLeft = 0;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return gestures.onTouchEvent(ev) || handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fill();
	}

	/**
	 * Moves the content dx pixels to the left (negative: to the right), stopping at both ends.
	 */
	private void scrollList(int dx) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		firstLeft -= dx;
		fill();
		invalidate();
	}

	/**
	 * Lays the items out from firstPosition/firstLeft until the right edge, after moving both so
	 * that there is no gap at either end.
	 */
	private void fill() {
		for (int i = 0; i < getChildCount(); i++)
			addScrap(firstPosition + i, getChildAt(i));
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			firstPosition = 0;
			firstLeft = 0;
			return;
		}
		if (firstPosition >= count) {
			firstPosition = count - 1;
			firstLeft = 0;
		}
		normaliseStart(count);

		int width = getWidth() - getPaddingRight();
		int x = getPaddingLeft() + firstLeft;
		int pos = firstPosition;
		while (pos < count && x < width)
			x += place(pos++, x);

		// Past the end: shift right to close the gap at the right edge, as far as the start allows.
		if (pos == count && x < width && (firstPosition > 0 || firstLeft < 0)) {
			for (int i = 0; i < getChildCount(); i++)
				addScrap(firstPosition + i, getChildAt(i));
			removeAllViewsInLayout();
			firstLeft += width - x;
			normaliseStart(count);
			x = getPaddingLeft() + firstLeft;
			pos = firstPosition;
			while (pos < count && x < width)
				x += place(pos++, x);
		}
	}

	/**
	 * Moves firstPosition back while firstLeft is positive, forward while the first item is wholly
	 * off the left edge, and clamps the start of the list at the left edge.
	 */
	private void normaliseStart(int count) {
		while (firstLeft > 0 && firstPosition > 0) {
			firstPosition--;
			firstLeft -= itemWidth(firstPosition);
		}
		if (firstPosition == 0 && firstLeft > 0)
			firstLeft = 0;
		int w;
		while (firstPosition < count - 1 && firstLeft + (w = itemWidth(firstPosition)) <= 0) {
			firstLeft += w;
			firstPosition++;
		}
	}

	private int itemWidth(int position) {
		View v = obtainView(position);
		measureItem(v);
		addScrap(position, v);
		return v.getMeasuredWidth();
	}

	/**
	 * Adds the item at position as the last child with its left edge at x; returns its width.
	 */
	private int place(int position, int x) {
		View child = obtainView(position);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, -1, lp, true);
		measureItem(child);
		int top = getPaddingTop();
		child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		return child.getMeasuredWidth();
	}

	private void measureItem(View child) {
		LayoutParams lp = child.getLayoutParams();
		int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		int hSpec = lp == null || lp.height == LayoutParams.MATCH_PARENT
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		int wSpec = lp != null && lp.width > 0
				? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(wSpec, hSpec);
	}

	private View obtainView(int position) {
		List<View> views = scrap.get(adapter.getItemViewType(position));
		View convert = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
		return adapter.getView(position, convert, this);
	}

	private void addScrap(int position, View v) {
		if (adapter == null || position >= adapter.getCount())
			return;
		int type = adapter.getItemViewType(position);
		if (type < 0)
			return;
		List<View> views = scrap.get(type);
		if (views == null) {
			views = new ArrayList<View>();
			scrap.put(type, views);
		}
		views.add(v);
	}
}
