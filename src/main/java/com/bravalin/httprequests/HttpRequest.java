/*
 * Builds an HTTP request through chained setters; send() then runs it on a background AsyncTask
 * and delivers the outcome to callbacks on the main thread. In the background, init configures the
 * connection, sendData writes any body, validate rejects a redirect to another host, and the body
 * is either streamed to a StreamCallback or wrapped in an HttpResponse. Any throwable becomes an
 * HttpResponse with a negative code, so send itself never reports exceptions to the caller.
 * onPostExecute chooses the success or error path and always calls complete last. All setters
 * should be called before send, because the task reads the fields when it runs.
 */
package com.bravalin.httprequests;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bravalin.httprequests.exceptions.NetworkAuthException;
import com.bravalin.httprequests.user_interfaces.CompleteCallback;
import com.bravalin.httprequests.user_interfaces.SimpleCallback;
import com.bravalin.httprequests.user_interfaces.StreamCallback;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest
{
	/**
	 * Milliseconds, used by init for both the connect and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 40000;
	
	public static enum Method { GET, PUT, DELETE, POST };
	
	private URL url;
	private String method;
	private Proxy proxy = Proxy.NO_PROXY;
	private int timeout = DEFAULT_TIMEOUT;
	/**
	 * Null until set; sendData replaces null with application/json before writing an object body,
	 * and that value then stays on this request for later sends.
	 */
	private String contentType;
	private Map<String, String> headers = new HashMap<String, String>();
	
	private SimpleCallback simpleSuccess;
	private SimpleCallback error;
	private StreamCallback streamSuccess;
	private CompleteCallback complete;
	
	/**
	 * Request body: an InputStream is copied raw, any other object is serialized by sendData, and
	 * null sends no body at all.
	 */
	private Object data;
	
	private Gson parser = new Gson();
	
	/**
	 * A malformed address throws an unchecked wrapper right here, so the failure shows at the call
	 * site rather than inside send.
	 */
	public HttpRequest url(String url)
	{
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) { throw new RuntimeException(e); }
		return this;
	}
	
	public HttpRequest method(Method method)
	{
		this.method = method.toString();
		return this;
	}
	
	public HttpRequest data(Object data)
	{
		this.data = data;
		return this;
	}
	
	/**
	 * A later call with the same key replaces the earlier value; init applies these after its own
	 * Connection header, so a caller can override it.
	 */
	public HttpRequest header(String key, String value) {
		headers.put(key, value);
		return this;
	}
	
	public HttpRequest timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
	
	
	public HttpRequest proxy(Proxy proxy) {
		this.proxy = proxy;
		return this;
	}
	
	public HttpRequest contentType(String contentType) {
		this.contentType = contentType;
		return this;
	}
	
	/**
	 * The two success overloads exclude each other: setting one clears the other, so at most one
	 * success style is active.
	 */
	public HttpRequest success(SimpleCallback success) {
		streamSuccess = null;
		simpleSuccess = success;
		return this;
	}
	
	public HttpRequest success(StreamCallback success) {
		simpleSuccess = null;
		streamSuccess = success;
		return this;
	}
	
	public HttpRequest complete(CompleteCallback complete) {
		this.complete = complete;
		return this;
	}
	
	public HttpRequest error(SimpleCallback error) {
		this.error = error;
		return this;
	}
	
	
	
	public int getTimeout() { return timeout; }
	
	public String getMethod() { return method; }
	
	public Object getData() { return data; }
	
	public SimpleCallback getSimpleSuccess() { return simpleSuccess; }
	
	public StreamCallback getStreamSuccess() { return streamSuccess; }
	
	public SimpleCallback getError() { return error; }
	
	public CompleteCallback getComplete() { return complete; }
	
	public String getHeader(String key) { return headers.get(key); }
	
	public String getContentType() { return contentType; }
	
	public URL getUrl() { return url; }



	/**
	 * Negative codes mark failures that have no HTTP status; onPostExecute sends every code
	 * outside 1 to 399 to the error callback, so these always end up there.
	 */
	public static final int RESPONSE_CODE_UNKNOWN = -1;
	public static final int RESPONSE_CODE_TIMEOUT = -2;
	public static final int RESPONSE_CODE_UNRESOLVED_HOST = -3;
	public static final int RESPONSE_CODE_NO_AUTH_CHALLENGE = -4;

	public void send()
	{
		AsyncTask<Void, Void, HttpResponse> task = new AsyncTask<Void, Void, HttpResponse>() {
			
			@Override
			protected HttpResponse doInBackground(Void... arg) {
				HttpURLConnection conn = null;
				HttpResponse response;
				int responseCode;
				
				try{
					conn = (HttpURLConnection) url.openConnection(proxy);
					init(conn);//Setup parameteres method, timeout, headers
					sendData(conn);
					validate(conn);
					// With a stream callback and a status below 400, the body is consumed here on
					// the worker thread and the response carries only the code, with no data.
					if(needSuccessStream(conn)){
						callSuccessInBackground(conn);
						response = new HttpResponse(null, conn.getResponseCode());
					} else {
						response = new HttpResponse(conn);
					}
				}catch (Throwable e) {
					String msg = "Instance: " + e + ".\nMsg: " + e.getMessage() + ".\n";
					Log.e("HttpRequests", "\nError on " + url + ".\n" + msg + "\n");
					// A timeout gives -2 and a DNS failure gives -3. An IOException whose message
					// contains no authentication, in any case, gives -4. Everything else gives -1,
					// including NetworkAuthException from validate and a null url.
					if(e instanceof SocketTimeoutException){
						responseCode = RESPONSE_CODE_TIMEOUT;
					} else if(e instanceof UnknownHostException){
						responseCode = RESPONSE_CODE_UNRESOLVED_HOST;
					} else if(e instanceof IOException && e.getMessage() != null && e.getMessage().toLowerCase().contains("no authentication")) {
						responseCode = RESPONSE_CODE_NO_AUTH_CHALLENGE;
					} else {
						responseCode = RESPONSE_CODE_UNKNOWN;
					}
					response = new HttpResponse(msg, responseCode);
				} finally {
					// Runs on both success and failure, so a stream callback must be done with the
					// stream before callInBackground returns.
					if(conn != null) conn.disconnect();

				}
				return response;
			}
			
			@Override
			protected void onPostExecute(HttpResponse response) {
				// Example: 200 or 302 reaches success, while 404 or -2 reaches error; complete
				// runs afterwards in every case.
				if(response.getCode() < 400 && response.getCode() > 0){
					callSuccess(response);
				} else {
					callError(response);
				}
				callComplete(response);
			}
		};

		executeAsyncTask(task);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// is chosen to let requests run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			asyncTask.execute(params);
	}
	
	private void callSuccessInBackground(HttpURLConnection conn) throws IOException{
		
		// The stream is closed only when callInBackground returns normally; if it throws, closing
		// is left to the disconnect in send's finally block.
		InputStream is = conn.getInputStream();
		streamSuccess.callInBackground(is, conn.getResponseCode());
		is.close();
	}
	
	private boolean needSuccessStream(HttpURLConnection conn) throws IOException{
		return conn.getResponseCode() < 400 && streamSuccess != null;
	}
	
	/**
	 * Runs on the main thread. A stream callback gets only the code here, because its body was
	 * already consumed in callSuccessInBackground.
	 */
	private void callSuccess(HttpResponse response){
		if(simpleSuccess != null){
			simpleSuccess.call(response.getData(), response.getCode());
		
		} else if(streamSuccess != null) {
			streamSuccess.call(response.getCode());
		}
	}
	
	private void callError(HttpResponse response){
		if(error != null){//if Simple error callback is not null 
			error.call(response.getData(), response.getCode());
		}
	}
	
	private void callComplete(HttpResponse response){
		if(complete != null) complete.call(response.getCode());
	}
	
	private void validate(HttpURLConnection connection) throws IOException
	{
		// Reading the response code follows any redirect, so the host below is the final one.
		connection.getResponseCode();
		// A redirect to another host throws NetworkAuthException, which send turns into
		// RESPONSE_CODE_UNKNOWN; a redirect to the same host passes.
		if (!url.getHost().equals(connection.getURL().getHost()))
		{
			throw new NetworkAuthException();
		}
	}
	
	
	private void sendData(HttpURLConnection conn) throws IOException
	{
		if (data == null){
			return;
		}
		if (contentType == null) {
			contentType = "application/json";
		}
		OutputStream os = null;
		try {
			// Stream bodies are copied in 64 KB chunks until read returns -1, and this branch sets
			// no Content-Type header; header() can supply one.
			if (data instanceof InputStream) {
				int len;
				byte[] buff = new byte[64 * 1024];
				conn.setDoOutput(true);
				os = conn.getOutputStream();
				while ((len = ((InputStream) data).read(buff)) != -1) {
					os.write(buff, 0, len);
				}
			} else {

				Log.i("HttpRequests", "\nTRY SEND to " + url + " some data. 1");

				conn.setRequestProperty("Content-Type", contentType);

				Log.i("HttpRequests", "\nTRY SEND to " + url + " some data. 2");

				conn.setDoOutput(true);

				Log.i("HttpRequests", "\nTRY SEND to " + url + " some data. 3");

				os = conn.getOutputStream();

				Log.i("HttpRequests", "\nTRY SEND to " + url + " some data. 4");

				OutputStreamWriter writer = new OutputStreamWriter(os);

				Log.i("HttpRequests", "\nTRY SEND to " + url + " some data. 5");

				String dataStr;
				// Only an exact match counts: application/json; charset=utf-8 is not equal, so
				// such data is sent through toString instead of Gson.
				if (contentType.equals("application/json")) {
					dataStr = parser.toJson(data);
				} else {
					dataStr = data.toString();
				}

				Log.d("HttpRequests", "\nSEND to " + url + ": " + dataStr);

				writer.write(dataStr);
				writer.flush();
			}
		} finally {
			// Runs even when writing fails, so the stream is closed before the exception reaches
			// send's catch.
			if(os != null){
				os.flush();
				os.close();
			}
		}
	}
	
	
	/**
	 * Must run before sendData, because the request method and properties can only be set before
	 * the connection's output stream is opened.
	 */
	private void init(HttpURLConnection conn) throws ProtocolException
	{
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		// Connection: close asks the server to close the connection after the response; headers
		// from header() are set afterwards and take precedence.
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			conn.setRequestProperty("Connection", "close");
		}
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}		
	}
}
