/*
 * Holds constant settings for the sequence service: two port numbers and the per-fetch ID cache
 * size.
 */
package com.lemon.sql.sequences;

public class SeqConst {
	public SeqConst(){
		
	}
	/**
	 * Sequence服务监听端口.
	 */
	public static final int PORT = 7753;
	/**
	 * Sequence服务的第二个端口.
	 */
	public static final int PORT2 = 7754;
	/**
	 * 每一次取数据缓存到内存中的ID号数.
	 */
	public static final int POOL_SIZE = 20;
	
}
