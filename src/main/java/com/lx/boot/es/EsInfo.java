/*
 * Elasticsearch connection settings bound from server.es. effective() reports whether an address
 * is set, and callers can check it before ElasticLowerClient.getInstance, which parses the
 * address.
 */
package com.lx.boot.es;

import com.lx.annotation.Note;
import com.lx.boot.config.annotation.Properties;
import com.lx.util.LX;

@Properties(prefix = "server.es")
@Note("elasticsearch连接信息")
public class EsInfo {
    @Note("地址, 例: http://127.0.0.1:9200")
    private String address;
    @Note("用户名")
    private String username;
    @Note("密码")
    private String password;

    @Note("是否配置了地址")
    public boolean effective() {
        return LX.isNotEmpty(address);
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
