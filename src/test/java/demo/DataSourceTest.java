/*
 * Runs the app on a random port against a local MySQL and checks how DynamicDataSource picks a
 * pool, and how the mapper behaves on table demo_user. The properties send the default server.db
 * to database test, and both firm f1 and prefix custom.db to test_firm; race.db gives only a
 * username. tables() builds both tables once before all tests. The tests share those rows, so any
 * test that adds rows deletes them again, and clear() resets thread state after each test.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lx.boot.OS;
import com.lx.boot.db.DynamicDataSource;
import com.lx.boot.db.domain.DataBaseProperties;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.validation.ConstraintViolationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.db.url=127.0.0.1:${DB_PORT:3306}/test", "server.db.username=root", "server.db.password=",
        "server.db.connectionInitSql=SET @initialized = 1",
        "f1.server.db.url=jdbc:mysql://127.0.0.1:${DB_PORT:3306}/test_firm",
        "custom.db.url=127.0.0.1:${DB_PORT:3306}/test_firm", "custom.db.username=root", "custom.db.password=",
        "race.db.username=race"})
class DataSourceTest extends HttpTest {

    // The version column starts at 1 for the optimistic lock; the add_ and update_ columns are the
    // audit fields DemoUser inherits.
    static final String TABLE = "CREATE TABLE demo_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), version INT DEFAULT 1,"
            + " add_time DATETIME, update_time DATETIME, add_user VARCHAR(50), update_user VARCHAR(50), add_dept VARCHAR(50))";

    @Autowired
    DynamicDataSource dataSource;

    @Autowired
    DemoUserMapper mapper;

    @Autowired
    DemoUserService service;

    @BeforeAll
    void tables() {
        // No firm or custom settings are on this thread, so the statements use the default pool,
        // and schema-qualified names reach test_firm too.
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE DATABASE IF NOT EXISTS test_firm");
        for (String db : new String[]{"test", "test_firm"}) {
            jdbc.execute("DROP TABLE IF EXISTS " + db + ".demo_user");
            // Dropping first gives each run fresh auto-increment ids in both databases.
            jdbc.execute(TABLE.replace("demo_user", db + ".demo_user"));
        }
        // Inserted in this order, ids 1, 2 and 3 hold b, a and c: paging by id yields b, a, while
        // sorting by name descending yields c, b, a.
        for (String name : new String[]{"b", "a", "c"}) {
            jdbc.update("INSERT INTO test.demo_user (name) VALUES (?)", name);
        }
        // test_firm gets the single row f, so any query routed there counts 1 and lists only f.
        jdbc.update("INSERT INTO test_firm.demo_user (name) VALUES (?)", "f");
    }

    @AfterEach
    void clear() {
        // Settings put on the thread through OS, such as the custom database or the user, would
        // otherwise carry into the next test run on this thread.
        OS.remove();
    }

    static UserInfo user(String id, String dept) {
        UserInfo user = new UserInfo();
        user.setUserId(id);
        user.setDeptId(dept);
        return user;
    }

    @Test
    void settingsChooseTheDatabase() {
        HikariDataSource pool = (HikariDataSource) dataSource.getDataSource();
        assertTrue(pool.getJdbcUrl().startsWith("jdbc:mysql://127.0.0.1:"));
        assertTrue(pool.getJdbcUrl().contains("/test?serverTimezone="));
        assertFalse(pool.getJdbcUrl().matches(".*(useSSL=false|allowPublicKeyRetrieval=true).*"));
        assertEquals("SET @initialized = 1", pool.getConnectionInitSql());
        // A second call returns the same cached pool.
        assertSame(pool, dataSource.getDataSource());
        // Without a firm header the count runs on test (3 rows); header firmId f1 picks
        // f1.server.db.url, which points at test_firm (1 row).
        assertEquals(3L, ((Number) get("/db/count").get("data")).longValue());
        assertEquals(1L, ((Number) get("/db/count", "firmId", "f1").get("data")).longValue());
    }

    @Test
    void customDbInfoSwitchesTheThread() {
        // The custom.db keys bind to DataBaseProperties and reroute this thread's queries to
        // test_firm.
        OS.setCustomDbInfo(OS.getBeanProperty(DataBaseProperties.class, "custom.db"));
        assertEquals(List.of("f"), mapper.selectList(null).stream().map(DemoUser::getName).collect(Collectors.toList()));
        HikariDataSource custom = (HikariDataSource) dataSource.getDataSource();
        // Equal settings set again map to the pool already built.
        OS.setCustomDbInfo(OS.getBeanProperty(DataBaseProperties.class, "custom.db"));
        assertSame(custom, dataSource.getDataSource());
        OS.remove();
        // After OS.remove the thread falls back to the default pool.
        assertNotSame(custom, dataSource.getDataSource());
        // Empty settings have no url, so choosing a pool fails validation with the message naming
        // server.db.url.
        OS.setCustomDbInfo(new DataBaseProperties());
        ConstraintViolationException e = assertThrows(ConstraintViolationException.class, dataSource::getDataSource);
        assertTrue(e.getMessage().contains("请配置数据库地址 server.db.url"));
    }

    @Test
    void threadsFirstUsingTheSameSettingsShareOnePool() throws Exception {
        // The loop sets a new url on this shared object each round, so every round needs a pool
        // that has not been built yet.
        DataBaseProperties race = OS.getBeanProperty(DataBaseProperties.class, "race.db");
        ExecutorService threads = Executors.newFixedThreadPool(16);
        for (int round = 0; round < 100; round++) {
            race.setUrl("jdbc:mysql://127.0.0.1:3306/test?round=" + round);
            // The barrier holds all 16 workers until each has set its settings, so they call
            // getDataSource at about the same moment.
            CyclicBarrier start = new CyclicBarrier(16);
            List<Future<DataSource>> pools = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                pools.add(threads.submit(() -> {
                    // Set inside each worker, because the custom setting belongs to the calling
                    // thread.
                    OS.setCustomDbInfo(race);
                    start.await();
                    return dataSource.getDataSource();
                }));
            }
            Set<DataSource> distinct = new HashSet<>();
            for (Future<DataSource> pool : pools) {
                distinct.add(pool.get());
            }
            // Concurrent first use with equal settings must end in one pool: 16 results and 1
            // distinct instance, over 100 rounds.
            assertEquals(1, distinct.size(), "round " + round);
        }
        threads.shutdown();
    }

    @Test
    void pagingPastTheLastPageReturnsTheFirst() {
        // 3 rows at 2 per page make 2 pages; asking for page 9 comes back as page 1, with ids 1
        // and 2.
        Page<DemoUser> page = mapper.selectPage(new Page<>(9, 2), new QueryWrapper<DemoUser>().orderByAsc("id"));
        assertEquals(1, page.getCurrent());
        assertEquals(List.of("b", "a"), page.getRecords().stream().map(DemoUser::getName).collect(Collectors.toList()));
    }

    @Test
    void updateOrDeleteWithoutWhereIsRefused() {
        // A null wrapper means no WHERE clause, and both calls must throw; the count of 3 shows
        // nothing changed.
        assertThrows(Exception.class, () -> mapper.delete(null));
        assertThrows(Exception.class, () -> mapper.update(new DemoUser(), null));
        assertEquals(3L, mapper.selectCount(null));
    }

    @Test
    void optimisticLockAndFilledAuditFields() {
        // The user on the thread supplies the insert's audit values: its id goes to add_user and
        // update_user, its dept to add_dept.
        OS.setUserInfo(user("u1", "d1"));
        DemoUser user = new DemoUser();
        user.setName("v");
        mapper.insert(user);
        DemoUser saved = mapper.selectById(user.getId());
        assertEquals("u1", saved.getAddUser());
        assertEquals("u1", saved.getUpdateUser());
        assertEquals("d1", saved.getAddDept());
        assertNotNull(saved.getAddTime());
        OS.setUserInfo(user("u2", "d2"));
        // Read before the update, so this copy still holds version 1.
        DemoUser stale = mapper.selectById(user.getId());
        saved.setName("v2");
        // Matches version 1 and moves the row to version 2, so one row changes.
        assertEquals(1, mapper.updateById(saved));
        stale.setName("v3");
        // The stale copy still asks for version 1, which no longer matches, so zero rows change
        // and the name stays v2.
        assertEquals(0, mapper.updateById(stale));
        DemoUser updated = mapper.selectById(user.getId());
        assertEquals("v2", updated.getName());
        // The update refills update_user from u2 but leaves add_user as u1.
        assertEquals("u2", updated.getUpdateUser());
        assertEquals("u1", updated.getAddUser());
        // Removed so the three-row counts in the other tests still hold.
        mapper.deleteById(user.getId());
        // With no user on the thread, the insert still fills update_time but leaves the user and
        // dept columns null.
        OS.remove();
        DemoUser anonymous = new DemoUser();
        mapper.insert(anonymous);
        DemoUser inserted = mapper.selectById(anonymous.getId());
        assertNotNull(inserted.getUpdateTime());
        assertNull(inserted.getAddUser());
        assertNull(inserted.getAddDept());
        mapper.deleteById(anonymous.getId());
    }

    @Test
    void serviceAddMethodsRollBackWhenTheyThrow() {
        OS.setUserInfo(user("u1", "d1"));
        DemoUser user = new DemoUser();
        user.setName("rolled back");
        // addAndFail inserts and then throws a checked Exception; a count of 0 shows that even
        // this insert was rolled back.
        assertThrows(Exception.class, () -> service.addAndFail(user));
        assertEquals(0L, mapper.selectCount(new QueryWrapper<DemoUser>().eq("name", "rolled back")));
    }

    @Test
    void dataPermissionConditionIsAndedIntoQueries() {
        // The condition is ANDed into each query: name <> 'c' plus IN ('a','c') leaves only a, so
        // 1; with no wrapper it leaves a and c, so 2.
        OS.setDataPermission("name IN ('a', 'c')");
        assertEquals(1L, mapper.selectCount(new QueryWrapper<DemoUser>().ne("name", "c")));
        assertEquals(2L, mapper.selectCount(null));
        // A condition that does not parse makes the query fail, with a cause message that quotes
        // the condition text.
        OS.setDataPermission("age = = 21");
        assertTrue(assertThrows(Exception.class, () -> mapper.selectCount(null)).getCause().getMessage().contains("数据权限条件解析失败:age = = 21"));
        OS.setDataPermission(null);
        assertEquals(3L, mapper.selectCount(null));
    }

    @Test
    void sortDtoIsCheckedAndOrdersTheRows() {
        // One sort field but two directions: the lengths differ, so the reply has code 502 and
        // that message.
        Var unequal = post("/db/sorted", "{\"sortFields\":[\"name\"],\"ascs\":[true,false]}");
        assertEquals(502, code(unequal));
        assertTrue(unequal.getStr("message").contains("排序字符和排序规则入参长度不一致!"));
        // A field name that holds a semicolon is refused with 502 as well.
        assertEquals(502, code(post("/db/sorted", "{\"sortFields\":[\"name;drop\"],\"ascs\":[true]}")));
        assertEquals(List.of("c", "b", "a"), post("/db/sorted", "{\"sortFields\":[\"name\"],\"ascs\":[false]}").get("data"));
    }
}
