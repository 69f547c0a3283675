/*
 * Downloads the notification feed for one device key as a single string, appending the key to url
 * as a query parameter.
 */
package com.zenravio;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class TravelFinderNotification {
	
	public String url = "http://www.transit-share.example/TravelFinder/notifications.html?";
	private String deviceKey = "";
	
	public TravelFinderNotification(){}
	
	public TravelFinderNotification(String deviceKey){ this.deviceKey = deviceKey; }
	
	/**
	 * Fetch the notification entries from the web page
	 */
	public String fetchNotifications() throws Exception
	{
		Scanner scanner = null;
		StringBuilder webPageContent = new StringBuilder("");
		try {
			 URLConnection urlc = new URL(url + "deviceKey=" + deviceKey).openConnection();
			 scanner = new Scanner(urlc.getInputStream());
			 scanner.useDelimiter("###########");
			 // Pieces are re-joined without the delimiter, so its runs vanish from the result; any
			 // failure returns whatever was read so far, possibly an empty string.
			 while(scanner.hasNext())
				webPageContent.append(scanner.next());
		}
		catch(Exception e){}
		finally
		{
			if(scanner != null) scanner.close();
		}
		return webPageContent.toString();
	}
}
