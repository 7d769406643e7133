/*
 * Connection settings for a canal listener, bound from server.canal.* with enable off by default.
 * When the bean is validated, blank ip or destination or a missing prot fails with a message
 * naming the property key to set. The port property key is spelled prot, matching the field.
 */
package com.lx.boot.canal;

import com.lx.annotation.Note;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "server.canal")
public class CanalProperties {

	@Note("是否开启canal监听")
	private boolean enable = false;

	@NotBlank(message = "请配置canal地址 server.canal.ip")
	@Note("canal地址")
	private String ip;

	@NotNull(message = "请配置canal端口 server.canal.prot")
	@Note("canal端口")
	private Integer prot;

	@NotBlank(message = "请配置canal实例 server.canal.destination")
	@Note("canal实例名")
	private String destination;

	@Note("用户名")
	private String username;

	@Note("密码")
	private String password;

	@Note("订阅的表, 例: test\\..*")
	private String subscribe;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getProt() {
		return prot;
	}

	public void setProt(Integer prot) {
		this.prot = prot;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}
}
