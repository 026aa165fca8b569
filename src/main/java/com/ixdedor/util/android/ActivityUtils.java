package com.ixdedor.util.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Helpers for activity and fragment lifecycles.
 */
public final class ActivityUtils {

	private ActivityUtils() {
	}

	/**
	 * Frees a view tree's bitmaps on destroy: detaches the drawable callbacks of the view and all
	 * its descendants and removes their child views (AdapterViews keep theirs, as they cannot
	 * remove them). A null view is ignored.
	 */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}
}
