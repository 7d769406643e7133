/*
 * Starts the app with server.cache.host set, so the cache bean is a CaffeineRedisCache, and builds
 * a second instance from the same properties to act as another node. It checks that values,
 * changes and evictions reach the other node, and that the call limit counts across both nodes. It
 * also checks that the cache works again after Redis drops its connection.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.cache.CaffeineCache;
import com.lx.boot.cache.CaffeineRedisCache;
import com.lx.boot.cache.CaffeineRedisCacheProperties;
import com.lx.boot.cache.util.CacheUtils;
import com.lx.util.LX;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApp.class, properties = {
        "server.cache.host=127.0.0.1", "server.cache.port=${REDIS_PORT:6379}", "server.cache.heartbeatCheckTime=500"})
class RedisCacheTest {

    @Autowired
    CaffeineCache cache;

    @Autowired
    CaffeineRedisCacheProperties properties;

    // Changes reach the other node's local copy asynchronously, so this polls up to 50 times at
    // 100 ms (about 5 s) before the final assertion.
    static void eventually(Object expected, Supplier<Object> actual) {
        for (int i = 0; i < 50 && !java.util.Objects.equals(expected, actual.get()); i++) {
            LX.sleep(100);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    void twoInstancesShareValuesChangesAndEvictions() {
        assertInstanceOf(CaffeineRedisCache.class, cache);
        CaffeineRedisCache other = new CaffeineRedisCache(properties);
        String key = LX.uuid32();
        CacheUtils.put(key, "v1", 1, TimeUnit.MINUTES);
        // The other node reads the value straight away, before any local copy of its own exists.
        assertEquals("v1", other.get(key).get());
        CacheUtils.put(key, new StringBuilder("v2"), 1, TimeUnit.MINUTES);
        // String.valueOf makes the StringBuilder comparable to the String.
        eventually("v2", () -> String.valueOf(other.get(key).get()));
        other.put(key, "v3", 1, TimeUnit.MINUTES);
        eventually("v3", () -> CacheUtils.get(key));
        other.evict(key);
        eventually(null, () -> CacheUtils.get(key));
    }

    @Test
    void callLimitIsSharedBetweenInstances() {
        CaffeineRedisCache other = new CaffeineRedisCache(properties);
        String key = LX.uuid32();
        // 2/1m means the same 2 calls per 60 seconds as the direct call: one call on each node
        // reaches 2, so both of the next calls are refused.
        assertTrue(CacheUtils.allowAccessByCallFrequency(key, "2/1m"));
        assertTrue(other.allowAccessTo(key, 2, 60, TimeUnit.SECONDS));
        assertFalse(CacheUtils.allowAccessByCallFrequency(key, "2/1m"));
        assertFalse(other.allowAccessTo(key, 2, 60, TimeUnit.SECONDS));
    }

    @Test
    void reconnectsAfterRedisDropsTheConnection() {
        String key = LX.uuid32();
        CacheUtils.put(key, "before", 1, TimeUnit.MINUTES);
        RedisClient client = RedisClient.create("redis://127.0.0.1:" + properties.getPort());
        try (StatefulRedisConnection<String, String> admin = client.connect()) {
            // Kills every normal client connection except this admin one, dropping the cache's
            // connection; the 1500 ms sleep then gives the 500 ms heartbeat check time to
            // reconnect.
            admin.sync().clientKill(io.lettuce.core.KillArgs.Builder.typeNormal().skipme(true));
        } finally {
            client.shutdown();
        }
        LX.sleep(1500);
        CacheUtils.put(key, "after", 1, TimeUnit.MINUTES);
        eventually("after", () -> CacheUtils.get(key));
        assertNull(CacheUtils.get(LX.uuid32()));
    }
}
