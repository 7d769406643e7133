/*
 * Common contract for reversible text codecs: each direction takes bytes or a string and returns
 * bytes or a string.
 */
package com.lx.util.secure.algorithm.coder;

import com.lx.util.secure.Algorithm;

public interface Coder extends Algorithm {
    byte[] encode(byte[] bytes);
    byte[] encode(String data);
    String encodeToString(byte[] bytes);
    String encodeToString(String data);

    byte[] decode(byte[] bytes);
    byte[] decode(String data);
    String decodeToString(byte[] bytes);
    String decodeToString(String data);
}
