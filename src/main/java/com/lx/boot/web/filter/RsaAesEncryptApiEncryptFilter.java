/*
 * Decrypts request bodies that are Base64 AES ciphertext, where the AES key arrives RSA-encrypted
 * in a header. The key is resolved once per request and cached as a request attribute. Resolving
 * it checks the per-appid configuration, an optional IP whitelist, and the timestamp and nonce
 * rule. The same AES key encrypts the response as Base64 text.
 */
package com.lx.boot.web.filter;

import com.lx.annotation.Note;
import com.lx.boot.OS;
import com.lx.boot.web.config.ApiProperties;
import com.lx.constant.DefaultResult;
import com.lx.util.LX;
import com.lx.util.secure.algorithm.coder.Base64;
import com.lx.util.secure.algorithm.encrypt.Aes;
import com.lx.util.secure.algorithm.encrypt.Rsa;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("rsaAesEncryptApiFilter")
@Note("对body使用AES加密 aes密钥使用RSA进行加密")
public class RsaAesEncryptApiEncryptFilter extends ApiEncryptFilter {

    private static final String RSA_AES = "RSA-AES";

    @Override
    protected byte[] decrypt(HttpServletRequest request,byte[] bodys) throws IOException {
        // An empty body returns at once, before any key headers are read.
        if (bodys.length == 0) {
            return bodys;
        }
        byte[] requestBody = getAes(request).decrypt(Base64.getCoder().decode(bodys));
        log.info("url==>{} 实际请求参数:{}", request.getServletPath(), requestBody.length > 5000 ? "参数过长" : new String(requestBody, StandardCharsets.UTF_8));
        return requestBody;
    }


    @Note("获取解密密钥")
    public Aes getAes(HttpServletRequest request){
        // 尝试获取请求属性中缓存的AES密钥对象
        Aes aes = (Aes) request.getAttribute(RSA_AES);

        // 如果已存在，直接返回AES密钥对象
        if (aes != null) {
            return aes;
        }

        // 获取客户端请求中的RSA AES密钥和时间戳
        String rsaAeskey = request.getHeader("rsaAeskey");
        String rsaTimestamp = request.getHeader("rsaTimestamp");

        // 如果RSA AES密钥或时间戳为空，抛出异常
        LX.exObj(rsaAeskey, "解密失败, 请检查参数!");
        LX.exObj(rsaTimestamp, "解密失败, 请检查参数!");

        // 获取appid参数，默认值为"default"
        String appid = LX.ifEmpty(request.getHeader("appid"), "default");

        // 从OS中获取ApiProperties对象，该对象包含了API的配置信息
        ApiProperties apiProperties = OS.getBeanProperty(ApiProperties.class, "server.api." + appid);

        // 如果未配置服务器私钥，抛出异常
        LX.exObj(apiProperties.getPrivateKey(), "请检查server.api." + appid + ".privateKey是否配置!");

        String ip = OS.getIp(request);
        // 判断是否开启了白名单并且IP未在白名单中
        if (LX.isNotEmpty(apiProperties.getWhiteList())) {
            if (!ip.matches(apiProperties.getWhiteList())) {
                log.info("ip:{}, 实际配置:{}",ip,apiProperties.getWhiteList());
                OS.responseErrorResult(DefaultResult.IP_LIMIT.setMessage("调用IP异常:" + ip));
                throw new RuntimeException("调用IP异常:" + ip);
            }
        }

        // 创建RSA对象，用于解密RSA AES密钥
        Rsa rsa = Rsa.privateKey(apiProperties.getPrivateKey());

        // 解密RSA AES密钥得到AES密钥字符串
        String aesKey = rsa.decryptToString(rsaAeskey);

        // 创建AES对象，用于解密请求内容
        aes = new Aes().key(aesKey);
        // Cached before the timestamp is checked, so any later lookup in this request returns this
        // same instance.
        request.setAttribute(RSA_AES, aes);

        // 解密RSA时间戳得到原始时间戳字符串
        String timestamp = aes.decryptToString(rsaTimestamp);

        // 使用AES密钥和时间戳进行API调用标识验证
        checkApiTimeAndRepeat(timestamp, aesKey);

        // 返回AES密钥对象
        return aes;
    }

    @Override
    protected byte[] encrypt(byte[] bytes) throws Exception {
        // Encrypts with the AES key cached for this request and returns the Base64 text as UTF-8
        // bytes.
        return getAes(OS.getRequest()).encryptToEncoder(bytes).getBase64String().getBytes(StandardCharsets.UTF_8);
    }
}
