/*
 * Evicts cached entries when rows change in the database, as reported through the Canal change
 * events handled by the CanalService base.
 */
package com.lx.boot.cache;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.cache.util.CacheUtils;
import com.lx.boot.canal.CanalService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class RedisCacheCanalService extends CanalService {

    @Override
    protected String getTableName() {
        return null;
    }

    @Note("当数据库发生变化时,删掉对应的缓存")
    @Override
    protected void notifiy(String tableName, CanalEntry.EventType eventType, CanalEntry.RowChange rowChange) {
        switch (eventType) {
            case UPDATE:
            case DELETE:
                // The property names each table's id column; tables without it are skipped. For
                // table user with id column id, an update to row 7 evicts user:7. Other event
                // types, such as inserts, fall through untouched.
                String id = OS.getProperty("server.cache.table." + tableName);
                if (id == null) return;
                List<Map> ls = toMap(rowChange);
                for (Map map : ls) {
                    CacheUtils.evict(tableName + ":" + map.get(id));
                }
                break;
        }
    }

}
