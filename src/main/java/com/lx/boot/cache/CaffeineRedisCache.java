/*
 * Puts Redis behind the inherited cache API, with a Caffeine store kept in step by Lettuce
 * client-side caching. Reads go through the caching frontend, which answers from the local store
 * and falls back to a Redis GET, while writes and deletes go straight to Redis, whose tracking
 * invalidations then clear stale local copies. The constructor builds the client and opens the
 * connection through reconnect; after startup, run may start a thread that reopens a closed
 * connection at a fixed interval. The request counter runs as a Lua script, so instances sharing
 * the server share the count.
 */
package com.lx.boot.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lx.annotation.Note;
import com.lx.boot.cache.codec.SerializedObjectCodec;
import com.lx.constant.DefaultRedisConstant.RedisPrefix;
import com.lx.util.LX;

import io.lettuce.core.RedisClient;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.TrackingArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.support.caching.CacheAccessor;
import io.lettuce.core.support.caching.CacheFrontend;
import io.lettuce.core.support.caching.ClientSideCaching;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.lang.Nullable;

/**
 * 使用caffeine和redis实现的cache
 */
@SuppressWarnings("all")
public class CaffeineRedisCache extends CaffeineCache implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(CaffeineRedisCache.class);
    private RedisClient redisClient;
    private StatefulRedisConnection<String, Object> connection;
    private RedisCommands<String, Object> redisCommands;
    private CacheFrontend<String, Object> frontend;
    /**
     * Local store filled and cleared by CaffeineCacheAccessor, separate from the parent's private
     * store, which no overridden method here touches; entries also drop out caffeineTimeout
     * seconds after their write.
     */
    private final Cache<Object, Object> CAFFEINE;

    public CaffeineRedisCache(CaffeineRedisCacheProperties caffeineRedisCacheProperties) {
        this(caffeineRedisCacheProperties, true);
    }

    public CaffeineRedisCache(CaffeineRedisCacheProperties caffeineRedisCacheProperties, boolean allowNullValues) {
        super(caffeineRedisCacheProperties, allowNullValues);
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        redisStandaloneConfiguration.setUsername(caffeineRedisCacheProperties.getUsername());
        redisStandaloneConfiguration.setDatabase(caffeineRedisCacheProperties.getDatabase());
        redisStandaloneConfiguration.setHostName(caffeineRedisCacheProperties.getHost());
        redisStandaloneConfiguration.setPort(caffeineRedisCacheProperties.getPort());
        redisStandaloneConfiguration.setPassword(RedisPassword.of(caffeineRedisCacheProperties.getPassword()));
        LettuceClientConfiguration.LettuceClientConfigurationBuilder lettuceClientConfigurationBuilder = LettuceClientConfiguration.builder();
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisStandaloneConfiguration, lettuceClientConfigurationBuilder.build());
        // afterPropertiesSet creates the underlying Lettuce client, so getNativeClient only has a
        // client to return after this call.
        lettuceConnectionFactory.afterPropertiesSet();
        this.redisClient = (RedisClient) lettuceConnectionFactory.getNativeClient();
        this.CAFFEINE = Caffeine.newBuilder()
                .expireAfterWrite(caffeineRedisCacheProperties.getCaffeineTimeout(), TimeUnit.SECONDS)
                .initialCapacity(caffeineRedisCacheProperties.getCaffeineInitialCapacity())
                .maximumSize(caffeineRedisCacheProperties.getCaffeineMaximumSize())
                .build();
        // Runs last because it needs redisClient; a failure here aborts construction.
        reconnect();
    }

    @Override
    protected Object lookup(Object key) {
        // Keys are held in Redis and locally with the getKey prefix; a key absent from both
        // returns null, which the parent treats as a miss.
        return frontend.get(getKey(key));
    }

    /**
     * 向redis里添加记录
     */
    @Override
    public void put(Object key, @Nullable Object value, long timeout, TimeUnit timeUnit) {
        // The Redis TTL is whole seconds: 90 MINUTES becomes 5400, and finer units truncate, so
        // 1500 MILLISECONDS becomes 1. The local copy is not written here; it is refetched on the
        // next read after the tracking invalidation.
        redisCommands.setex(getKey(key), timeUnit.toSeconds(timeout), toStoreValue(value));
    }

    @Override
    public void evict(Object key) {
        CAFFEINE.invalidate(getKey(key));
        // The local entry goes first, and the Redis delete then notifies every tracking client,
        // this one included.
        redisCommands.del(getKey(key));
    }

    @Note("时长内累计调用次数是否超出")
    @Override
    public boolean allowAccessTo(String key, long limit, long time, TimeUnit timeUnit) {
        // The script runs atomically in Redis, so the count holds across instances. The first call
        // in a window sets the expiry to time, in seconds. Once the count exceeds limit, later calls
        // return the remaining ttl. With limit 3, calls one to three return 0 and the fourth is
        // denied. Denied calls still increment the counter.
        String lua = "local limit = tonumber(ARGV[1]);" +
                "local time = tonumber(ARGV[2]);" +
                "local ttl = redis.call(\"ttl\",KEYS[1]);" +
                "local incr = redis.call(\"incr\",KEYS[1]);" +
                "if (ttl > 0) then " +
                "if incr > limit then return ttl;" +
                "end;" +
                "else " +
                "redis.call(\"expire\",KEYS[1],ARGV[2]);" +
                "end;return 0;";
        // Prefixed once here because the script is run directly rather than through get and put.
        key = getKey(RedisPrefix.NUMBER_OF_LIMIT + key);
        // SCRIPT LOAD returns the script's SHA1 digest, which EVALSHA then names; the load is
        // repeated on every call.
        String sha = redisCommands.scriptLoad(lua);
        // The window is sent in whole seconds, e.g. 2 MINUTES as 120; a 0 result means allowed,
        // and any other value is the remaining TTL.
        long result = (Long) redisCommands.evalsha(sha, ScriptOutputType.INTEGER, new String[]{key}, String.valueOf(limit), String.valueOf(timeUnit.toSeconds(time)));
        return result == 0;
    }

    @Override
    public void run(String... args) throws Exception {
        // A configured 500 comes back as 1000, and 0 or less skips the thread; see
        // getRealHeartbeatCheckTime.
        long heartbeatCheckTime = caffeineRedisCacheProperties.getRealHeartbeatCheckTime();
        if (heartbeatCheckTime <= 0) return;
        // The loop never ends and logs each reconnect failure before sleeping, so an outage is
        // retried every interval.
        new Thread(() -> {
            while (true) {
                try {
                    reconnect();
                } catch (Exception e) {
                    log.error("caffeineRedis断线重连失败!", e);
                }
                LX.sleep(heartbeatCheckTime);
            }
        }).start();
    }

    @Note("断线重连,初始化参数")
    private void reconnect() {
        // An open connection is kept as is; only a closed one is discarded and rebuilt, which also
        // rebuilds redisCommands and frontend on the new connection.
        if (connection != null) {
            if (connection.isOpen()) {
                return;
            }
            connection.close();
            connection = null;
        }
        connection = redisClient.connect(new SerializedObjectCodec());
        redisCommands = connection.sync();
        try {
            // Client-side tracking needs the RESP3 protocol of Redis 6 or later, hence the version
            // hint; the failure is rethrown unchecked.
            frontend = ClientSideCaching.enable(new CaffeineCacheAccessor(), connection, TrackingArgs.Builder.enabled());
        } catch (Exception e) {
            log.error("redis连接失败,请检查redis版本是否为6及以上!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Bridges Lettuce's client-side cache to the local Caffeine store: values fetched by the
     * frontend are put here, and keys Redis invalidates are evicted here.
     */
    @Note("将redis数据转换为Caffeine数据")
    private class CaffeineCacheAccessor implements CacheAccessor {
        @Override
        public Object get(Object key) {
            return CAFFEINE.getIfPresent(key);
        }

        @Override
        public void put(Object key, Object value) {
            CAFFEINE.put(key, value);
        }

        @Override
        public void evict(Object key) {
            CAFFEINE.invalidate(key);
        }
    }

}
