/*
 * Posts a message to the discussion whose id is in the "ID" argument, with 0 if it is missing. On
 * success the comment field is cleared on the handler, the cached list for this URL is purged so
 * reload fetches fresh data, and then the fragment reloads.
 */
package com.melvavan.fragments;

import com.melvavan.App;
import com.melvavan.actions.DiscussionAction;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;

public class MessageFragment extends DiscussionFragment {
	private static Logger logger = Logger.getLogger(MessageFragment.class);
	
	
	@Override
	protected void createPost() {
		DiscussionAction action = DiscussionAction.get();
		action.createMessage(getCtx(), getCommentText(), getArgumentLong("ID", 0L), new Callback() {
			
			@Override
			public void onSuccess(Object o) {
				MessageFragment.this.h.post(new Runnable() {
					@Override
					public void run() {
						// The text is cleared through the handler because the callback may run off
						// that thread.
						comment.setText("");
					}
				});
				
				// Without the purge, reload could show the cached list without the new message.
				boolean purged = App.get().getListCache().purge(getURL());
				if (logger.isDebug()) logger.debug("purged url from cache: "+purged);
				
				reload();
			}
		});
	}
}
