/*
 * String-keyed HashMap for loose parameters; getStr gives the value's toString, null when absent
 * or null.
 */
package com.lx.entity;

import com.lx.annotation.Note;

import java.util.HashMap;

@Note("键值对参数")
public class Var extends HashMap<String, Object> {

    @Note("获取字符串值")
    public String getStr(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
