/*
 * Discussion page whose fragment is a MessageFragment with this page's arguments; the Integer key
 * is ignored, so every key gets the same kind of fragment.
 */
package com.melvavan.activity;

import com.melvavan.fragments.DiscussionFragment;
import com.melvavan.fragments.MessageFragment;
import com.ixdedor.util.Logger;

public class MessagePage extends DiscussionPage {
	
	private static Logger logger = Logger.getLogger(MessagePage.class);
	
	@Override
	protected DiscussionFragment createFragment(Integer key) {
		DiscussionFragment frag = new MessageFragment();
		frag.setArguments(getArguments());
		return frag;
	}	
}
