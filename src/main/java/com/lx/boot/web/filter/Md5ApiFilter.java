/*
 * Treats the request body as a signed JSON envelope. It checks the timestamp and nonce, then
 * compares the sign field with an MD5 computed over the envelope fields plus the Authorization
 * token. If the signature matches, it returns the Base64-decoded data field as the real body.
 * Responses are returned unchanged.
 */
package com.lx.boot.web.filter;

import com.lx.annotation.Note;
import com.lx.constant.DefaultBaseConstant;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.util.secure.algorithm.coder.CoderType;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("md5ApiFilter")
@Note("对入参进行md5签名校验")
public class Md5ApiFilter extends ApiEncryptFilter{

    @Override
    protected byte[] decrypt(HttpServletRequest request, byte[] bodys) throws IOException {

        String dataJson = new String(bodys, StandardCharsets.UTF_8);

        LX.exObj(dataJson, "签名验证失败,没有入参");
        // Signed bodies must be JSON objects, because the fields are read from a map.
        if (!dataJson.startsWith("{")) {
            LX.exMsg("POST参数需要加密时 body消息需要是json对象形式!");
        }
        // 1. 将入参转为map
        Var map = LX.toMap(dataJson);
        // 2. 检查接口时间戳和随机字符串是否使用过
        String timestamp = map.getStr("timestamp");
        String nonce = map.getStr("nonce");
        checkApiTimeAndRepeat(timestamp,nonce);
        // 3. 校检签名
        String sign = LX.ifEmpty(map.getStr("sign"), "");
        String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
        // The Authorization header is added under the name token before the signature is computed,
        // so the client must include the same token when it signs.
        map.put("token", token);
        String expected = LX.md5(LX.createLinkString(map));
        // The comparison ignores letter case, and MessageDigest.isEqual does not stop early at the
        // first differing byte.
        boolean signMatches = MessageDigest.isEqual(sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        LX.exMsg(!signMatches, "方法签名认证失败! 请检查签名是否正确");
        // 4. 解码data数据获取入参实际数据
        String data = map.getStr("data");
        // An absent or empty data field gives an empty body, and the chain still runs.
        if(LX.isEmpty(data)){
            return new byte[0];
        }
        byte[] reqBodyBytes = CoderType.BASE64.decode(data);
        log.info("url==>{} 实际请求参数:{}", request.getServletPath(), reqBodyBytes.length > 5000?"参数过长":new String(reqBodyBytes, StandardCharsets.UTF_8) );
        return reqBodyBytes;
    }

    @Override
    protected byte[] encrypt(byte[] bytes) throws Exception {
        return bytes;
    }
}
