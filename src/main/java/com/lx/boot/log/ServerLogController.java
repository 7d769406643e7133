/*
 * Exposes a hidden GET endpoint that passes a raw query string and a target path to a shared
 * low-level search client and wraps the text it returns in a Result.
 */
package com.lx.boot.log;

import com.lx.boot.OS;
import com.lx.boot.es.ElasticLowerClient;
import com.lx.boot.es.EsInfo;
import com.lx.boot.web.annotation.Auth;
import com.lx.boot.web.filter.SysApiEncryptFilter;
import com.lx.entity.Result;
import com.lx.util.LX;

import io.swagger.v3.oas.annotations.Hidden;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@RestController
@RequestMapping("/serverlog")
public class ServerLogController {
    private static final Logger log = LoggerFactory.getLogger(ServerLogController.class);

    @GetMapping("/query")
    @Auth(value = false, closeLogTrace = true, apiFilter = SysApiEncryptFilter.class)
    public Result<String> query(String url, String queryStr) {
        EsInfo esInfo = OS.getBeanProperty(EsInfo.class);
        // Returns an empty success instead of an error when the url is empty, already carries its
        // own query string, or the EsInfo settings do not report effective; the client is only
        // obtained after these checks pass.
        if (LX.isEmpty(url) || url.contains("?") || !esInfo.effective()) {
            return Result.ok();
        }
        return Result.ok(ElasticLowerClient.getInstance(esInfo).query(queryStr, url));
    }

}
