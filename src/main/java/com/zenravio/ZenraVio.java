/*
 * Hosts the Cordova web app from the bundled assets, exposes a device key and text sharing to its
 * JavaScript as travelfindernative, and starts the notification service. Every launch or new
 * intent loads home.html, passing a tapped notification's link as its query string, while page
 * load errors switch to an offline page.
 */
package com.zenravio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.apache.cordova.DroidGap;

public class ZenraVio extends DroidGap {

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		super.init();
		// Page scripts reach getDeviceKey and shareText through this name.
		appView.addJavascriptInterface(this,"travelfindernative");
		super.setIntegerProperty("splashscreen", R.drawable.splash);
	
		// lock the orientation to portrait
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// start the background notifications service
		startService(new Intent(this, ZenraVioService.class));

		// read the intent from the notifications
		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		String assetsPageToOpen = null;
		if (intent != null)
		{
			Bundle launchExtras = intent.getExtras();
			if (launchExtras != null)
			{
				// check if user performed any clicks on notification item
				
				if(launchExtras.containsKey("NotificationLink"))
				{
					// The link is set by ZenraVioService; for example a link of "id=7" loads
					// home.html?id=7.
					assetsPageToOpen = launchExtras.getString("NotificationLink");
				}
				else
				{
					// this is a shared event
					if (Intent.ACTION_SEND.equals(intent.getAction())) 
					{
						launchExtras.get(Intent.EXTRA_STREAM);
						intent.getStringExtra(Intent.EXTRA_TEXT);
					}
				}
			}
		}
		
		if(assetsPageToOpen != null)
			super.loadUrl("file:///android_asset/www/home.html?" + assetsPageToOpen);
		else
		{
			super.loadUrl("file:///android_asset/www/home.html");
		}
	}

	
    @JavascriptInterface
    public String getDeviceKey()
    {    	
    	WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	// Returns the same key the service sends with its feed requests, or an empty string when
    	// no source gives one.
    	return Utils.getUniqueId(wifiMan,getApplicationContext());
    }
    
    @SuppressWarnings("deprecation")
	@JavascriptInterface
    public void shareText(String shareText)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		// The chooser intent gets its own NEW_TASK flag; the flag set earlier stays on the wrapped
		// share intent.
		startActivity(Intent.createChooser(sharingIntent, "Share using").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    
	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) 
	{
		super.loadUrl("file:///android_asset/www/noConnection.html");
	}
}
