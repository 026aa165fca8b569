package com.melvavan.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvavan.actions.BaseAction;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.GenreAction;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link router: started with a link as its data URI (dashboard panels, categories, search results,
 * notifications and in-text melvavan:// links), it starts the screen the link names, passes the
 * "NotificationID" extra on and finishes. The scheme and host are not looked at, and path words
 * are matched without regard to case:
 * <ul>
 * <li>short links "/&lt;letter&gt;&lt;id&gt;", the letter being the first of the entity type
 * (p product, a author, u user, f forum, d discussion, m message), e.g. "/a12";</li>
 * <li>long links "/&lt;Types&gt;/&lt;id&gt;" with one of TYPES, e.g. "/Products/42";</li>
 * <li>"/Products?&lt;query&gt;#&lt;name&gt;": the store filtered by the query, headed "Selection:
 * &lt;name&gt;".</li>
 * </ul>
 * Any other http(s) link is opened in the browser; anything else is only logged.
 */
public class UrlRedirect extends Activity {

	private static Logger logger = Logger.getLogger(UrlRedirect.class);

	/** Path words of long links; the first letter of each is its short-link letter. */
	private static final List<String> TYPES = Arrays.asList("products", "productcollections", "authors",
			"users", "forums", "discussions", "messages");

	private static final Pattern SHORT_LINK = Pattern.compile("([a-z])(\\d+)");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		try {
			Intent in = createIntent(uri);
			if (in != null) {
				// MelvavanActivity marks a positive id as actioned; 0 means no notification.
				in.putExtra("NotificationID", getIntent().getLongExtra("NotificationID", 0));
				startActivity(in);
			} else if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
				GenUtils.browseTo(this, uri.toString());
			} else {
				logger.warn("Unknown link: " + uri);
			}
		} catch (Exception ex) {
			logger.warn("Cannot open link: " + uri, ex);
		}
		finish();
	}

	/**
	 * Returns the intent of the screen the link names, or null for a link of none of the forms.
	 */
	private Intent createIntent(Uri uri) {
		List<String> path = uri.getPathSegments();
		String word = path.isEmpty() ? "" : path.get(0).toLowerCase(Locale.US);
		Matcher shortLink = SHORT_LINK.matcher(word);
		char type;
		long id = 0;
		if (path.size() == 1 && shortLink.matches()) {
			type = shortLink.group(1).charAt(0);
			id = Long.parseLong(shortLink.group(2));
		} else if (TYPES.contains(word)) {
			type = word.charAt(0);
			if (path.size() > 1) {
				id = Long.parseLong(path.get(1));
			}
		} else {
			return null;
		}

		if (id == 0) {
			if (type != 'p') {
				return null;
			}
			// The store strips genre= from the query and reads the current genre instead.
			GenreAction.get().setCurrentGenre(uri.getQueryParameter("genre"));
			// The query is appended raw to the product list URLs, so it takes its own separator.
			Intent in = new Intent(this, StoreActivity.class);
			in.putExtra("QueryString", uri.getEncodedQuery() == null ? "" : "&" + uri.getEncodedQuery());
			in.putExtra("Name", uri.getFragment());
			return in;
		}
		switch (type) {
			case 'p':
				return StoryDetail.createLink(this, null, 0, id);
			case 'a':
				return WriterProfile.createLink(this, null, id);
			case 'u':
				return UserProfile.createLink(this, null, id);
			case 'f':
				return ForumActivity.createLink(this, null, id);
			case 'd':
				// Empty titles stay hidden until the loaded discussion fills them in.
				return DiscussionPage.createLink(this, id, DiscussionAction.get().getDiscussionPostsUrl(id),
						"Discussion", "", "", 0, false);
			case 'm':
				return DiscussionPage.createLink(this, id, BaseAction.getBaseURL() + "/messages/" + id + "/posts",
						"Messages", "", "", 0, true, true);
			default:
				return null;
		}
	}
}
