/*
 * Declares a text-output contract: print strings, then read or reset the output.
 */
package com.lemon.uiformer.util;

public interface WebCanvasBuffer
{
	public void print(String s);
	public String getOutput();
	public void reset();
	/**
	 * Interface methods are implicitly public, even without the modifier.
	 */
	StringBuffer getStringBuffer();
}
