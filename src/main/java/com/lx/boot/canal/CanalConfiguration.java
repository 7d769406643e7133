/*
 * At application start, sorts the CanalService beans by the table they watch and starts a
 * background thread that keeps a Canal client connected, polls binlog batches and passes each row
 * change to the services for its table, then to the services that watch every table. A batch is
 * acknowledged only after all handlers return; on an exception it is rolled back and fetched again
 * after three seconds. When the connection itself fails, the connector is closed and a new one is
 * made after ten seconds. Nothing starts if the feature is disabled or no services exist.
 */
package com.lx.boot.canal;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;
import com.lx.boot.web.valid.Validate;
import com.lx.util.LX;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(CanalProperties.class)
public class CanalConfiguration implements CommandLineRunner {
	private static final Logger log = LoggerFactory.getLogger(CanalConfiguration.class);
	@Autowired
	private Executor executor;
	@Autowired
	private CanalProperties canalProperties;
	@Autowired
	private List<CanalService> canalServices;
	/**
	 * Keyed by bare table name; both collections are filled in run before the polling thread
	 * starts and are only read afterwards. Services with an empty table name go to allTables.
	 */
	private final Map<String, List<CanalService>> tables = new ConcurrentHashMap<>();
	private final List<CanalService> allTables = new ArrayList<>();

	@Override
	public void run(String... args) throws Exception {
		if (LX.isEmpty(canalServices) || !canalProperties.isEnable()) return;
		StringBuilder sb = new StringBuilder();
		canalServices.forEach(canalService -> {
			if (LX.isNotEmpty(canalService.getTableName())) {
				List<CanalService> services = tables.get(canalService.getTableName());
				// Arrays.asList alone is fixed-size, so it is wrapped in an ArrayList to let later
				// services for the same table be appended.
				if (services == null) tables.put(canalService.getTableName(), new ArrayList<>(Arrays.asList(canalService)));
				else services.add(canalService);

			} else allTables.add(canalService);
		});
		// connection() returns only from its outer catch, after closing the connector, so this
		// loop reconnects with a fresh connector each time.
		Thread thread = new Thread(() -> {
			while (true) {
				connection();
			}
		});
		thread.setName("canalUtilThread");
		thread.start();
	}

	private void connection() {
		// Properties are checked again on every reconnect attempt, before any connector is
		// created.
		Validate.validate(canalProperties);
		CanalConnector connector = CanalConnectors.newSingleConnector(new InetSocketAddress(canalProperties.getIp(), canalProperties.getProt()), canalProperties.getDestination(), canalProperties.getUsername(), canalProperties.getPassword());
		try {
			//打开连接
			connector.connect();
			//订阅数据库表
			connector.subscribe(canalProperties.getSubscribe());
			//回滚到未进行ack的地方，下次fetch的时候，可以从最后一个没有ack的地方开始拿
			connector.rollback();
			while (true) {
				//获取指定数量的数据
				long batchId = 0;
				try {
					// Asks for a batch of at most one entry without acknowledging it, so an
					// unacknowledged batch can be rolled back and fetched again.
					Message message = connector.getWithoutAck(1);
					batchId = message.getId();
					// An id of -1 or no entries means nothing new; the loop waits three seconds
					// and polls again without an ack.
					if (batchId == -1 || message.getEntries().isEmpty()) {
						LX.sleep(3000);
						continue;
					}
					exec(message.getEntries());
					//提交确认
					connector.ack(batchId);
				} catch (Exception e) {
					log.error("", e);
					//处理失败, 回滚数据
					connector.rollback(batchId);
					LX.sleep(3000);
				}
			}

		} catch (Exception e) {
			log.error("连接canal失败!", e);
			LX.sleep(10000);
		} finally {
			connector.disconnect();
		}
	}

	/**
	 * Only ROWDATA entries are dispatched; other entry types are skipped. Lookup uses the table
	 * name without its schema, so same-named tables in different schemas reach the same services.
	 * An exception from any service stops the remaining entries, and the caller's rollback makes
	 * the whole batch come back, including to services that already ran.
	 */
	private void exec(List<CanalEntry.Entry> entries) throws Exception {
		for (CanalEntry.Entry entry : entries) {
			if (entry.getEntryType() != CanalEntry.EntryType.ROWDATA) continue;
			String tableName = entry.getHeader().getTableName();
			List<CanalService> services = tables.get(tableName);
			//获取改变的行
			CanalEntry.RowChange rowChange = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
			//获取当前操作类型(增,删,改)
			CanalEntry.EventType eventType = rowChange.getEventType();
			log.info(String.format("================> binlog[%s:%s] , name[%s,%s] , eventType : %s",
					entry.getHeader().getLogfileName(), entry.getHeader().getLogfileOffset(),
					entry.getHeader().getSchemaName(), entry.getHeader().getTableName(),
					eventType));
			// Table-specific services are notified first, then the all-table services, in list
			// order.
			if (services != null) for (CanalService service : services) {
				service.notifiy(tableName, eventType, rowChange);
			}
			for (CanalService service : allTables) {
				service.notifiy(tableName, eventType, rowChange);
			}
		}
	}
}
