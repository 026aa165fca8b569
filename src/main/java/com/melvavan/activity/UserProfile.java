/*
 * Shows one user's profile as a tabbed screen with a picture, a bio line and, for the signed-in
 * user, a login row. createLink builds the launching intent; onCreate sets the tab slots; initData
 * loads the user, picks the tab count and forwards authors to WriterProfile; initUI fills the
 * header. createScrollableFragment then builds one fragment per tab from the user set by initData.
 * onStop recycles the loaded picture unless the image cache still holds it in memory, and
 * onRestart loads it again if it was dropped.
 */
package com.melvavan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserActivityAction;
import com.melvavan.actions.UserNotificationAction;
import com.melvavan.data.User;
import com.melvavan.fragments.ActivityListFragment;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.NotificationListFragment;
import com.melvavan.fragments.PlaceholderFragment;
import com.melvavan.fragments.UserBioFragment;
import com.melvavan.fragments.UserReadListFragment;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.lang.ref.WeakReference;

public class UserProfile extends MelvavanTabActivity<IMelvavanFragment>
{
	private static Logger logger = Logger.getLogger(UserProfile.class);
	/**
	 * Tab slots are static and rewritten in onCreate; slot 1 is shared, meaning News Feed on the
	 * viewer's own profile and Read List on anyone else's, so isMyProfile decides which constant
	 * applies.
	 */
	public static int TAB_ACTIVITY = 2;
	public static int TAB_BIO = 0;
	public static int TAB_NOTIFICATIONS = 1;
	public static int TAB_READ_LIST = 1;
	ImageFrame frame;
	/**
	 * Tab count: 3 normally, or 1 when initData finds a private user whose author record is
	 * unavailable.
	 */
	int numTabs;

	/**
	 * Held weakly so the activity does not keep the bitmap alive; onStop nulls it after recycling,
	 * which is what makes onRestart reload.
	 */
	WeakReference<Bitmap> readerImage;
	String readerImageUrl;
	User user;

	String EDIT_PROFILE = "Edit Profile";

	int EDIT_REQUEST = 666;

	/**
	 * The "ID" extra is compared with the signed-in user's ID, so the intent carries section 4 for
	 * one's own profile and 3 otherwise; getSection falls back to 4 when the extra is absent.
	 */
	public static Intent createLink(Context ctx, String userName, long userID)
	{
		Intent i = new Intent(ctx, UserProfile.class);
		i.putExtra("Title", userName);
		i.putExtra("ID", userID);
		int sectionID = 3;
		if (UserAction.get()
				.getMyUserID() == userID)
			sectionID = 4;
		i.putExtra("SectionID", sectionID);
		return i;
	}

	@Override
	protected void onRestart()
	{
		// Only reloads when onStop dropped the picture; the image is requested square, width by
		// width, using the activity's current width.
		if (readerImage == null)
		{
			ImgCacheCallback callback = new ImgCacheCallback(getCtx())
			{
				@Override
				public void onSuccess(Bitmap bmp)
				{
					readerImage = new WeakReference(bmp);
					readerImageUrl = getUrl();
					frame.setImageBitmap(bmp);
				}
			};
			int w = getWidth();
			callback.setDimensions(w, w, false);
			App.get()
					.getImgCache()
					.load(user.getImgURL(), callback);
		}
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		// Recycling a bitmap that the memory cache still holds would leave the cache with an
		// unusable bitmap, so the picture is freed only once the cache no longer holds its URL.
		if (readerImage != null && !App.get()
				.getImgCache()
				.isMemCached(readerImageUrl))
		{
			if (frame != null)
			{
				frame.recycleBitmap();
			}
			readerImage.get()
					.recycle();
			readerImage = null;
		}
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (logger.isDebug())
		{
			logger.debug("UserProfile: " + Printer.print(getIntent()));
		}
		super.onCreate(savedInstanceState);
		setTitle(getArgumentString("Title", "My Profile"));
		// Both branches fill slots 0, 1 and 2 and set three tabs; they differ in whether slot 1 is
		// stored as TAB_NOTIFICATIONS or TAB_READ_LIST.
		if (isMyProfile())
		{
			TAB_BIO = 0;
			TAB_NOTIFICATIONS = 1;
			TAB_ACTIVITY = 2;
			numTabs = 3;
		} else
		{
			TAB_BIO = 0;
			TAB_READ_LIST = 1;
			TAB_ACTIVITY = 2;
			numTabs = 3;
		}
	}

	@Override
	protected int numTabs()
	{
		if (logger.isDebug())
			logger.trace("retrieving number of tabs: " + numTabs);
		return numTabs;
	}

	@Override
	protected String getTabTitle(int position)
	{
		String result = null;
		// Activity and bio are checked first, then slot 1 is named by profile type; for example,
		// position 1 gives "News Feed" on one's own profile and "Read List" otherwise, and any
		// unmatched position gives "???".
		if (position == TAB_ACTIVITY)
			result = "My Activity";
		else if (position == TAB_BIO)
			result = "Info";
		if (isMyProfile())
		{
			if (position == TAB_NOTIFICATIONS)
				result = "News Feed";
		} else
		{
			if (position == TAB_READ_LIST)
				result = "Read List";
		}
		if (result == null)
		{
			result = "???";
		}
		return result;
	}

	private boolean isMyProfile()
	{
		return getUserID() == UserAction.get()
				.getMyUserID();
	}

	private long getUserID()
	{
		// Without an "ID" extra the profile defaults to the signed-in user, which makes
		// isMyProfile true.
		return getArgumentLong("ID", UserAction.get()
				.getMyUserID());
	}

	@Override
	protected boolean isSearchEnabled()
	{
		return true;
	}

	@Override
	protected LabelValue getSearchFilter()
	{
		return FILTER_USER;
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.user_profile;
	}

	@Override
	public int getSection()
	{
		return getArgumentInt("SectionID", 4);
	}

	@Override
	protected boolean isScrollPanelShownByDefault()
	{
		return true;
	}

	@Override
	protected void initData() throws Exception
	{
		// refresh the user/userprofile
		try
		{
			// When online the cached copy of this user is purged first, so getUser fetches fresh
			// data; offline it falls back to whatever is cached.
			if (I2hApplication.getI2hApplication()
					.isConnected())
			{
				UserAction.get()
						.purge(getUserID());
			}
			user = UserAction.get()
					.getUser(getUserID(), null);
			if (logger.isDebug())
			{
				logger.debug("reader(" + user + ")");
			}
			// Example: another user with isPrivate true whose author record exists but is
			// unavailable gets one tab; if the author record is null, the user gets three tabs
			// even when private.
			if (!isMyProfile() && user.isPrivate() && user.getAuthor() != null && !user.getAuthor()
					.isAvailable())
			{
				// user is private and is not the current user
				if (logger.isDebug())
				{
					logger.trace("setting number of tabs to 1 because user is private");
				}
				numTabs = 1;
			} else
			{
				numTabs = 3;
			}
			if (!isMyProfile())
			{
				// Forwarding then finishing this screen means Back returns to the previous screen
				// rather than to this one.
				if (user.isAuthor())
				{
					// this user is an author, so show the writer profile instead
					if (logger.isDebug())
					{
						logger.debug("this user is an author! Forwarding to the correct profile page..");
					}
					startActivity(WriterProfile.createLink(getCtx(), user.getName(), user.getId()));
					finish();
				}

			}
		} catch (Exception e)
		{
			toast("User could not be found");
			finish();
		}
	}

	@Override
	protected void initUI() throws Exception
	{
		super.initUI();

		frame = (ImageFrame) findViewById(R.id.readerImg);

		if (user == null)
		{
			showError("Couldn't find user with id: " + getUserID());
		} else
		{
			// set the reader image
			ImgCacheCallback<Void> callback = new ImgCacheCallback<Void>(getCtx())
			{
				@Override
				public void onSuccess(Bitmap bmp)
				{
					readerImage = new WeakReference(bmp);
					readerImageUrl = getUrl();
					frame.setImageBitmap(bmp);
					setScrollPanelShown(true); // we're done loading the image, so show the content panel
				}
			};
			callback.setDimension(getImgThumbDim());
			App.get()
					.getImgCache()
					.load(user.getImgURL(), callback);

			// The login row appears only on one's own profile; the login type chooses both the
			// icon and whether the user name or the email is shown.
			if (!isMyProfile())
			{
				findViewById(R.id.usernamecontainer).setVisibility(View.GONE);
			} else
			{
				ImageView loginTypeImage = (ImageView) findViewById(R.id.loginType);
				TextView userNameText = (TextView) findViewById(R.id.userName);
				findViewById(R.id.usernamecontainer).setVisibility(View.VISIBLE);
				long loginType = App.get()
						.getLoginType();
				// Facebook sign-ins show the user name. Google, Amazon and Melvavan sign-ins
				// show the email. Any other login type hides the row.
				if (loginType == App.LoginFacebook)
				{
					loginTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.login_mini_facebook));
					userNameText.setText(user.getUserName());

				} else if (loginType == App.LoginGoogle)
				{
					loginTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.login_mini_google));
					userNameText.setText(user.getEmail());

				} else if (loginType == App.LoginAmazon)
				{
					loginTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.login_mini_amazon));
					userNameText.setText(user.getEmail());
				} else if (loginType == App.LoginMelvavan)
				{
					loginTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.login_mini_melvavan));
					userNameText.setText(user.getEmail());
				} else
				{
					findViewById(R.id.usernamecontainer).setVisibility(View.GONE);
				}

			}

			TextView bioText = (TextView) findViewById(R.id.bioText);
			bioText.setText(user.getBiographyWithDefault());
		}
	}

	private void modifyFollowerLabel(TextView text)
	{
		text.setTextColor(getResources().getColor(R.color.white));
		text.setText("<u>" + text.getText() + "</u>");
	}

	@Override
	protected IMelvavanFragment createScrollableFragment(Integer key)
	{
		IMelvavanFragment fragment;
		Bundle args = new Bundle();
		args.putLong("ID", user.getId());
		// Every fragment gets the user's ID in its arguments; a bio for an unavailable author is
		// replaced by a placeholder message.
		if (key == TAB_BIO)
		{
			if (user.getAuthor() != null && !user.getAuthor()
					.isAvailable())
			{
				fragment = new PlaceholderFragment("This reader is no longer available");
			} else
			{
				UserBioFragment bioFragment = new UserBioFragment();
				fragment = bioFragment;
				bioFragment.setArguments(args);
			}
		} else if (key == TAB_ACTIVITY)
		{
			fragment = new ActivityListFragment(UserActivityAction.get()
					.getUrl(user.getId()), user.getId());
		} else
		{
			// Slot 1 resolves by profile type and returns early; any key matching no tab is logged
			// and given an empty placeholder.
			if (isMyProfile())
			{
				if (key == TAB_NOTIFICATIONS)
				{
					return new NotificationListFragment(UserNotificationAction.get()
							.getUrl(user.getId()), user.getId());
				}
			} else
			{
				if (key == TAB_READ_LIST)
				{
					UserReadListFragment readListFragment = new UserReadListFragment();
					fragment = readListFragment;
					readListFragment.setArguments(args);
					return fragment;
				}
			}
			logger.warn("couldn't find appropriate tab for key: " + key + " for my profile: " + isMyProfile());
			fragment = new PlaceholderFragment();
		}
		return fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (isMyProfile())
		{
			// onOptionsItemSelected matches this item by its title, so the title text and
			// EDIT_PROFILE must stay equal.
			menu.add(EDIT_PROFILE)
					.setIcon(R.drawable.actionbaredit)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		if (item.getTitle()
				.equals(EDIT_PROFILE))
		{
			Intent i = new Intent(getCtx(), UserProfileEditActivity.class);
			startActivityForResult(i, EDIT_REQUEST);
			handled = true;
		} else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (logger.isDebug())
			logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + Printer.print(data) + ")");
		// Only a successful edit reloads the page; a cancelled edit leaves it unchanged.
		if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK)
		{
			// refresh the page
			reloadPage();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setSelectedPage(String selectionName) throws I2hException
	{
		super.setSelectedPage(selectionName);
		// Names are matched case-insensitively; on one's own profile the read-list names open the
		// MyCollection section instead of a tab, and unknown names select no tab here.
		String lower = selectionName
				.toLowerCase();
		if (lower.equals("bio"))
		{
			setSelectedTab(TAB_BIO);
		} else if (lower.equals("stories") || lower.equals("readlist") || lower.equals("products"))
		{
			if (isMyProfile())
			{
				getCtx().startSection(MyCollection.class);
			} else
			{
				setSelectedTab(TAB_READ_LIST);
			}
		} else if (lower.equals("activity"))
		{
			setSelectedTab(TAB_ACTIVITY);
		} else if (lower.equals("notifications"))
		{
			setSelectedTab(TAB_NOTIFICATIONS);
		}
	}

	@Override
	boolean isPurchasingAvailable()
	{
		return true;
	}


}
