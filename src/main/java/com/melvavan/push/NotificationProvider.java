/*
 * Posts status-bar notifications for a list of Notification objects and cancels them by type.
 * showNotifications skips entries already shown or lacking an intent, builds each one with sound,
 * lights, auto-cancel and its group count, posts it under its type offset plus
 * NOTIFICATION_NOTE_ID_START, then marks it shown through UserAction. stopNotifications cancels
 * with the same id formula. The NotificationManager is looked up lazily from App and kept in a
 * static field.
 */
package com.melvavan.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.data.Notification;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

import java.util.List;

public class NotificationProvider {

	private static Logger logger = Logger.getLogger(NotificationProvider.class);
	private static NotificationManager notificationManager;
	
	/**
	 * Base added to each type offset, so a type with offset 3 posts under id 53.
	 */
	public final static int NOTIFICATION_NOTE_ID_START = 50; 
	
	private static NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}
	
	public static void showNotifications(Context ctx, List<Notification> notifications) {
		// Off, the Notifications setting posts none and marks none shown, so they come once it is on.
		if (!new Data(ctx).is("pref_push", true))
			return;
		// An empty list posts nothing.
		if (notifications.size() > 0) {
			//build a notification
			for (Notification notification : notifications) {
				if (logger.isDebug()) { logger.debug("showing notification: " + notification); }
				if (notification.isShown()) {
					if (logger.isDebug()) { logger.debug("notification has been shown, continuing..."); }
					continue;
				}
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
				        .setDefaults(android.app.Notification.DEFAULT_SOUND)
				        .setSmallIcon(R.drawable.action_bar_logo)
				        .setContentTitle(notification.getTitle())
				        .setContentText(notification.getBody())
				        .setLights(0xFF168EB3, 100, 3000)
				        .setAutoCancel(true)
				        .setContentInfo("" + notification.getGroupCount());
				
				Intent notifyIntent = notification.getIntent(ctx);
				
				// An entry with no intent is neither posted nor marked shown, so it is tried again
				// on a later call.
				if (notifyIntent == null) {
					logger.warn("couldn't find an intent for this action, continuing...");
					continue;
				}

				// With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier PendingIntent
				// has its extras replaced by this intent's.
				PendingIntent notifyPendingIntent = PendingIntent.getActivity(ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(notifyPendingIntent);

				// use the note ID to allow updating.
				getNotificationManager().notify(notification.getTypeIDOffset() + NOTIFICATION_NOTE_ID_START, mBuilder.build());
				// Marking follows notify, so an exception while posting leaves the entry unmarked.
				UserAction.get().markNotificationShown(notification.getId());
			}
		}
	}
	
	public static void stopNotifications(String notificationType) {
		// Uses the same offset-plus-start id as showNotifications, so it removes whatever was
		// posted for that type.
		getNotificationManager().cancel(Notification.getTypeIDOffset(notificationType) + NOTIFICATION_NOTE_ID_START);
	}
}
