/*
 * A Callback that saves its first argument, such as an API result's data, into a Cache under a key
 * fixed at construction.
 */
package com.talritix.xtaxi.callbacks;

import com.talritix.xtaxi.caches.Cache;

/**
 * Stores the result (args[0]) in the cache under the given key.
 */
public class CacheCallback implements Callback
{
    private String key;
    private Cache cache;

    public CacheCallback(String key, Cache cache)
    {
        this.key = key;
        this.cache = cache;
    }

    @Override
    public void call(Object... args)
    {
        // Needs at least one argument; a call with none throws ArrayIndexOutOfBoundsException.
        cache.put(key, args[0]);
    }
}
