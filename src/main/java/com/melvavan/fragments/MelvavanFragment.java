package com.melvavan.fragments;

import android.view.View;

import com.melvavan.R;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.activity.MelvavanTabActivity;
import com.ixdedor.util.Date;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hFragmentLoader;

/**
 * Base class for app fragments. getCtx casts the host to MelvavanActivity, so hosting this
 * fragment in any other activity will fail.
 */
public abstract class MelvavanFragment extends I2hFragmentLoader implements IMelvavanFragment, GenreEnabled {

	private static Logger logger = Logger.getLogger(MelvavanFragment.class);
	
	@Override
	public int getScrollY(){
		return 0;
	}

	@Override
	public boolean isScrollable(){
		return true;
	}
	
	@Override
	public abstract void setOnTouchListener(View.OnTouchListener listener);
	@Override
	protected int getSpinnerFrameLayoutID(){ return R.layout.ether_progress; }
	
	@Override
	public void setTopPanelOpen(boolean isOpen){
		// Fails with a logged error, not an exception, when there is no host or it is not an
		// MelvavanTabActivity.
		try{
			((MelvavanTabActivity)getActivity()).showPanel(isOpen);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void notifyAnon(){
		getCtx().notifyAnon();
	}

	@Override
	public void notifyUser(String title, String message, Runnable onDismiss){
		// When detached, falls back to a toast and runs onDismiss at once.
		if(getActivity() != null)
			((MelvavanActivity)getActivity()).notifyUser(title, message, onDismiss);
		else{
			toast(message);
			if(onDismiss != null)
				onDismiss.run();
		}
	}
	
	@Override
	public void showError(String err) {
		// Network errors share one static timestamp across the app, so the warning toast appears
		// at most once per lastNetworkWarningWaitSeconds. All other errors go to a dialog.
		if( "App is not connected".equals(err) || err.contains("NetworkException")){
			// rate-limit the not-connected warning
			if( MelvavanActivity.lastNetworkWarning.secsDiff(new Date()) > MelvavanActivity.lastNetworkWarningWaitSeconds){
				toast(Langs.get(getCtx(), R.string.NotConnectedMessage));
				MelvavanActivity.lastNetworkWarning = new Date();
			}
		}else
			notifyUser(null, err, null);
	}
	
	@Override
	public MelvavanActivity getCtx(){
		return (MelvavanActivity) getActivity();
	}
	
	@Override
	public String toString(){
		return getClass().getName() + ": " + Printer.print(getArguments());
	}
	
	@Override
	public boolean genreSelected(String genre){
        // By default genre selection is refused and a warning is logged.
        logger.warn("this fragment has not been enabled for genre selection: " + this);
        return false;
    }

	@Override
	public void onShow() {
		//override me in subclasses to receive notification when your fragment is shown
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// onShow runs every time the fragment becomes visible to the user, not only the first
		// time.
		if(isVisibleToUser)
			onShow();
	}

	@Override
	public int getImgThumbDim() {
		return getCtx().getImgThumbDim();
	}

	
	
}
