/*
 * Implements a Spring cache held entirely in process memory by a Caffeine store in which each
 * entry carries its own time to live. Keys pass through getKey, and values pass through
 * toStoreValue and fromStoreValue, so a stored null can be told apart from a miss. The
 * loader-based get reads through lookup, runs the loader only on a miss and writes the result back
 * with a timeout. Subclasses override lookup, put and evict to move storage elsewhere.
 */
package com.lx.boot.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.lx.annotation.Note;
import com.lx.constant.DefaultRedisConstant.RedisPrefix;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.checkerframework.checker.index.qual.NonNegative;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.support.AbstractValueAdaptingCache;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CaffeineCache extends AbstractValueAdaptingCache {
    private static final Logger log = LoggerFactory.getLogger(CaffeineCache.class);

    protected CaffeineRedisCacheProperties caffeineRedisCacheProperties;
    private final Cache<Object, Object> CAFFEINE;

    public CaffeineCache(CaffeineRedisCacheProperties caffeineRedisCacheProperties) {
        this(caffeineRedisCacheProperties, true);
    }

    public CaffeineCache(CaffeineRedisCacheProperties caffeineRedisCacheProperties, boolean allowNullValues) {
        super(true);
        this.caffeineRedisCacheProperties = caffeineRedisCacheProperties;
        // Configuring a custom Expiry is what makes policy().expireVariably() present; without it
        // the timed put below would store nothing.
        CAFFEINE = Caffeine.newBuilder()
                .expireAfter(new CaffeineExpiry())
                .initialCapacity(caffeineRedisCacheProperties.getCaffeineInitialCapacity())
                .maximumSize(caffeineRedisCacheProperties.getCaffeineMaximumSize())
                .build();
    }

    @Override
    public String getName() {
        return "CAFFEINE_REDIS_CACHE:";
    }

    @Override
    public CaffeineCache getNativeCache() {
        return this;
    }

    // A null from lookup means absent, since stored nulls come back as the wrapper made by
    // toStoreValue; the loaded value is stored with the given timeout and unwrapped on return.
    public <T> T get(Object key, Callable<T> valueLoader, long timeout, TimeUnit timeUnit) {
        Object res = lookup(key);
        if (res == null) {
            res = new LoadFunction(valueLoader).apply(key);
            put(key, res, timeout, timeUnit);
        }
        return (T) fromStoreValue(res);
    }

    public <T> T get(Object key, Callable<T> valueLoader) {
        return get(key, valueLoader, caffeineRedisCacheProperties.getCaffeineTimeout(), TimeUnit.SECONDS);
    }

    protected Object lookup(Object key) {
        return CAFFEINE.getIfPresent(getKey(key));
    }

    @Override
    public void put(@NonNull Object key, @Nullable Object value) {
        put(key, value, caffeineRedisCacheProperties.getCaffeineTimeout(), TimeUnit.SECONDS);
    }

    public void put(Object key, @Nullable Object value, long timeout, TimeUnit timeUnit) {
        // The entry's lifetime is set per call, e.g. timeout 30 with SECONDS keeps it 30 seconds
        // from this write, replacing any earlier expiry for the key.
        CAFFEINE.policy().expireVariably().ifPresent(e -> e.put(getKey(key), toStoreValue(value), timeout, timeUnit));
    }

    @Override
    public void evict(Object key) {
        CAFFEINE.invalidate(getKey(key));
    }

    // Key 5 becomes CAFFEINE_REDIS_CACHE:5; lookup, put and evict all pass through here, so the
    // same raw key always lands on the same entry.
    @Note("拼接实际的key")
    protected String getKey(Object key) {
        return getName() + key;
    }


    @Override
    public void clear() {
        throw new RuntimeException("暂不支持清理全部key");
    }

    // Fixed window counter: the first call stores 1 with the window length, and later calls
    // increment in place, which leaves the expiry unchanged. With limit 3, calls one to three
    // return true and the fourth false until the entry expires. The key is prefixed here and again
    // inside get and put, consistently. Synchronized so check and increment cannot interleave
    // within this instance.
    @Note("时长内累计调用次数是否超出")
    public synchronized boolean allowAccessTo(String key, long limit, long time, TimeUnit timeUnit) {
        key = getKey(RedisPrefix.NUMBER_OF_LIMIT + key);
        AtomicInteger incr = get(key, AtomicInteger.class);
        if (incr == null) {
            put(key, new AtomicInteger(1), time, timeUnit);
        } else {
            if (incr.get() >= limit) return false;
            incr.addAndGet(1);
        }
        return true;
    }


    // Wraps the loader so its result is converted for storage and any exception surfaces as
    // ValueRetrievalException carrying the key.
    private class LoadFunction implements Function<Object, Object> {
        private final Callable<?> valueLoader;

        public LoadFunction(Callable<?> valueLoader) {
            Assert.notNull(valueLoader, "Callable must not be null");

            this.valueLoader = valueLoader;
        }

        @Override
        public Object apply(Object key) {
            try {
                return toStoreValue(this.valueLoader.call());
            } catch (Exception e) {
                throw new ValueRetrievalException(key, (Callable<Object>) this.valueLoader, e);
            }
        }
    }

    private class PutIfAbsentFunction implements Function<Object, Object> {

        @Nullable
        private final Object value;

        boolean called;

        public PutIfAbsentFunction(@Nullable Object value) {
            this.value = value;
        }

        @Override
        public Object apply(Object key) {
            this.called = true;
            return toStoreValue(this.value);
        }
    }


    // Reads and updates keep the current duration, so reading an entry never extends its life; the
    // creation value of 0 applies only to inserts made without a duration, which would expire at
    // once, while the timed put sets its own.
    private class CaffeineExpiry implements Expiry<Object, Object> {

        @Override
        public long expireAfterCreate(@NonNull Object key, @NonNull Object value, long currentTime) {
            return 0;
        }

        @Override
        public long expireAfterUpdate(@NonNull Object key, @NonNull Object value, long currentTime, @NonNegative long currentDuration) {
            return currentDuration;
        }

        @Override
        public long expireAfterRead(@NonNull Object key, @NonNull Object value, long currentTime, @NonNegative long currentDuration) {
            return currentDuration;
        }
    }

}
