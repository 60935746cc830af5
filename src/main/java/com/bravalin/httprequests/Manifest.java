/*
 * Holds one permission name string as a nested constant.
 */
package com.bravalin.httprequests;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.talritix.taxiuz.permission.C2D_MESSAGE";
	}
}
