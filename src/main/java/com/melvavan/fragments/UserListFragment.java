/*
 * Shows a list of users, either from a list handed to the constructor or by loading the "Url"
 * argument through UserAction. The constructors store the URL and subtitle as arguments, and
 * onCreate passes the URL to the base list through setUrl. Each row shows a name and a scaled
 * image with rounded left corners. Tapping a row opens a writer profile for authors and a user
 * profile for anyone else. When a preset list exists, paging asks the list cache whether more
 * pages are likely before fetching.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.UserProfile;
import com.melvavan.activity.WriterProfile;
import com.melvavan.data.User;
import com.melvavan.ui.Utils;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class UserListFragment extends MelvavanListFragment<User> {

	private static Logger logger = Logger.getLogger(UserListFragment.class);

	/**
	 * A preset list; when it is non-null, loadList hands it over directly instead of fetching the
	 * URL.
	 */
	List<User> users;
	
	/**
	 * Android recreates fragments through a public no-argument constructor, so one must exist.
	 */
	public UserListFragment(){
		
	}
	
	public UserListFragment(String url, String subTitle){
		Bundle b = new Bundle();
		b.putString("Url", url);
		b.putString("SubTitle", subTitle);
		setArguments(b);
	}
	
	public UserListFragment(String url, String subTitle, List<User> users){
		this(url, subTitle);
		this.users = users;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The URL argument reaches the base class only after super.onCreate has run.
		setUrl(getArgumentString("Url"));
	}

	@Override
	protected void onListClick(User item, int index) {
		logger.info("list item("+index+") clicked: "+item);
		Intent intent;
		// Authors open the writer profile; all other users open the plain user profile.
		if(item.isAuthor()){
			intent = WriterProfile.createLink(getCtx(), item.getName(), item.getId());
		} else {
			intent = UserProfile.createLink(getCtx(), item.getName(), item.getId());
		}
		startActivity(intent);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.user_list_page;
	}
	
	protected int getListItemLayoutID() {
		return R.layout.user_list_item;
	}

	protected String getEmptyListMessage(){
		// The empty-list text depends on connectivity, so offline users are told why nothing was
		// found.
		return !I2hApplication.getI2hApplication().isConnected() ?  "No users can be found while you are offline" : "No users found";
	}

	@Override
	protected void initUI() throws Exception {
		super.initUI();
		TextView pageTitle = (TextView) findViewById(R.id.pageTitle);
		String s = getArgumentString("SubTitle");
		// A blank subtitle hides the title view entirely.
		if(!GenUtils.isBlank(s)){
			pageTitle.setText(s);
		} else {
			pageTitle.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setupListItem(View convertView, User item, int position) {
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(item.getName());
		ImageFrame frame = (ImageFrame) convertView.findViewById(R.id.writerImg);
		loadBitmap(item.getImgURL(), position, frame);
	}

	@Override
	public void setBitmap(String url, int position, ImageFrame frame, Bitmap image) {
		// Without an image, the frame is given null. Otherwise the image is scaled to the list
		// dimensions, its left corners are rounded, and it is cached with addBitmap before being
		// set. Any failure is only logged, and the frame is left untouched.
		if(image == null){
			// no bitmap was found, just set the bitmap
			super.setRecyclableBitmap(url, position, frame, null);
		} else {
			try {
				int imgWidth = getResources().getDimensionPixelSize(R.dimen.user_list_img_width);
				int imgHeight = getResources().getDimensionPixelSize(R.dimen.user_list_img_height);
				Bitmap rounded = Utils.scaleAndRoundLeftCorners(getCtx(), image, imgWidth, imgHeight);
				addBitmap(url, rounded);
				super.setRecyclableBitmap(url, position, frame, rounded);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	protected void loadList() {
		if(users != null){
			onListLoaded(users);
		} else {
			loadList(getURL());
		}
	}

	@Override
	protected void loadList(String url) {
		// A null URL produces an empty list rather than a request.
		if(url == null){
			onListLoaded(new MyList<User>());
		} else {
			UserAction.get().loadList(url, getListCallback(true));
		}
	}
		
	@Override
	protected void loadNextPage() {
		// Without a preset list, the base class pages normally. With one, the list cache decides
		// whether more pages are likely; if not, the same list is delivered again so the loading
		// state ends.
		if(users == null){
			super.loadNextPage();
		} else {
			if(App.get().getListCache().hasMorePages(getURL(), users)){
				if(logger.isDebug()){
					logger.debug("loading more users (there should be more than "+users.size()+")");
				}
				super.loadNextPage();
			} else {
				if(logger.isInfo()){
					logger.info("ignoring call to loadNextPage: there are not likely to be more than "+users.size()+" discussions");
				}
				onListLoaded(users);
			}
		}
	}
	
	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		// The callback parses User items, and cachePreferred lets cached results be used.
		return new EtherListCallback(User.class, cachePreferred);
	}

}
