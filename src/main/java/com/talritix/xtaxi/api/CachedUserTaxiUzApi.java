package com.talritix.xtaxi.api;

import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.caches.Cache;
import com.talritix.xtaxi.callbacks.CacheCallback;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.json_models.Cities;

/**
 * Serves cities from the cache when an entry exists, otherwise fetches them and stores the result.
 */
public class CachedUserTaxiUzApi extends UserTaxiUzApi {

    private static final String CITIES_KEY =        BaseApp.class.getSimpleName() + "_cached_cities";
    private static final String PREFIXES_KEY =      BaseApp.class.getSimpleName() + "_cached_prefixes";

    private Cache cache;

    public CachedUserTaxiUzApi(RequestQueue requestQueue, Cache cache) {
        super(requestQueue);
        this.cache = cache;
    }

    @Override
    public void getCities(final Callback success, Callback error, Callback complete) {
        if(cache.contain(CITIES_KEY)){
            // On a cache hit success and then complete are called; error never fires on this path.
            success.call(cache.getJsonSerializableData(CITIES_KEY, Cities.class));
            if(complete != null)
                complete.call();
            // refresh the cached cities in the background once they are older than two hours
            if(System.currentTimeMillis() - cache.getTimestamp(CITIES_KEY) > 7200000){
                // The refresh passes no error or complete callbacks, so the caller never hears of
                // it; CacheCallback only stores the new data.
                super.getCities(new CacheCallback(CITIES_KEY, cache), null, null);
            }
        } else {
            super.getCities(new CacheCallback(CITIES_KEY, cache){
                @Override
                public void call(Object... args) {
                    // The response is stored first and then the same arguments go to the caller.
                    super.call(args);
                    success.call(args);
                }
            }, error, complete);
        }
    }
}
