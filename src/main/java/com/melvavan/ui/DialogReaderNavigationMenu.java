package com.melvavan.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.ReaderActivityPager;
import com.ixdedor.util.Logger;

public class DialogReaderNavigationMenu extends DialogFragment {
	private static Logger logger = Logger.getLogger(DialogReaderNavigationMenu.class);
	
    public DialogReaderNavigationMenu () {
        // Empty constructor required for DialogFragment
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME,  R.style.GotoMenu);
	}
    
    /** The system calls this to get the DialogFragment's layout, regardless
        of whether it's being displayed as a dialog or an embedded fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Align placement of dialog to button
    	final ReaderActivityPager activity = (ReaderActivityPager)getActivity();
    	
    	// The host must be a ReaderActivityPager whose layout holds a gotoButton. The menu is
    	// placed at that button's screen position plus the offset dimensions.
    	int[] gotoButtonLocation = new int[2];
    	View gotoButton = activity.findViewById(R.id.gotoButton);
    	gotoButton.getLocationOnScreen(gotoButtonLocation);
    	
        // Set the dialog title
        getDialog().setTitle("Go to...");
        // No title
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Place relative to the goto button
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.x = gotoButtonLocation[0] + getResources().getDimensionPixelSize(R.dimen.gotoMenuOffsetX);
    	params.y = gotoButtonLocation[1] + getResources().getDimensionPixelSize(R.dimen.gotoMenuOffsetY);
    	// With TOP|LEFT gravity, x and y count from the screen's top-left corner, the same origin
    	// getLocationOnScreen uses. E.g. a button at (40, 100) with offsets (0, 48) opens the menu
    	// at (40, 148).
    	params.gravity = Gravity.TOP | Gravity.LEFT;
        getDialog().getWindow().setAttributes(params);        
        
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_reader_navigation_menu, container);

        View gotoStart = v.findViewById(R.id.gotoStart);
        View gotoTOC = v.findViewById(R.id.gotoTOC);
        View gotoAddReview = v.findViewById(R.id.gotoReviewPage);
        View gotoCopyright = v.findViewById(R.id.gotoCopyright);
        
        // Event handling
        gotoStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		// Every entry dismisses the menu first, then navigates.
        		dismiss();
        		activity.goToStart();
			}
		});
        gotoTOC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		dismiss();
        		activity.goToTOC();
			}
		});
        // Only authenticated users can add a review
        if (UserAction.get().isAnonymous()) {
        	// Anonymous users never get a listener, and the entry takes no space in the layout.
        	gotoAddReview.setVisibility(View.GONE);
        } else {
            gotoAddReview.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismiss();
    				activity.goToReviewPage();
    			}
    		});
        }
        // Hide the copyright entry if no copyright text exists for this product
        if (activity.getContent().legalHTML == null) {
        	// Only a null legalHTML hides the entry; an empty string still shows it.
        	gotoCopyright.setVisibility(View.GONE);
        } else {
            gotoCopyright.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismiss();
    				activity.goToCopyright();
    			}
    		});
        }
        return v;
    }

}
