/*
 * Checks configuration read through OS and ConfigEunm: firm-prefixed keys, beans bound by field
 * annotations, values cached until FirmPropertiesUtil.refreshAll, and value conversion; it also
 * checks ExpireCache and the API docs pages. Tests change settings by pushing the per-instance
 * changes map as the first property source. restore() removes that source and refreshes the caches
 * after each test, so one test's values do not reach the next. Because reads are cached, a change
 * shows only after refreshAll.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.OS;
import com.lx.boot.SwaggerConfig;
import com.lx.boot.config.FirmPropertiesUtil;
import com.lx.boot.config.annotation.Properties;
import com.lx.boot.config.annotation.PropertiesField;
import com.lx.constant.ConfigEunm;
import com.lx.entity.ExpireCache;
import com.lx.util.LX;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "knife4j.enable=true", "test.name=base", "a1.test.name=firm",
        "test.conf.name=conf", "test.other=other", "test.conf.alias=aliased", "test.conf.skipped=changed", "test.conf.count=7"})
class FirmConfigTest extends HttpTest {

    @Autowired
    ConfigurableEnvironment environment;

    final Map<String, Object> changes = new HashMap<>();

    @AfterEach
    void restore() {
        environment.getPropertySources().remove("changes");
        FirmPropertiesUtil.refreshAll();
        OS.remove();
    }

    void change(String key, Object value) {
        changes.put(key, value);
        // Re-adding a source of the same name replaces the old one, and the same map backs it, so
        // earlier changes stay in place.
        environment.getPropertySources().addFirst(new MapPropertySource("changes", changes));
    }

    // Bound from prefix test.conf: name reads test.conf.name, other reads the full key test.other,
    // aliased reads test.conf.alias, and count converts 7 to an int. skipped is excluded, so it
    // keeps kept even though test.conf.skipped is set; missing keeps its default, as no key exists
    // for it.
    @Properties(prefix = "test.conf")
    public static class ConfBean {
        private String name;
        @PropertiesField(key = "test.other")
        private String other;
        @PropertiesField(suffix = "alias")
        private String aliased;
        @PropertiesField(false)
        private String skipped = "kept";
        private int count;
        private String missing = "default";
    }

    @Test
    void firmSettingWinsOverTheCommonOne() {
        assertEquals("base", OS.getProperty("test.name"));
        // With firm a1 the key a1.test.name exists and wins; firm b2 has no such key, so the
        // common value comes back.
        OS.setFirmId("a1");
        assertEquals("firm", OS.getProperty("test.name"));
        OS.setFirmId("b2");
        assertEquals("base", OS.getProperty("test.name"));
    }

    @Test
    void beanPropertiesFollowTheirFieldAnnotations() {
        ConfBean bean = OS.getBeanProperty(ConfBean.class);
        assertEquals("conf", bean.name);
        assertEquals("other", bean.other);
        assertEquals("aliased", bean.aliased);
        assertEquals("kept", bean.skipped);
        assertEquals(7, bean.count);
        assertEquals("default", bean.missing);
        // Under prefix test.none, other still reads its full key, while name finds nothing and
        // stays null.
        assertEquals("other", OS.getBeanProperty(ConfBean.class, "test.none").other);
        assertNull(OS.getBeanProperty(ConfBean.class, "test.none").name);
    }

    @Test
    void valuesAreCachedUntilRefreshAll() {
        assertEquals("base", OS.getProperty("test.name"));
        change("test.name", "new");
        // The changed value is not seen yet, because the earlier read is cached.
        assertEquals("base", OS.getProperty("test.name"));
        FirmPropertiesUtil.refreshAll();
        assertEquals("new", OS.getProperty("test.name"));
    }

    @Test
    void enumSettingsConvertTheirValues() {
        assertTrue(ConfigEunm.LX_LOG_ENABLE.getBoolean());
        assertFalse(ConfigEunm.LX_LOG_GC_ENABLE.getBoolean());
        assertNull(ConfigEunm.ENCRYPT_DES.get());
        assertEquals("des", ConfigEunm.ENCRYPT_DES.get("des"));
        // Per the assertions below, server.log.enable backs LX_LOG_ENABLE and server.encrypt.dec
        // backs ENCRYPT_DES, whose 12 converts to Integer; the GC setting yields the default 5.
        change("server.log.enable", "TRUE");
        change("server.encrypt.dec", "12");
        FirmPropertiesUtil.refreshAll();
        assertFalse(ConfigEunm.LX_LOG_ENABLE.getBoolean());
        assertEquals(12, ConfigEunm.ENCRYPT_DES.get(Integer.class, 5));
        assertEquals(5, ConfigEunm.LX_LOG_GC_ENABLE.get(Integer.class, 5));
        assertTrue(ConfigEunm.LX_LOG_ENABLE.getBoolean(true));
    }

    @Test
    void expireCacheExpiresDropsTheOldestAndLoadsOnce() {
        // Holds at most 2 entries for 300 ms: putting c drops the oldest, a, and d loads once and
        // is then served from the cache; after 400 ms c is gone, and d reloads as 2.
        ExpireCache<String, Integer> cache = new ExpireCache<>(2, 300);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertNull(cache.get("a"));
        assertEquals(2, cache.size());
        AtomicInteger loads = new AtomicInteger();
        assertEquals(1, cache.get("d", loads::incrementAndGet));
        assertEquals(1, cache.get("d", loads::incrementAndGet));
        assertEquals(1, loads.get());
        LX.sleep(400);
        assertNull(cache.get("c"));
        assertEquals(2, cache.get("d", loads::incrementAndGet));
    }

    @Test
    void docsPageAndApiDocsPassTheFilterAsStaticFiles() {
        // doc.html is served as a static page with status 200, and api-docs carries the configured
        // title.
        ResponseEntity<String> page = call(HttpMethod.GET, "/doc.html", null);
        assertEquals(200, page.getStatusCode().value());
        assertTrue(page.getBody().contains("<html"));
        assertEquals("接口文档", ((Map) get("/v3/api-docs").get("info")).get("title"));
        // Started with only SwaggerConfig and without knife4j.enable, the context has no OpenAPI
        // bean.
        new ApplicationContextRunner().withUserConfiguration(SwaggerConfig.class)
                .run(context -> assertTrue(context.getBeansOfType(OpenAPI.class).isEmpty()));
    }
}
