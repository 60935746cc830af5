/*
 * Static helpers that read app and device state through the contexts returned by Bean: version
 * label, telephony device ID, network connectivity and the screen class named by a string
 * resource.
 */
package com.smart.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.smart.tools.utils.Bean;

public class Device 
{	
	/**
	 * App exit
	 */
	public static void closeApp(){
		// Asks the runtime to run finalizers at shutdown before exit(0) ends the process.
		System.runFinalizersOnExit(true);
		System.exit(0);
	}
	
	/**
	 * Get App version
	 */	
	public static String appVersion(){
		String app_ver = "N/A";
		
		try {
			String packageName = Bean.context().getPackageName();
			if (packageName != null) {
				PackageManager packageManager = Bean.context().getPackageManager();
				if (packageManager != null) {
					PackageInfo info = packageManager.getPackageInfo(packageName, 0);
					app_ver = info.versionName;
				}
			}
			
			// This runs whenever no exception is thrown, so a null package name or manager still
			// yields "Android vN/A"; a NameNotFoundException skips the prefix and gives "Android
			// N/A".
			app_ver = "v" + app_ver;		
		} 
		catch (PackageManager.NameNotFoundException e) {
			//Nothing
		}

		return "Android " + app_ver;
	}
	
	/**
	 * Get Device ID
	 * @return return device ID
	 */
	public static String ID()
	{
		TelephonyManager telephonyManager =	(TelephonyManager) Bean.context().getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Chic internet connect or not 
	 * @return return true if connected,return false unless
	 */
	public static boolean isOnline()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager)Bean.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    
	    // A null result means there is no active network, which counts as offline.
	    return (activeNetInfo != null && activeNetInfo.isConnected());
	}
	
	public static boolean isPhone(){
		// All three screen checks compare the same resource string, so at most one of them is
		// true.
		return Bean.appContext().getResources().getString(R.string.screen_type).equals("phone");
	}
	
	public static boolean is7inch(){
		return Bean.appContext().getResources().getString(R.string.screen_type).equals("7-inch-tablet");
	}
	
	public static boolean is10inch(){
		return Bean.appContext().getResources().getString(R.string.screen_type).equals("10-inch-tablet");
	}
}
