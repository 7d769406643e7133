/*
 * Pairs an arbitrary payload object with the name of the index it belongs to; both are fixed at
 * construction.
 */
package com.lx.boot.es;

public class EsData {
    private Object data;
    private String index;
    public EsData(Object data, String index) {
        this.data = data;
        this.index = index;
    }

    public Object getData() {
        return data;
    }

    public String getIndex() {
        return index;
    }
}
