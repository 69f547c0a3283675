/*
 * Robolectric tests that drive the ZenraVio activity, its background service and the Utils and
 * TravelFinderNotification helpers against shadowed Android services and a local stub HTTP server.
 * launch and loadedUrl give every activity test the same start-up and page-reading steps.
 * serveNotifications starts a fresh stub server on a free port and points the JVM's plain-HTTP
 * proxy at it, so requests for any host reach that stub. The proxy properties stay set after each
 * test, and each new server replaces the port. The notification tests depend on the stub handing
 * each queued entry out only once.
 */
package com.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import transitshare.NotificationServer;

@RunWith(RobolectricTestRunner.class)
public class ZenraVioTest {

	static final String HOME = "file:///android_asset/www/home.html";

	/**
	 * setup() takes the activity through create, start, postCreate, resume and visible, so the
	 * WebView, its client and the service start all exist before any assertion.
	 */
	static ActivityController<ZenraVio> launch(Intent intent) {
		return Robolectric.buildActivity(ZenraVio.class, intent).setup();
	}

	static String loadedUrl(ZenraVio activity) {
		// Drains the main looper first, so any load still queued on it is recorded before the last
		// URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	@Test
	public void launchOpensHomeInPortraitWithBridgeAndStartsService() throws Exception {
		// A MAIN/LAUNCHER intent carries no NotificationLink extra, so the plain home page is
		// expected.
		ZenraVio activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		assertEquals(HOME, loadedUrl(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertSame(activity, shadowOf((WebView) activity.findViewById(100)).getJavascriptInterface("travelfindernative"));
		// open() throws if the asset is missing, so this checks that the loaded page really exists
		// in the packaged assets.
		activity.getAssets().open("www/home.html").close();
		assertEquals(ZenraVioService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void notificationLinkOpensHomeWithIt() {
		Intent link = new Intent().putExtra("NotificationLink", "ride=7");
		ActivityController<ZenraVio> controller = launch(link);
		assertEquals(HOME + "?ride=7", loadedUrl(controller.get()));
		// Each new intent reloads the page: one without the extra gives plain home, and the same
		// link again gives the query back, so the first launch's link is not kept.
		assertEquals(HOME, loadedUrl(controller.newIntent(new Intent()).get()));
		assertEquals(HOME + "?ride=7", loadedUrl(controller.newIntent(link).get()));
	}

	@Test
	public void deviceKeyIsAndroidIdElseWifiMac() {
		ZenraVio activity = launch(new Intent()).get();
		// No ANDROID_ID has been written yet, so this is the fallback value; once the ID is set on
		// the next lines, it takes precedence.
		assertEquals("02:00:00:00:00:00", activity.getDeviceKey());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", activity.getDeviceKey());
	}

	@Test
	public void shareTextStartsChooser() {
		ZenraVio activity = launch(new Intent()).get();
		activity.shareText("ride 7");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("ride 7", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void loadErrorOpensNoConnection() throws Exception {
		ZenraVio activity = launch(new Intent()).get();
		WebView webView = activity.findViewById(100);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Starts the page before reporting the error, in the same order a real failed load
		// produces.
		client.onPageStarted(webView, HOME, null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", HOME);
		assertEquals("file:///android_asset/www/noConnection.html", loadedUrl(activity));
		activity.getAssets().open("www/noConnection.html").close();
	}

	@Test
	public void lastBestLocationIsTheNewerFix() {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Fix times are 2 ms for gps and 1 ms for network: with only network known, network is
		// returned; once gps is also known, its newer time wins.
		Location gps = new Location("gps"), network = new Location("network");
		gps.setTime(2);
		network.setTime(1);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		assertSame(network, Utils.getLastBestLocation(manager));
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		assertSame(gps, Utils.getLastBestLocation(manager));
	}

	static HttpServer serveNotifications(String... deviceKeyAndEntry) throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		HttpServer server = NotificationServer.start(0);
		String port = "" + server.getAddress().getPort();
		// With these properties set, plain-HTTP URLConnection requests to any host go to the stub,
		// including those made by the code under test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// Arguments come in key/entry pairs, e.g. ("k", e1) makes one POST; an odd count throws at
		// i + 1.
		for (int i = 0; i < deviceKeyAndEntry.length; i += 2) {
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port
					+ "/TravelFinder/notifications.html?deviceKey=" + deviceKeyAndEntry[i]).openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write(deviceKeyAndEntry[i + 1].getBytes());
			// A 200 answer means the stub has queued the entry for that key.
			assertEquals(200, post.getResponseCode());
		}
		return server;
	}

	/**
	 * For n = "7" this gives ticker "7", title "title 7", text "text 7" and link "ride=7", so each
	 * field can be checked back from the ticker alone.
	 */
	static String entry(String n) {
		return "{'ticker':'" + n + "','title':'title " + n + "','text':'text " + n + "','link':'ride=" + n + "'}";
	}

	@Test
	public void serviceWorkPostsThisDevicesNotifications() throws Exception {
		ZenraVioService service = Robolectric.buildService(ZenraVioService.class).create().get();
		Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		// Two entries are queued for dev-1 and one for dev-2; only this device's two should become
		// notifications.
		HttpServer server = serveNotifications("dev-1", entry("1"), "dev-1", entry("2"), "dev-2", entry("3"));
		service.doWork();
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		assertEquals(2, shadowOf(manager).size());
		assertNotEquals(Utils.getRandomNumber(), Utils.getRandomNumber());
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// The ticker holds n, from which the expected title, text and link are rebuilt.
			String n = notification.tickerText.toString();
			assertEquals("title " + n, notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("text " + n, notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(ZenraVio.class.getName(), open.getComponent().getClassName());
			assertEquals("ride=" + n, open.getStringExtra("NotificationLink"));
		}
		// The stub has already handed out dev-1's queue, so this run gets an empty array. The next
		// server then answers malformed JSON, and neither run may add or remove notifications.
		service.doWork();
		server.stop(0);
		server = serveNotifications("dev-1", "not json");
		service.doWork();
		server.stop(0);
		assertEquals(2, shadowOf(manager).size());
	}

	@Test
	public void fetchNotificationsReturnsTheBodyElseEmpty() throws Exception {
		HttpServer server = serveNotifications("k", entry("1"));
		// The stub wraps the single queued entry in a JSON array.
		assertEquals("[" + entry("1") + "]", new TravelFinderNotification("k").fetchNotifications());
		server.stop(0);
		// With the server stopped the request fails, and the expected result is an empty string,
		// not an exception.
		assertEquals("", new TravelFinderNotification("k").fetchNotifications());
	}
}
