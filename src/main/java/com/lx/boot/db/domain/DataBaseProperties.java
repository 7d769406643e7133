/*
 * Holds the database connection settings bound under the server.db prefix; validation requires url
 * and username to be non-blank, while password and the connection init SQL may stay unset.
 */
package com.lx.boot.db.domain;

import com.lx.annotation.Note;
import com.lx.boot.config.annotation.Properties;

import jakarta.validation.constraints.NotBlank;

@Properties(prefix = "server.db")
@Note("数据库连接信息")
public class DataBaseProperties {

	@NotBlank(message = "请配置数据库地址 server.db.url")
	@Note("数据库地址, 例: 127.0.0.1:3306/test")
	private String url;

	@NotBlank(message = "请配置数据库用户名 server.db.username")
	@Note("用户名")
	private String username;

	@Note("密码")
	private String password;

	/**
	 * Left null when not configured, so readers of getConnectionInitSql must handle its absence.
	 */
	@Note("连接初始化sql")
	private String connectionInitSql;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getConnectionInitSql() {
		return connectionInitSql;
	}
}
