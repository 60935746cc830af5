/*
 * Client for the taxi server's REST API. Each method builds a URL under api_url, logs it, lets
 * RequestCollector wrap the callbacks with the expected response type, and adds the request to the
 * shared RequestQueue. Calls return at once; results arrive later through success, error and
 * complete, one request at a time in queue order. Most requests go in at MEDIUM priority with no
 * tag; createOrder carries a tag, and the AuthData login goes in at HIGH priority.
 */
package com.talritix.xtaxi.api;

import android.net.Uri;

import com.bravalin.httprequests.HttpRequest;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.json_models.AuthResult;
import com.talritix.xtaxi.json_models.Car;
import com.talritix.xtaxi.json_models.Cities;
import com.talritix.xtaxi.json_models.Company;
import com.talritix.xtaxi.json_models.Offer;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.json_models.Prefixes;
import com.talritix.xtaxi.json_models.PriceType;
import com.talritix.xtaxi.json_models.Review;
import com.talritix.xtaxi.json_models.ServerTimeResponse;
import com.talritix.xtaxi.loggers.Logger;

public class UserTaxiUzApi {

    /**
     * Public and not final: each method reads it when called, so changing it redirects every later
     * request.
     */
    public static String api_url = BaseApp.SERVER_URL+"/api";

    private Logger log;
    private RequestQueue queue;
    private RequestCollector collector;

    /**
     * Every request of this instance goes into the given queue. The collector logs through this
     * class's logger.
     */
    public UserTaxiUzApi(RequestQueue requestQueue){
        queue = requestQueue;
        log = new Logger(UserTaxiUzApi.class);
        collector = new RequestCollector(log);
    }

    /**
     * Gives callers the shared queue, for example to repeat the running request.
     */
    public RequestQueue getQueue(){
        return queue;
    }

    public void getServerTime(Long time, Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/time";
        log.d("Send request: "+url+"\n Data: "+time);
        // The Long is passed as the POST body; the reply is parsed into ServerTimeResponse.
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, time, ServerTimeResponse.class, success, error, complete);
        queue.add(request);
    }

    public void getPriceTypes(Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/prices/types";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, PriceType[].class, success, error, complete);
        queue.add(request);
    }

    public void auth(String name, String pass, Callback success, Callback error, Callback complete){
        String url = api_url+"/auth";
        log.d("Send request: "+url+"\n Data: "+name);
        // Form body: Uri.encode percent-escapes both values, so "a&b" becomes "a%26b" and cannot
        // split a field. Only the name is written to the log.
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, "username="+Uri.encode(name)+"&password="+Uri.encode(pass), Void.class, success, error, complete);
        // Set after collect and before queueing, because collect sets no content type.
        request.contentType("application/x-www-form-urlencoded");
        queue.add(request);
    }

    public void getReviews(int carId, Callback success, Callback error, Callback complete){
        // Same URL and response type as viewCarReviews.
        String url = api_url+"/v1/cars/"+carId+"/reviews";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Review[].class, success, error, complete);
        queue.add(request);
    }

    public void getCompanies(Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/companies";
        log.d("Send request: "+url);
        // Same request as listCompanies.
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Company[].class, success, error, complete);
        queue.add(request);
    }

    public void getAvailableCars(Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/cars/available";
        log.d("Send request: "+url);
        // Uses the v2 path, while getCars below uses v1; both parse into Car[].
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Car[].class, success, error, complete);
        queue.add(request);
    }

    public void getCars(Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/cars";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Car[].class, success, error, complete);
        queue.add(request);
    }

    public void getCities( Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/cities";
        log.d("Send request: "+url);
        // CachedUserTaxiUzApi overrides this to answer from its cache first.
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Cities.class, success, error, complete);
        queue.add(request);
    }

    public void createOrder(Order data, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/orders";
        log.d("Send request: "+url+"\n data: "+data);
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, data, Order.class, success, error, complete);
        // Default MEDIUM priority; the tag only labels the task in queue logs.
        queue.add(request, "createOrder");
    }

    public void getCurrentOrder(Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/orders/current";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Order.class, success, error, complete);
        queue.add(request);
    }

    public void cancelOrder(int order_id, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/orders/"+order_id+"/cancel";
        log.d("Send request: "+url);
        // No response type, so success receives null and the response code.
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, null, null, success, error, complete);
        queue.add(request);
    }

    public void listOrderOffers(int order_id, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/orders/"+order_id+"/offers";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Offer[].class, success, error, complete);
        queue.add(request);
    }

    public void acceptOffer(int order_id, int offer_id, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/orders/"+order_id+"/accept/"+offer_id;
        log.d("Send request: "+url);
        // Like cancelOrder, success gets only the response code.
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, null, null, success, error, complete);
        queue.add(request);
    }

    public void listCompanies(Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/companies";
        log.d("Send request: "+url);
        // Same URL and type as getCompanies.
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Company[].class, success, error, complete);
        queue.add(request);
    }

    public void getCompanyById(int company_id, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/companies/"+company_id;
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Company.class, success, error, complete);
        queue.add(request);
    }

    public void viewCarReviews(int carId, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/cars/"+carId+"/reviews";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Review[].class, success, error, complete);
        queue.add(request);
    }

    public void createUpdateReview(int orderId, Review reviewData, Callback success, Callback error, Callback complete){
        String url = api_url+"/v1/orders/"+orderId+"/review";
        // reviewData must be non-null, since toString is called on it before the request is built.
        log.d("Send request: "+url+"\n data: "+reviewData.toString());
        // Sends the Review as the POST body; with a null response type nothing is parsed.
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, reviewData, null, success, error, complete);
        queue.add(request);
    }

    public void getPrefixes(Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/prefixes";
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, Prefixes.class, success, error, complete);
        queue.add(request);
    }

    /**
     * Overload of the form-based auth: it posts an AuthData object to the v2 path and parses an
     * AuthResult.
     */
    public void auth(AuthData data, Callback success, Callback error, Callback complete){
        String url = api_url+"/v2/auth";
        log.d("Send request: "+url+"\n Data: "+data);
        HttpRequest request = collector.collect(url, HttpRequest.Method.POST, data, AuthResult.class, success, error, complete);
        // HIGH priority puts login ahead of waiting MEDIUM and LOW tasks, but the running request
        // still finishes first.
        queue.add(request, RequestQueue.Priority.HIGH, "auth");
    }

}
