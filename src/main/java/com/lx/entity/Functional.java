/*
 * Functional interfaces whose abstract method may throw Exception, each with a default run method
 * that calls it. run rethrows any failure wrapped in RuntimeException, so lambdas that throw
 * checked exceptions can be called without try/catch.
 */
package com.lx.entity;

import com.lx.annotation.Note;

public interface Functional {

	/**
	 *  有参数有返回值的函数
	 * @param <T> 参数
	 * @param <R> 返回值
	 */
	@FunctionalInterface
	public interface Function<T, R> {
		R apply(T t) throws Exception; 		
		default R run(T t) {
			try {
				return apply(t);
			} catch (Exception e) {
				// The caught exception becomes the cause, keeping its stack trace. A
				// RuntimeException thrown by apply is wrapped again rather than passed through.
				throw new RuntimeException(e);
			} 
		}
	}
	
	/**
	 *  有参数有返回值的函数
	 * @param <T> 参数1
	 * @param <U> 参数2
	 * @param <R> 返回值
	 */
	@FunctionalInterface
	public interface TFunction<T, U, R> {
		R apply(T t, U u) throws Exception; 		
		default R run(T t, U u) {
			try {
				return apply(t, u);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
	}

	

	/**
	 *  无参数函数
	 *
	 */
	@FunctionalInterface
	@Note("无参函数")
	public interface NoArgsFunc {
		void exec() throws Exception; 
		default void run() {
			try {
				exec();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	} 
	
	
    /**
     * Shares the simple name of java.util.function.Supplier. A file that uses both must qualify
     * one of them.
     */
    @FunctionalInterface
    public interface Supplier<T> {
        
        T get() throws Exception; 
        default T run() {
            try {
            	return get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    @FunctionalInterface
    public interface Consumer<T> {
        
        void accept(T t) throws Exception;
        default void run(T t) {
            try {
            	accept(t);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
