/*
 * Starts the app without server.cache.host, so the cache bean is a local Caffeine one. It checks
 * CacheUtils put, get and evict, expiry, loaders that run once even for null, @Cacheable methods
 * served by CaffeineRedisCacheManager, and the call-frequency limit and its format. Each test uses
 * its own keys, or fresh uuid keys, so tests share no entries.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.cache.CaffeineCache;
import com.lx.boot.cache.CaffeineRedisCache;
import com.lx.boot.cache.CaffeineRedisCacheManager;
import com.lx.boot.cache.CaffeineRedisConfiguration;
import com.lx.boot.cache.util.CacheUtils;
import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.CacheManager;

@SpringBootTest(classes = TestApp.class)
class LocalCacheTest {

    @Autowired
    CaffeineCache cache;

    @Autowired
    CacheManager cacheManager;

    @Autowired
    CachedBean cachedBean;

    @Autowired
    CachedBean.Other other;

    @Test
    void withoutHostTheCacheIsLocal() {
        assertFalse(cache instanceof CaffeineRedisCache);
        CacheUtils.put("k1", "v1", 1, TimeUnit.MINUTES);
        assertEquals("v1", CacheUtils.get("k1"));
        CacheUtils.evict("k1");
        assertNull(CacheUtils.get("k1"));
    }

    @Test
    void entriesExpireAfterTheirTimeout() {
        CacheUtils.put("k2", "v2", 1, TimeUnit.SECONDS);
        assertEquals("v2", CacheUtils.get("k2"));
        // 1200 ms passes the 1 second timeout, so the entry is gone.
        LX.sleep(1200);
        assertNull(CacheUtils.get("k2"));
    }

    @Test
    void loaderRunsOnceAndNullIsCached() {
        AtomicInteger loads = new AtomicInteger();
        // k3 loads 1 once and the second call hits the cache; k4's loader returns null, which is
        // cached too, so it also runs once: 2 loads in all.
        assertEquals(1, (int) CacheUtils.get("k3", loads::incrementAndGet));
        assertEquals(1, (int) CacheUtils.get("k3", loads::incrementAndGet));
        assertNull(CacheUtils.get("k4", () -> { loads.incrementAndGet(); return null; }));
        assertNull(CacheUtils.get("k4", () -> { loads.incrementAndGet(); return null; }));
        assertEquals(2, loads.get());
        cache.put("k5", null);
        // A stored null comes back as a non-null wrapper holding null, which tells a cached null
        // from a missing key.
        assertNotNull(cache.get("k5"));
        assertNull(cache.get("k5").get());
    }

    @Test
    void cacheableMethodsAreServedByTheManager() {
        assertInstanceOf(CaffeineRedisCacheManager.class, cacheManager);
        // The second call is served from the cache, so the method body ran once.
        assertEquals(cachedBean.findUser("a"), cachedBean.findUser("a"));
        assertEquals(1, CachedBean.CALLS.get());
        assertEquals("other:a", other.findUser("a"));
        // With server.cache.enable=false the auto-configuration builds some other CacheManager.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(CaffeineRedisConfiguration.class, CacheAutoConfiguration.class))
                .withPropertyValues("server.cache.enable=false")
                .run(context -> assertFalse(context.getBean(CacheManager.class) instanceof CaffeineRedisCacheManager));
    }

    @Test
    void callFrequencyAllowsNCallsInEachUnitsWindow() {
        // Formats are count/amount-and-unit, with the amount optional: each allows 2 calls in its
        // window and refuses the third, and a new key per format keeps the counts apart.
        for (String frequency : new String[]{"2/1s", "2/1m", "2/1H", "2/d", "2/M"}) {
            String key = LX.uuid32();
            assertTrue(CacheUtils.allowAccessByCallFrequency(key, frequency));
            assertTrue(CacheUtils.allowAccessByCallFrequency(key, frequency));
            assertFalse(CacheUtils.allowAccessByCallFrequency(key, frequency), frequency);
        }
        String key = LX.uuid32();
        assertTrue(CacheUtils.allowAccessByCallFrequency(key, "1/1s"));
        // After 1100 ms the 1 second window has passed, so the single allowed call is allowed
        // again.
        LX.sleep(1100);
        assertTrue(CacheUtils.allowAccessByCallFrequency(key, "1/1s"));
    }

    @Test
    void malformedFrequencyFailsWithItsMessage() {
        // A count of 0 and the unknown unit x both fail with the same message prefix.
        for (String frequency : new String[]{"0/1s", "1/5x"}) {
            ResultServiceException e = assertThrows(ResultServiceException.class, () -> CacheUtils.allowAccessByCallFrequency("k", frequency));
            assertTrue(e.getMessage().startsWith("接口限制次数配置有误!"));
        }
    }
}
