/*
 * Sets up transactions and MyBatis-Plus plugins when the routing DataSource bean exists. A
 * name-based TransactionInterceptor registered as txAdvice gives add/save/insert/update/delete
 * methods a required transaction that rolls back on any Exception. A BeanNameAutoProxyCreator
 * applies it to beans named *Service or *ServiceImpl, and both back off when the application
 * defines its own. The MyBatis-Plus interceptor chains data permission, pagination,
 * full-table-operation blocking and optimistic locking, and a MetaObjectHandler fills audit
 * fields.
 */
package com.lx.boot.db;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.lx.annotation.Note;

import java.io.IOException;
import java.util.Properties;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@Configuration
@ConditionalOnBean(DynamicDataSource.class)
public class DynamicSqlSessionFactory implements BeanPostProcessor {

	public DynamicSqlSessionFactory(DynamicDataSource dynamicDataSource) throws IOException {
		SqlSessionFactoryBean sessionFactory = new SqlSessionFactoryBean();
		sessionFactory.setDataSource(dynamicDataSource);
	}

	/**
	 * "-Exception" adds a rollback rule for Exception and its subclasses, so checked exceptions
	 * roll back too, not only runtime ones.
	 */
	private final String PROPAGATION_NAME_CHANGE = "PROPAGATION_REQUIRED,-Exception";

	@Autowired
	private DataSourceTransactionManager transactionManager;

	/**
	 * 声明式事务配置
	 * PROPAGATION_REQUIRED -- 支持当前事务，如果当前没有事务，就新建一个事务
	 * PROPAGATION_SUPPORTS -- 支持当前事务，如果当前没有事务，就以非事务方式执行
	 * PROPAGATION_MANDATORY -- 支持当前事务，如果当前没有事务，就抛出异常
	 * PROPAGATION_REQUIRES_NEW -- 新建事务，如果当前存在事务，把当前事务挂起
	 * PROPAGATION_NOT_SUPPORTED -- 以非事务方式执行操作，如果当前存在事务，就把当前事务挂起
	 * PROPAGATION_NEVER -- 以非事务方式运行，如果当前存在事务，则抛出异常
	 * PROPAGATION_NESTED -- 如果当前存在事务，则在嵌套事务内执行。如果当前没有事务，则执行 与PROPAGATION_REQUIRED类似的操作
	 * ISOLATION_DEFAULT -- 使用后端数据库默认的隔离级别 MySQLD的默认隔离级别为Repeatable read
	 * ISOLATION_READ_UNCOMMITTED -- 这是事务最低的隔离级别，它允许令外一个事务可以看到这个事务未提交的数据。
	 * ISOLATION_READ_COMMITTED -- 保证一个事务修改的数据提交后才能被另一个事务读取，而且能看到改变后的数据
	 * ISOLATION_REPEATABLE_READ -- 解决脏读问题(Mysql默认级别)
	 * ISOLATION_SERIALIZABLE -- 所有事务都必须是串行的
	 */
	@Bean(name = "txAdvice")
	@ConditionalOnMissingBean(TransactionInterceptor.class)
	public TransactionInterceptor transactionInterceptor() throws Exception {
		// Patterns match method names; a method such as findById matches none and gets no
		// transaction from this advice.
		Properties properties = new Properties();
		properties.setProperty("add*", PROPAGATION_NAME_CHANGE);
		properties.setProperty("save*", PROPAGATION_NAME_CHANGE);
		properties.setProperty("insert*", PROPAGATION_NAME_CHANGE);
		properties.setProperty("update*", PROPAGATION_NAME_CHANGE);
		properties.setProperty("delete*", PROPAGATION_NAME_CHANGE);
		// Uses the autowired DataSourceTransactionManager, so that bean must exist for this
		// configuration to start.
		return new TransactionInterceptor(transactionManager, properties);
	}

	//设置哪些类需要Spring的事务管理
	@Bean
	@ConditionalOnBean(TransactionInterceptor.class)
	@ConditionalOnMissingBean(BeanNameAutoProxyCreator.class)
	public BeanNameAutoProxyCreator txProxy() {
		BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
		// Refers to the interceptor by bean name, so this must match the "txAdvice" name given to
		// transactionInterceptor.
		creator.setInterceptorNames(new String[]{"txAdvice"});
		creator.setBeanNames(new String[]{"*Service", "*ServiceImpl"}); //使用通配符来表示哪些类被包含在事务管理中
		// Class-based proxies let services without interfaces be wrapped; final classes and final
		// methods cannot be intercepted this way.
		creator.setProxyTargetClass(true);
		return creator;
	}

	@Bean
	public MybatisPlusInterceptor mybatisPlusInterceptor() {
		// Inner interceptors run in the order they are added.
		MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
		interceptor.addInnerInterceptor(dataPermissionInterceptor());
		interceptor.addInnerInterceptor(paginationInnerInterceptor());
		interceptor.addInnerInterceptor(blockAttackInnerInterceptor());
		interceptor.addInnerInterceptor(optimisticLockerInnerInterceptor());
		return interceptor;
	}

	/**
	 * These helper methods are plain calls, not beans, so each call builds a fresh plugin
	 * instance.
	 */
	@Note("分页插件")
	public PaginationInnerInterceptor paginationInnerInterceptor() {
		PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor();
		// A non-positive limit leaves page size uncapped, and overflow makes a page number past
		// the last page fall back to the first page.
		paginationInnerInterceptor.setMaxLimit(-1L);
		paginationInnerInterceptor.setOverflow(true);
		return paginationInnerInterceptor;
	}

	@Note("防止修改与删除时对全表进行操作 在Mapper方法上使用 @InterceptorIgnore(blockAttack = \"true\") 可以进行全表操作")
	public BlockAttackInnerInterceptor blockAttackInnerInterceptor() {
		return new BlockAttackInnerInterceptor();
	}

	@Note("乐观锁插件")
	public OptimisticLockerInnerInterceptor optimisticLockerInnerInterceptor() {
		// Applies to entity fields marked as version fields, adding a version check to updates.
		return new OptimisticLockerInnerInterceptor();
	}

	@Note("动态数据权限,自动拼接where条件")
	public PlusDataPermissionInterceptor dataPermissionInterceptor() {
		return new PlusDataPermissionInterceptor();
	}

	@Bean
	@Note("自动填充新增更新用户和时间")
	public MetaObjectHandler metaObjectHandler() {
		// MyBatis-Plus auto-configuration picks up this MetaObjectHandler bean and calls it when
		// entities are inserted or updated.
		return new InjectionMetaObjectHandler();
	}

}
