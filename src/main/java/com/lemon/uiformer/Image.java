/*
 * Renders an img tag with no closing tag, wrapped in an anchor to #IMAGE_BUTTON.
 */
package com.lemon.uiformer;

public class Image extends HTMLTag {

	public Image(String sSrc){
		super("img",false);		
		setSrc(sSrc);
	}

	public void setSrc(String sSrc){
		super.setAttribute("src",sSrc);
	}
	
	public String getOuterHTML(){
		return "<a href=\"#IMAGE_BUTTON\">" + super.getOuterHTML() + "</a>" ;
	}
}
