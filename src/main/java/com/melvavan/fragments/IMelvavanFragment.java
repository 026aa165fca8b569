/*
 * Lists what each app fragment offers its host: panel and user notices, genre selection, scroll
 * state, touch listener, thumbnail size, reload and error display.
 */
package com.melvavan.fragments;

import android.view.View;

import com.ixdedor.util.android.IFragment;

public interface IMelvavanFragment extends IFragment {
	
	void setTopPanelOpen(boolean b);
	void notifyUser(String title, String notification, Runnable onCancel);
	void notifyAnon();
	boolean genreSelected(String genre);
	boolean isScrollable();
	int getScrollY();
	void onShow();
	void setOnTouchListener(View.OnTouchListener listener);
	int getImgThumbDim();
	void reload();
	void showError(String e);
	
}
