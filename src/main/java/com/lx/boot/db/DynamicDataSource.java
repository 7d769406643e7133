/*
 * A routing DataSource that picks the real connection pool whenever a target is needed. Database
 * details from OS.getCustomDbInfo() take precedence; otherwise the tenant's DataBaseProperties
 * from configuration are used. Pools are HikariCP instances built on first use and kept in a
 * static map keyed by URL, user and password, so identical settings reuse one pool. The parent's
 * lookup-key routing is bypassed by overriding determineTargetDataSource. The bean is only
 * registered when the DB_ENABLE property is true or absent.
 */
package com.lx.boot.db;

import com.lx.boot.OS;
import com.lx.boot.db.domain.DataBaseProperties;
import com.lx.boot.web.valid.Validate;
import com.lx.constant.DefaultBaseConstant;
import com.lx.util.LX;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

@Component
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
@ConditionalOnProperty(name = DefaultBaseConstant.DB_ENABLE, havingValue = "true", matchIfMissing = true)
public class DynamicDataSource extends AbstractRoutingDataSource implements BeanPostProcessor {

	private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);

	/**
	 * The parent requires a non-null target map at initialization; an empty one satisfies that,
	 * since routing never reads it.
	 */
	public DynamicDataSource() {
		this.setTargetDataSources(new HashMap<>());
	}

	/**
	 * Static, so pools outlive and are shared across instances of this class.
	 */
	private static final Map<String, DataSource> dataSourceMap = new HashMap<>();

	@Override
	protected DataSource determineTargetDataSource() {
		return getDataSource();
	}

	/**
	 * synchronized makes the check-then-put on the map one step per instance, so concurrent
	 * callers do not build duplicate pools.
	 */
	public synchronized DataSource getDataSource() {
		// 优先使用自定义数据库信息, 否则读取配置, 按连接信息缓存数据源
		DataBaseProperties dataBaseProperties = OS.getCustomDbInfo();
		if(LX.isEmpty(dataBaseProperties))
			dataBaseProperties = OS.getBeanProperty(DataBaseProperties.class);
		Validate.validate(dataBaseProperties);
		String url = dataBaseProperties.getUrl();
		if(!url.contains("jdbc:")) {
			url = "jdbc:mysql://" + url + "?serverTimezone=Asia/Shanghai&useUnicode=true&characterEncoding=utf8&allowMultiQueries=true";
			dataBaseProperties.setUrl(url);
		}
		log.info("切换到数据源:" + url);
		// Hashed after the rewrite, so the bare and full forms of one address map to the same
		// pool.
		String md5 = LX.md5(dataBaseProperties.getUrl() + dataBaseProperties.getUsername() + dataBaseProperties.getPassword());
		if(dataSourceMap.containsKey(md5))
			return dataSourceMap.get(md5);
		DataSourceBuilder<HikariDataSource> builder = DataSourceBuilder.create().type(HikariDataSource.class);
		builder.url(dataBaseProperties.getUrl());
		builder.username(dataBaseProperties.getUsername());
		builder.password(dataBaseProperties.getPassword());
		HikariDataSource dataSource = builder.build();
		dataSource.setConnectionInitSql(dataBaseProperties.getConnectionInitSql());
		dataSourceMap.put(md5, dataSource);
		return dataSource;
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return null;
	}

}
