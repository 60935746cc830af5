/*
 * Success callback: callInBackground reads the body on the worker thread, and then call receives
 * the code on the main thread.
 */
package com.bravalin.httprequests.user_interfaces;

import java.io.InputStream;

public abstract class StreamCallback
{
	public abstract void callInBackground(InputStream is, int code);

	public abstract void call(int code);

}
