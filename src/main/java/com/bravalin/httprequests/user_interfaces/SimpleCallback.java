/*
 * Receives the response text and status code, for both success and error results.
 */
package com.bravalin.httprequests.user_interfaces;

public abstract class SimpleCallback
{
	public abstract void call(String response, int code);
}
