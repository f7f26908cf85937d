/*
 * Hidden input field whose bound name and id get the "txt" prefix.
 */
package com.lemon.uiformer;

public class Hidden extends InputTag{

	public Hidden(){
		this("");
	}
	public Hidden(int nValue){
		this(new String(new StringBuilder().append(nValue).toString()));
	}
	public Hidden(String sValue){
		super(sValue);
		super.setType("hidden");
		sNamePrefix = "txt";
	}
	
}
