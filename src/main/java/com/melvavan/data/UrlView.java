package com.melvavan.data;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.TextUtils;

/**
 * this class represents a url, with some functionality that is useful specifically for displaying to the user
 */
public class UrlView {
	private static Logger logger = Logger.getLogger(UrlView.class);
	String url;

	/**
	 * Any address containing "/melvavan", in any case, is treated as unset. isSet is then false,
	 * and a click only shows a toast.
	 */
	public UrlView(String url) {
		if (url != null && TextUtils.indexOfIgnoreCase(url, "/melvavan") != -1) {
			logger.warn("ignoring placeholder url...");
			this.url = null;
		} else {
			this.url = url;
		}

	}

	public String getUrl() {
		return url;
	}

	public boolean isSet() {
		return !GenUtils.isBlank(getUrl());
	}

	public String getDisplayUrl() {
		final String u;
		if (!isSet()) u = "--";
		else {
			u = url.indexOf("//") == -1 ? url : url.substring(url.indexOf("//") + 2);
			if (u.endsWith("/")) { //cut off the ending slash, it's ugly...
				return u.substring(0, u.length()-1);
			}
		}
		return u;
	}

	public View.OnClickListener getOnClickListener(final Context ctx) {
		if (!isSet()) {
			//do nothing, or say something
			return new View.OnClickListener() {
				public void onClick(View v) {
					logger.warn("doing nothing...");
					Toast.makeText(ctx, "No url specified", Toast.LENGTH_SHORT).show();
				}
			};
		} else {
			return new View.OnClickListener() {
				public void onClick(View v) {
					GenUtils.browseTo(ctx, url);
				}
			};
		}
	}

	public String getTwitterName()
	{
		final String s;
		if (!isSet()) s = "";
		else  {
			if (!url.contains("twitter"))
			{
				logger.warn("this doesn't look like a twitter url: " + url);
				s = null;
			}
			else
			{
				String url = this.url;
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				if (url.contains("%40")) {
					//cut off everything before and including this symbol
					final int startHandle = url.indexOf("%40") + 3;
					url = "http://www.twitter.com/" + url.substring(startHandle);
				}
				//now get rid of any stray "@" symbols
				if (url.contains("@")) {
					url = TextUtils.replace(url, "@", "");
				}
				int slashIndex = url.lastIndexOf("/");
				s = "@" + url.substring(slashIndex + 1);
			}

		}


		return s;
	}

	public String getUsername() {
		final String s;
		if (!isSet()) s = "";
		else {
			int slashIndex = url.lastIndexOf("/");
			s = url.substring(slashIndex + 1);
		}
		return s;
	}
}
