/*
 * Registers two Canal listeners as beans. One handles table canal_item and records each event type
 * plus the row after-images as CanalItem. The other handles every table and records the table and
 * event type. Both write to static thread-safe lists that a test can read, with entries prefixed
 * item: and all:.
 */
package demo;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.lx.boot.canal.CanalService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * The host's typed listener of table canal_item; EVENTS also records the all-table listener.
 */
@Component
public class ItemCanalListener extends CanalService<CanalItem> {

    static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    static final List<CanalItem> AFTER = new CopyOnWriteArrayList<>();

    @Override
    protected String getTableName() {
        return "canal_item";
    }

    @Override
    protected void notifiy(String tableName, CanalEntry.EventType eventType, CanalEntry.RowChange rowChange) {
        EVENTS.add("item:" + eventType);
        // getAfter turns the row change's after-image columns into CanalItem objects.
        AFTER.addAll(getAfter(rowChange));
    }

    @Component
    public static class AllTables extends CanalService<Object> {

        @Override
        protected String getTableName() {
            return null;
        }

        @Override
        protected void notifiy(String tableName, CanalEntry.EventType eventType, CanalEntry.RowChange rowChange) {
            EVENTS.add("all:" + tableName + ":" + eventType);
        }
    }
}
