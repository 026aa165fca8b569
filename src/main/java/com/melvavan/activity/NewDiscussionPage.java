/*
 * Hosts one NewDiscussionFragment for writing either a forum discussion (Type 1) or a message
 * (Type 2). Callers launch it with an Intent built by the static factory methods. The Type value
 * picks the title in onCreate, and initData rejects a Type that is missing or not positive. initUI
 * then adds the fragment from createFragment to the fragment container.
 */
package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.melvavan.R;
import com.melvavan.exception.FatalException;
import com.melvavan.fragments.NewDiscussionFragment;
import com.ixdedor.util.Logger;

public class NewDiscussionPage extends MelvavanActivity<Integer, NewDiscussionFragment>
{

	private static Logger logger = Logger.getLogger(NewDiscussionPage.class);
	
	/**
	 * Type 1 marks a forum discussion. SubTitle is added only when it is non-null, while
	 * ForumTitle and Image are put even when they are null.
	 */
	public static Intent createNewDiscussionLink(Context ctx, long forumID, String forumName, String subTitle, String bannerImage)
	{
		Intent i = new Intent(ctx, NewDiscussionPage.class);
		i.putExtra("ID", forumID);
		i.putExtra("Type", 1);
		i.putExtra("Title", "New Discussion");
		i.putExtra("ForumTitle", forumName);
		i.putExtra("Image", bannerImage);
		if (subTitle != null)
			i.putExtra("SubTitle", subTitle);
		return i;
	}
	
	public static Intent createNewMessageLink(Context ctx)
	{
		// A recipient ID of -1 means the other overload stores no ID extra, since it only stores
		// IDs above zero.
		return createNewMessageLink(ctx, -1, null, null);
	}

	public static Intent createNewMessageLink(Context ctx, long recipientID, String recipientName, String bannerImage)
	{
		Intent i = new Intent(ctx, NewDiscussionPage.class);
		if (recipientID > 0)
			i.putExtra("ID", recipientID);
		i.putExtra("Name", recipientName);
		i.putExtra("Type", 2);
		i.putExtra("Title", "New Message");
		if (bannerImage != null)
			i.putExtra("Image", bannerImage);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Type defaults to 0 here, so any value other than 2, including a missing Type, gets the
		// discussion title.
		if (getArgumentInt("Type", 0) == 2)
			setTitle("New Message");
		else
			setTitle("New Discussion");
	}
	
	

	@Override
	public int getSection()
	{
		return 3;
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.fragment_container;
	}
	
	@Override
	protected void initData() throws Exception
	{
		super.initData();
		int type = getArgumentInt("Type", 0);
		// A Type of zero or below, including the default 0 when the extra is absent, stops
		// initialisation with a FatalException.
		if (type <= 0)
			throw new FatalException("Didn't recognise this type: "+type);
	}
	
	NewDiscussionFragment newDiscussionFragment;
	@Override
	protected void initUI() throws Exception
	{
		super.initUI();
		newDiscussionFragment = getFragment(0);
		FragmentTransaction ft = this.getFragManager().beginTransaction();
		ft.add(R.id.fragmentContainer, newDiscussionFragment).commit();
	}

	

	

	@Override
	protected NewDiscussionFragment createFragment(Integer pos)
	{
		NewDiscussionFragment f = new NewDiscussionFragment();
		// pos is ignored and the fragment is given this page's arguments, so every call yields an
		// equivalent fragment.
		f.setArguments(this.getArguments());
		return f;
	}
	
	
	
}
