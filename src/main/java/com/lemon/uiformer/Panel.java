/*
 * Holds the layout of a group of tags: an alignment and four margins, rendered as attribute text.
 * Tags added while a WebCanvas is attached go to the canvas; otherwise they are kept in the
 * panel's own list, which getObject and getObjectCount read.
 */
package com.lemon.uiformer;

import java.util.Vector;

public class Panel {
	/**
	 * Filled only by add calls made while no canvas is set.
	 */
	Vector tags = new Vector();
	WebCanvas canvas = null;
	private String sAlign = "left";
	private String sMarginLeft = "";
	private String sMarginTop = "";
	private String sMarginRight = "";
	private String sMarginBottom = "";	
	public String getAlign(){ return sAlign; }
	public void setAlign(String sAlign){ this.sAlign = sAlign; }	
	public String getMarginLeft(){ return sMarginLeft; }
	public void setMarginLeft(String sMargin){ sMarginLeft = sMargin; }	
	public String getMarginTop(){ return sMarginTop; }
	public void setMarginTop(String sMargin){ sMarginTop = sMargin; }	
	public String getMarginRight(){ return sMarginRight; }
	public void setMarginRight(String sMargin){ sMarginRight = sMargin; }	
	public String getMarginBottom(){ return sMarginBottom; }
	public void setMarginBottom(String sMargin){ sMarginBottom = sMargin; }
	public void setMargin(String sMargin){
		setMarginLeft(sMargin);
		setMarginTop(sMargin);
		setMarginRight(sMargin);
		setMarginBottom(sMargin);
	}

	/**
	 * Margins come out as padding, and only the ones that are not empty. E.g. setMargin("5px")
	 * with the default align gives align="left" followed by a style holding padding-left,
	 * padding-top, padding-right and padding-bottom, each 5px.
	 */
	public String getAttributes(){
		String sRet = "align=\"" + getAlign() + "\" ";
		String sMargin = "";
		if (getMarginLeft().length() > 0 ) sMargin += "padding-left:" + getMarginLeft() + ";";
		if (getMarginTop().length() > 0 ) sMargin += "padding-top:" + getMarginTop() + ";";
		if (getMarginRight().length() > 0 ) sMargin += "padding-right:" + getMarginRight() + ";";
		if (getMarginBottom().length() > 0 ) sMargin += "padding-bottom:" + getMarginBottom() + ";";
		if (sMargin.length() > 0 )	sRet += " style=\"" + sMargin + "\""; 
		return sRet;
	}
	
	/**
	 * Index runs from 0 to getObjectCount()-1 over the local list only.
	 */
	public HTMLTag getObject(int index){
		return (HTMLTag)tags.elementAt(index);
	}
	public int getObjectCount(){
		return tags.size();
	}
	
	public void setCanvas(WebCanvas parent){
		canvas = parent;
	}
		
	/**
	 * After setCanvas, tags go to the canvas and not into the list.
	 */
	public void add(HTMLTag tag){
		if (canvas != null) canvas.add(tag);
		else tags.add(tag);
	}

}
