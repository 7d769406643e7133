/*
 * Serves one shared cache for every name: getCache ignores the requested name and returns the
 * instance given at construction, while getCacheNames reports only DEFAULT.
 */
package com.lx.boot.cache;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class CaffeineRedisCacheManager implements CacheManager {

    private Cache cache;

    public CaffeineRedisCacheManager(Cache cache) {
        this.cache = cache;
    }

    @Override
    public Cache getCache(String name) {
        return this.cache;
    }

    @Override
    public Collection<String> getCacheNames() {
        return Arrays.asList("DEFAULT");
    }
}
