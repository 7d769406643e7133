/*
 * Wraps one Elasticsearch RestClient per configured address. Instances are cached in a
 * ConcurrentHashMap, and getInstance creates each one lazily on first use. The address is the only
 * cache key, so a later EsInfo with the same address but other credentials gets the client built
 * first. query sends a GET with an optional JSON body and returns the response body as text.
 */
package com.lx.boot.es;

import com.lx.annotation.Note;
import com.lx.util.LX;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

@Note("elasticsearch低级客户端, 每个地址一个实例")
public class ElasticLowerClient {

    /**
     * computeIfAbsent makes creation atomic per address, so concurrent first calls build a single
     * client.
     */
    private static final Map<String, ElasticLowerClient> CLIENTS = new ConcurrentHashMap<>();

    private final RestClient restClient;

    private ElasticLowerClient(EsInfo esInfo) {
        RestClientBuilder builder = RestClient.builder(HttpHost.create(esInfo.getAddress()));
        // Basic credentials are attached only when a username is set; otherwise requests go out
        // without authentication.
        if (LX.isNotEmpty(esInfo.getUsername())) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(esInfo.getUsername(), esInfo.getPassword()));
            builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentialsProvider));
        }
        this.restClient = builder.build();
    }

    public static ElasticLowerClient getInstance(EsInfo esInfo) {
        return CLIENTS.computeIfAbsent(esInfo.getAddress(), k -> new ElasticLowerClient(esInfo));
    }

    @Note("将queryStr作为json请求体发送到url, 返回响应内容")
    public String query(String queryStr, String url) {
        // url is the path sent to the node, such as an index search endpoint; the body is attached
        // only when queryStr is non-empty.
        Request request = new Request("GET", url);
        if (LX.isNotEmpty(queryStr)) {
            request.setJsonEntity(queryStr);
        }
        try {
            return EntityUtils.toString(restClient.performRequest(request).getEntity());
        } catch (IOException e) {
            // IOException, which RestClient also raises for error status responses, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
