package com.lemon.encrypt;

/**
 * 提供加密语句解密接口
 */

public interface SQLDecoder
{

	/**
	 * 将sEncoded 进行解码，返回解密语句
	 */
	public String decode(String sEncoded);

}
