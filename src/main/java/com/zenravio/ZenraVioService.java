/*
 * Background job that pulls the device's notification feed and posts each entry to the status bar.
 * doWork builds the device key through Utils, fetches the JSON array through
 * TravelFinderNotification and calls notify per entry; tapping a notification reopens ZenraVio
 * with that entry's link. No config or result is kept, so those overrides return null.
 */
package com.zenravio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class ZenraVioService extends BackgroundService {

	@Override
	protected JSONObject doWork() {
		Context context = getApplicationContext();
        WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		TravelFinderNotification notification = new TravelFinderNotification(Utils.getUniqueId(wifiMan, context));

		try {
			final NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			String notificationsJSON = notification.fetchNotifications();
			JSONArray notifications = new JSONArray(notificationsJSON);
			for(int i=0; i< notifications.length();i++)
			{
				JSONObject ent = notifications.getJSONObject(i);
				// Each entry needs ticker, title, text and link; a missing key or bad JSON ends
				// the loop with earlier entries already posted, and an empty feed string fails to
				// parse, so nothing is shown.
				notify(context,mNotificationManager,Utils.getRandomNumber(),ent.getString("ticker"),ent.getString("title"),ent.getString("text"),ent.getString("link"));
			}
			
		} catch (Exception e) {}

		return null;
	}
	
	@SuppressWarnings("deprecation")
	private void notify( Context context, NotificationManager mNotificationManager,  int messageId, String tickerText, String title, String text, String url)
	{
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();

		/* The notification */
		Notification notification = new Notification(icon, tickerText, when);		
		
		/* The activity to launch when clicking */
		Intent notificationIntent = new Intent(context, ZenraVio.class);
		notificationIntent.putExtra("NotificationLink", url);

		// bring the existing activity to the front
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// set sound / vibration options

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// build the pending intent
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, messageId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// add it to the notification bar.
		notification.setLatestEventInfo(context, title, text, contentIntent);
		// messageId serves as both the PendingIntent request code and the notification id: entries
		// drawn as 123 and 4567 get separate PendingIntents with their own links, while a repeated
		// id overwrites the earlier link and notification.
		mNotificationManager.notify(messageId, notification);
	}
	
	@Override
	protected JSONObject getConfig() {
		return null;
	}

	@Override
	protected void setConfig(JSONObject config) { }

	@Override
	protected JSONObject initialiseLatestResult() {
		return null;
	}

}
