/*
 * Shows the device's Google accounts by name in a list inside a dialog, and passes the account the
 * user taps or selects to the hosting LoginActivity. The names array is built in the same order as
 * the accounts array, so a list position leads straight back to its Account. Both the click and
 * the selection listener go through choose(), which dismisses the dialog and then starts the
 * login.
 */
package com.melvavan.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.activity.LoginActivity;
import com.ixdedor.util.Logger;

public class DialogChooseAccount extends DialogFragment {
	private static Logger logger = Logger.getLogger(DialogChooseAccount.class);

    /** The system calls this to get the DialogFragment's layout, regardless
        of whether it's being displayed as a dialog or an embedded fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set the dialog title
    	getDialog().setTitle(R.string.dialog_choose_acct_title);
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_choose_account, container);
        ListView l = (ListView)v.findViewById(R.id.list);
        
        // Find Google accounts
        final Account[] accounts = AccountManager.get(App.get()).getAccountsByType("com.google");
        // The array is filled in the same order as accounts, so index i in the list always names
        // accounts[i]. When there are no accounts, both arrays are empty and no listener can fire.
        String[] accountNames = new String[accounts.length];
        int i = 0;
        for(Account a : accounts) {
        	accountNames[i++] = a.name;
        }
        
        l.setAdapter(new ArrayAdapter<String>(getActivity(),
        	R.layout.dialog_choose_account_list_item,
        			R.id.accountName,
        			accountNames));
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The position is valid for accounts because the adapter was built from
        		// accountNames, which is parallel to it.
        		Account acct = accounts[position];
        		if (logger.isDebug())
        			logger.debug("item clicked: " + acct);
        		choose(acct);
        	}
		});
        
        // A selection made by moving focus, not only a tap, also picks the account at once.
        l.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Account acct = accounts[position];
				if (logger.isDebug())
					logger.debug("item selected: " + acct);
				choose(acct);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (logger.isDebug())
					logger.debug("nothing selected!");
			}
		});
        return v;
    }
    
    /**
     * The cast throws ClassCastException unless the host is a LoginActivity. The activity is taken
     * before dismiss(), and loginWithGoogleAccount is called after the dialog has been asked to
     * close.
     */
    private void choose(Account acct) {
    	LoginActivity la = (LoginActivity)getActivity();
    	dismiss();
    	la.loginWithGoogleAccount(acct);
    }
}
