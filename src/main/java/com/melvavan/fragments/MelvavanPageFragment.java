/*
 * Base for scrolling page fragments. initUI finds the scrollPane and attaches any touch listener
 * that was set before the view existed; later calls attach directly. Scroll position is read from
 * the scrollPane, so getScrollY needs initUI to have run first.
 */
package com.melvavan.fragments;

import android.view.View;
import android.widget.ScrollView;

import com.melvavan.R;
import com.ixdedor.util.Logger;

public abstract class MelvavanPageFragment extends MelvavanFragment {
	private static Logger logger = Logger.getLogger(MelvavanPageFragment.class);

	ScrollView scrollPane;
	View.OnTouchListener touchListener;
	
	@Override
	protected void initUI() throws Exception {
		scrollPane = (ScrollView) findViewById(R.id.scrollPane);
		if (touchListener != null) {
			scrollPane.setOnTouchListener(touchListener);
		}
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		if (scrollPane != null) {
			scrollPane.setOnTouchListener(listener);
		} else {
			// Kept until initUI finds the scroll pane.
			this.touchListener = listener;
		}
	}
	
	@Override
	public int getScrollY() {
		return scrollPane.getScrollY();
	}
}
