/*
 * Turns a URL, method, body and expected response type into an HttpRequest whose library callbacks
 * log each outcome and forward it to the app's Callback objects. It only builds the request; the
 * caller sends it, normally by handing it to RequestQueue, which wraps the complete callback set
 * here. Any of the three app callbacks may be null, and the matching step then only logs.
 */
package com.talritix.xtaxi.api;

import com.bravalin.httprequests.HttpRequest;
import com.bravalin.httprequests.user_interfaces.CompleteCallback;
import com.bravalin.httprequests.user_interfaces.SimpleCallback;
import com.google.gson.Gson;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.loggers.Logger;

public class RequestCollector {

    private Gson serializer = new Gson();
    private Logger log;

    /**
     * The owning API passes its own Logger, so request lines are logged through that API's logger.
     */
    RequestCollector(Logger log){
        this.log = log;
    }

    public HttpRequest collect(String url, HttpRequest.Method method, Object data, Class responseType, Callback success, Callback error, Callback complete){
        return new HttpRequest()
                .url(url)
                .method(method)
                .data(data)
                .success(new SimpleCallback() {
                    @Override
                    public void call(String responseData, int responseCode) {
                        log.d("Success on "+url+": \nCode: "+responseCode+"\n Data: "+responseData);
                        if(success != null) {
                            // The JSON body is parsed with Gson only when there is a body and a
                            // real type. For example, Order.class with an order JSON string gives
                            // an Order. A null type (cancelOrder, acceptOffer) or void.class gives
                            // null, and success still gets the response code as its second
                            // argument.
                            Object o = (responseData != null && responseType != null && !responseType.equals(void.class)) ? serializer.fromJson(responseData, responseType) : null;
                            success.call(o, responseCode);
                        }
                    }
                })
                .error(new SimpleCallback() {
                    @Override
                    public void call(String responseData, int responseCode) {
                        log.e("Error on "+url+": \nCode: "+responseCode+"\n Message: "+responseData);
                        if(error != null)
                            error.call(responseData, responseCode);
                    }
                })
                .complete(new CompleteCallback() {
                    @Override
                    public void call(int responseCode) {
                        log.v("Complete on "+url+"\n\n");
                        if(complete != null)
                            complete.call();
                    }
                });
    }
}
