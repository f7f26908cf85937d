/*
 * Input tag whose type is set to text and sNamePrefix to "txt"; the no-argument constructor passes
 * an empty string.
 */
package com.lemon.uiformer;

public class TextBox extends InputTag {
	public TextBox() {
		this("");
	}
	public TextBox(String v) {
		super(v);
		super.setType("text");
		sNamePrefix = "txt";
	}
}
