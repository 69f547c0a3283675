/*
 * Stand-in for the background-service Cordova plugin's base class, which no registry serves: once started,
 * the service runs doWork() off the main thread at once and then every minute, until it is destroyed.
 */
package com.red_folder.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class BackgroundService extends Service {

	private ScheduledExecutorService timer;

	protected abstract JSONObject doWork();

	protected abstract JSONObject getConfig();

	protected abstract void setConfig(JSONObject config);

	protected abstract JSONObject initialiseLatestResult();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (timer == null) {
			timer = Executors.newSingleThreadScheduledExecutor();
			timer.scheduleAtFixedRate(this::doWork, 0, 1, TimeUnit.MINUTES);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) timer.shutdownNow();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
