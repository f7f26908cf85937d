/*
 * Password input tag: an InputTag with type "password", default empty value, and "txt" name
 * prefix.
 */
package com.lemon.uiformer;

//Password标签封装
public class Password extends InputTag
{
	public Password()
	{
		this("");
	}
	public Password(String sValue)
	{
		super(sValue);
		super.setType("password");
		this.sNamePrefix = "txt";
	}
}
