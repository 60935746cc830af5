/*
 * Unchecked exception that validate throws when a redirect lands on a different host.
 */
package com.bravalin.httprequests.exceptions;

public class NetworkAuthException extends RuntimeException
{
}
