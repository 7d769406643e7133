/*
 * Integer codes for success (200) and error (500).
 */
package com.lx.constant;

public class DefaultStatusCode {
	
	/**
     * 请求成功
     */
    public static final int OK = 200;

    /**
     * 请求异常
     */
    public static final int ERROR = 500;  
    
       
	
}
