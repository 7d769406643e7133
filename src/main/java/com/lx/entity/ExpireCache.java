/*
 * Keeps values in a size-bounded, insertion-ordered synchronized map, stamping each with an
 * absolute deadline when stored. Expired entries are not swept; get drops them when it reads them.
 * Once the map grows past maxCapacity, the earliest inserted entry is evicted.
 */
package com.lx.entity;

import com.lx.annotation.Note;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

@Note("固定过期时间的缓存")
public class ExpireCache<T, R> {

	
    @Note("缓存key最大数量")
    private final long maxCapacity;

    @Note("缓存过期时长")
    private final long expire;

    @Note("缓存数据使用 数据大于maxCapacity个时 会移除快失效的数据")
    private final Map<T, ExpireKey> propertyMap = Collections.synchronizedMap(new LinkedHashMap<T, ExpireKey>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > maxCapacity;
        }
    });
    
    
    
    

    @Note("默认最大缓存数量")
    public final static long DEFAULT_CAPACITY = 1024 * 10L;
    @Note("默认过期时长")
    public final static long DEFAULT_EXPIRE = 1000 * 24 * 60 * 60L;
    
    
    
    @Note("默认时长1天 默认最大缓存数量 10240")
    public ExpireCache() { 
    	this.maxCapacity = DEFAULT_CAPACITY;
		this.expire = DEFAULT_EXPIRE; 
    }
    
    public ExpireCache(@Note("缓存最大数量") long maxCapacity, @Note("缓存时长") long expire) {
        // Both values must be at least 1. expire is in milliseconds because ExpireKey adds it to
        // System.currentTimeMillis().
        if (maxCapacity < 1 || expire < 1) {
            throw new IllegalArgumentException();
        }
        this.maxCapacity = maxCapacity;
        this.expire = expire;
    }
    
    // ------------------------------添加方法-------------------------------------------
    

    @Note("存入缓存")
    public void put(T key, R value) {
    	// Null keys are silently ignored; null values are stored like any other.
    	if(key == null) {
    		return;
    	} 
        propertyMap.put(key, new ExpireKey(expire, value));
    }

    @Note("存入缓存")
    public void putAll(Map<T, R> map) {
    	
    	if(map == null) {
    		return;
    	} 
    	// Each entry reads the clock separately, so deadlines within one batch can differ by a few
    	// milliseconds.
    	for (Map.Entry<T, R> entry : map.entrySet()) {
    		propertyMap.put(entry.getKey(), new ExpireKey(expire, entry.getValue()));
		}
    }
     
    

    @Note("获取缓存数据")
    public R get(T key) {
    	if(key == null) {
    		return null;
    	} 
    	ExpireKey expireKey = propertyMap.get(key);
    	if(expireKey == null) {
    		return null;
    	}
        // Removing on read keeps expired data from being returned later. The caller sees null, the
        // same as for a missing key or a stored null.
        if (expireKey.isExpire()) {
            propertyMap.remove(key);
            return null;
        } 
        return expireKey.value;
    }
    
    @Note("获取缓存中的数据 为空使用r, 并存入缓存")
    public R get(T key, R r) {  
    	if(key == null) {
    		return null;
    	} 
    	ExpireKey expireKey = propertyMap.get(key);
    	// A missing or expired entry falls through to storing r with a fresh deadline. A null r is
    	// cached as well.
    	if(expireKey != null && !expireKey.isExpire()) { 
    		return expireKey.value;
    	}
    	
    	this.put(key, r);
    	return r; 
    }
    
    
    @Note("获取缓存中的数据 为空时执行supplier获取, 并存入缓存")
    public R get(T key, Supplier<R> supplier) {  
    	if(key == null) {
    		return null;
    	} 
    	ExpireKey expireKey = propertyMap.get(key);
    	if(expireKey != null && !expireKey.isExpire()) { 
    		return expireKey.value;
    	}
    	// The supplier runs only on a miss or expiry. A null supplier caches and returns null.
    	R r = supplier == null ? null : supplier.get();
    	this.put(key, r);
    	return r; 
    }
    

    @Note("缓存个数")
    public long size() {
        // Counts expired entries that have not yet been read and removed.
        return propertyMap.size();
    }

    @Note("删除缓存")
    public void remove(T key) {
    	if(key == null) {
    		return;
    	} 
        propertyMap.remove(key);
    }

    @Note("清理缓存")
    public void clear() {
        propertyMap.clear();
    }
    
    
 


    /**
     * Non-static inner class, so it can hold a value of the outer type R.
     */
    private class ExpireKey { 
    	long expire;
    	R value;
    	public ExpireKey(long delayTime, R value) {
    		// Absolute deadline. For example, put at time 1000 with expire 500 gives 1500.
    		expire = System.currentTimeMillis() + delayTime;
    		this.value = value;
    	}

    	boolean isExpire() {
    		// Strict comparison: at exactly 1500 the entry is still valid; from 1501 it has
    		// expired.
    		return expire < System.currentTimeMillis();
    	}
    	
		@Override
		public String toString() {
			return "{expire=" + expire + ",isExpire=" + isExpire() + ", value=" + value + "}";
		}
    	
    	
    }

    @Override
    public String toString() {
        return propertyMap.toString();
    }
}
