/*
 * Integration test of the binlog listener. With canal enabled, row changes made over a MySQL
 * connection must evict the matching cache entries and reach ItemCanalListener. The tables are
 * recreated before the tests, and the asynchronous effects are awaited by polling. A second test
 * runs CanalConfiguration without the enable setting and checks that no canalUtilThread is
 * started.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.boot.cache.util.CacheUtils;
import com.lx.boot.canal.CanalConfiguration;
import com.lx.util.LX;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Only canal_item gets a cache key mapping on id, giving keys such as canal_item:1; canal_other
 * has none, so its cached entry must survive a change.
 */
@SpringBootTest(classes = TestApp.class, properties = {
        "server.canal.enable=true", "server.canal.ip=127.0.0.1", "server.canal.prot=${CANAL_PORT:11111}",
        "server.canal.destination=example", "server.canal.username=", "server.canal.password=",
        "server.canal.subscribe=test\\\\..*", "server.cache.table.canal_item=id"})
class CanalTest {

    // Direct connection to the MySQL that writes the binlog, on BINLOG_DB_PORT or 3307.
    static final JdbcTemplate BINLOG_DB = new JdbcTemplate(new DriverManagerDataSource(
            "jdbc:mysql://127.0.0.1:" + System.getenv().getOrDefault("BINLOG_DB_PORT", "3307") + "/test", "test", "test"));

    @BeforeAll
    static void tables() {
        BINLOG_DB.execute("DROP TABLE IF EXISTS canal_item");
        BINLOG_DB.execute("DROP TABLE IF EXISTS canal_other");
        BINLOG_DB.execute("CREATE TABLE canal_item (id INT PRIMARY KEY, user_name VARCHAR(50))");
        BINLOG_DB.execute("CREATE TABLE canal_other (id INT PRIMARY KEY, name VARCHAR(50))");
        BINLOG_DB.update("INSERT INTO canal_item VALUES (?, ?)", 1, "first");
        BINLOG_DB.update("INSERT INTO canal_other VALUES (?, ?)", 1, "other");
    }

    static void eventually(BooleanSupplier condition) {
        // Polls up to 300 times at 100 ms, about 30 s, then asserts once more, so a timeout fails
        // on the condition's final value.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            LX.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void rowChangesEvictTheirCacheEntriesAndReachTheListeners() {
        CacheUtils.put("canal_item:1", "cached");
        CacheUtils.put("canal_item:2", "cached");
        CacheUtils.put("canal_other:1", "cached");
        // The update of id 1 is made last and is what the wait below watches, so the checks after
        // it assume the earlier changes were handled by then.
        BINLOG_DB.update("UPDATE canal_other SET name = ? WHERE id = ?", "changed", 1);
        BINLOG_DB.update("INSERT INTO canal_item VALUES (?, ?)", 2, "second");
        BINLOG_DB.update("UPDATE canal_item SET user_name = ? WHERE id = ?", "renamed", 1);
        eventually(() -> CacheUtils.get("canal_item:1") == null);
        assertEquals("cached", CacheUtils.get("canal_other:1"));
        // The insert of id 2 does not evict canal_item:2.
        assertEquals("cached", CacheUtils.get("canal_item:2"));
        List<String> events = ItemCanalListener.EVENTS;
        int update = events.indexOf("item:UPDATE");
        // For the same change, the item listener's event comes directly before the catch-all one.
        assertEquals("all:canal_item:UPDATE", events.get(update + 1));
        assertTrue(events.contains("all:canal_other:UPDATE"));
        assertTrue(ItemCanalListener.AFTER.stream().anyMatch(item -> item.getId() == 1 && "renamed".equals(item.getUserName())));

        BINLOG_DB.update("DELETE FROM canal_item WHERE id = ?", 2);
        eventually(() -> CacheUtils.get("canal_item:2") == null);
    }

    @Test
    void withoutEnableNothingConnects() {
        // Runs with no canal properties and an Executor that runs tasks on the calling thread, so
        // anything run() starts happens before the second count.
        new ApplicationContextRunner().withUserConfiguration(CanalConfiguration.class, ItemCanalListener.class)
                .withBean(Executor.class, () -> Runnable::run)
                .run(context -> {
                    long threads = canalThreads();
                    context.getBean(CanalConfiguration.class).run();
                    assertEquals(threads, canalThreads());
                });
    }

    static long canalThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "canalUtilThread".equals(t.getName())).count();
    }
}
