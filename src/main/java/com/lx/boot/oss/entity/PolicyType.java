/*
 * Enumerates three access levels, each with a fixed hyphenated string form returned by getType.
 */
package com.lx.boot.oss.entity;

public enum PolicyType {
    /** 只读权限 */
    READ("read-only"),
    /** 只写权限 */
    WRITE("write-only"),
    /** 读写权限 */
    READ_WRITE("read-write");

    private final String type;
    public String getType() {
        return type;
    }

    PolicyType(String type) {
        this.type = type;
    }
}
