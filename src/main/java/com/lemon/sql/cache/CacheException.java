/*
 * Checked exception with an optional message, which callers must catch or declare.
 */
package com.lemon.sql.cache;

public class CacheException extends Exception{
	public CacheException(){
	}
	public CacheException(String msg){
		super(msg);
	}
}
