/*
 * Names configuration entries, each pairing a property key with an optional default string. Both
 * are exposed through the FirmProperties getters.
 */
package com.lx.constant;

import com.lx.boot.config.FirmProperties;

public enum ConfigEunm implements FirmProperties {
	/**
	 * 日志开关
	 */
	LX_LOG_ENABLE("server.log.enable","true"),
	/**
	 * gc日志开关
	 */
	LX_LOG_GC_ENABLE("server.log.gc.enable","false"),
	/**
	 * 接口加解密过滤器开关
	 */
	SECURITY_FILTER_ENABLE("server.securityFilter.enable","true"),
	/**
	 * 接口鉴权拦截器开关
	 */
	SECURITY_INTERCEPTOR_ENABLE("server.securityInterceptor.enable","true"),
	/**
	 * 跨域工具配置
	 */
	WEB_CONFIGURER_ENABLE("server.webConfigurer.enable","true"),
	/**
	 * 接口加解密开关
	 */
	WEB_ENCRYPTION_ENABLE("server.web.encryption.enable","true"),
	/**
	 * DES秘钥配置
	 */
	ENCRYPT_DES("server.encrypt.dec"),
	;
	private String key;
	private String defaultValue;
	/**
	 * Used by entries that give no default, such as ENCRYPT_DES, so defaultValue stays null for
	 * them.
	 */
	ConfigEunm(String key) {
		this.key=key;
	}
	ConfigEunm(String key, String defaultValue) {
		this.key=key;
		this.defaultValue = defaultValue;
	}
	@Override
	public String getKey() {
		return key;
	}
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	
	
	

}
