/*
 * Builds a Nominatim reverse-geocoding request for a latitude/longitude pair and puts it on the
 * shared RequestQueue, so it runs in turn with the app's other requests. RequestCollector parses
 * the JSON reply into a GeocodeResponse before the success callback gets it. The shorter overload
 * asks for English results.
 */
package com.talritix.xtaxi.api;

import com.bravalin.httprequests.HttpRequest;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.json_models.osm.GeocodeResponse;
import com.talritix.xtaxi.loggers.Logger;

public class OsmApi {

    private Logger log = new Logger(OsmApi.class);
    private RequestQueue queue;
    private RequestCollector collector;

    public OsmApi(RequestQueue q){
        queue = q;
        collector = new RequestCollector(log);
    }

    public void reverseGeocode(double lat, double lng, String lang, Callback success, Callback error, Callback complete) {
        String url = "http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat
                +"&lon="+lng
                +"&addressdetails=18"
                +"&accept-language="+lang;
        log.d("Send request: "+url);
        HttpRequest request = collector.collect(url, HttpRequest.Method.GET, null, GeocodeResponse.class, success, error, complete);
        queue.add(request);
    }

    public void reverseGeocode(double lat, double lng, Callback success, Callback error, Callback complete) {
        // Same request with accept-language fixed to "en".
        reverseGeocode(lat, lng, "en", success, error, complete);
    }
}
