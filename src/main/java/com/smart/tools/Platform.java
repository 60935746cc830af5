/*
 * Reports the platform API level and whether it is Honeycomb or newer.
 */
package com.smart.tools;

import android.os.Build;

public class Platform 
{
	public static int version()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean isV11OrOld()
	{	
		return version() >= Build.VERSION_CODES.HONEYCOMB;	
	}
}
