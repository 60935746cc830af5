/*
 * Receives the final response code after the success or error handling has finished.
 */
package com.bravalin.httprequests.user_interfaces;

public interface CompleteCallback
{
	public void call(int code);
}
