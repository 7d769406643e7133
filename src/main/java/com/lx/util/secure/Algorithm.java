package com.lx.util.secure;

/**
 * 所有加解密算法与编码的标记接口
 */
public interface Algorithm {
}
