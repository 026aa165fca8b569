/*
 * Shows the discussion list of one forum. createLink packs the title and forum ID into an Intent,
 * and onCreate reads them back. initData rejects a non-positive ID, and initUI adds the fragment
 * from createFragment to the container layout. That fragment's arguments carry the forum's
 * discussions URL, so forumID must be read before any fragment is built.
 */
package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.exception.FatalException;
import com.melvavan.fragments.DiscussionListFragment;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;

public class ForumActivity extends MelvavanActivity<Integer, DiscussionListFragment>{

	private static Logger logger = Logger.getLogger(ForumActivity.class);
	
	long forumID;
	
	/**
	 * The "SectionID" extra of 3 is the same value that getSection returns for this screen.
	 */
	public static Intent createLink( Context ctx, String topic, long forumID ){
		Intent i = new Intent( ctx, ForumActivity.class );
		i.putExtra( "Title", topic );
		i.putExtra( "SectionID", 3 );
		i.putExtra( "ID", forumID );
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( logger.isDebug() ) logger.debug( "ForumActivity: " + Printer.print( getIntent() ) );
		setTitle( getArgumentString( "Title" ) );
		// A missing "ID" extra falls back to 0, which initData then treats as fatal.
		forumID = getArgumentLong( "ID", 0L );
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_container;
	}
	
	@Override
	public int getSection() {
		return 3;
	}
	
	@Override
	protected void initData() throws Exception {
		super.initData();
		if( forumID <= 0 )
			throw new FatalException( "No forum found with ID: " + forumID );
	}
	
	public String getUrl() {
		// For forumID 42 this is the base URL followed by /forums/42/discussions.
		return BaseAction.getBaseURL() + "/forums/" + forumID + "/discussions";
	}
	
	@Override
	protected void initUI() throws Exception {
		super.initUI();
		// Index 0 is the only one requested here, and createFragment ignores its argument, so the
		// container holds a single discussion list.
		DiscussionListFragment d = getFragment( 0 );
		FragmentTransaction ft = getFragManager().beginTransaction();
		ft.add( R.id.fragmentContainer, d ).commit();
	}
	
	@Override
	protected LabelValue getSearchFilter() {
		return FILTER_DISCUSSION;
	}
	
	@Override
	protected DiscussionListFragment createFragment( Integer notUsed ) {
		DiscussionListFragment d = new DiscussionListFragment();
		d.setArguments( DiscussionListFragment.createBundle( forumID, getUrl(), "Community", getArgumentString( "Title" ), 0 ) );
		return d;
	}
	
}
