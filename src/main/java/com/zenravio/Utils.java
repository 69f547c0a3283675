/*
 * Static helpers shared by the activity and the background service: a random id for notifications,
 * a choice between the last GPS and network fixes, and a device key taken from the secure Android
 * ID, else the Wi-Fi MAC address, else an empty string.
 */
package com.zenravio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Random;

public class Utils {
	
	/**
	 * get random number
	 */

	public static int getRandomNumber()
	{
		// Yields 0 to 49999; callers use it as a notification id, so two equal draws make one
		// notification replace the other.
		return new Random().nextInt(50000);
	}
	
	/**
	 * get last best location
	 */
	
	public static Location getLastBestLocation(LocationManager mLocationManager){
		Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		long GPSLocationTime = 0;
		if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

		long NetLocationTime = 0;

		if (null != locationNet) {
			NetLocationTime = locationNet.getTime();
		}

		// GPS wins only when strictly newer: GPS at 1000 ms and network at 900 gives 100 > 0, so
		// GPS is returned; a missing fix counts as time 0, and with both missing null is returned.
		if ( 0 < GPSLocationTime - NetLocationTime ) {
			return locationGPS;
		}
		else {
			return locationNet;
		}
	}
	
	
	@SuppressLint("NewApi") public static String getUniqueId(WifiManager wifiMan,Context context)
	{
		
		String macAdd = null;

		// try to use device internal key		
		try
		{
			macAdd = Settings.Secure.getString(context.getContentResolver(),
		             Settings.Secure.ANDROID_ID);
			if(macAdd == null || macAdd.trim().isEmpty()) 
				macAdd = null;
			else
				return macAdd;
		}
		catch(Exception ex){}
		
		// try to retrieve wifi Mac Address
		try
		{
	       WifiInfo wifiInfo = wifiMan.getConnectionInfo();
	       if(wifiInfo != null) macAdd = wifiInfo.getMacAddress();
	       if(macAdd != null && !macAdd.isEmpty()) return macAdd;
		}
		catch(Exception ex){}
		
        return "";
	}
}
