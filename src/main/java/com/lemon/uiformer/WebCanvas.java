/*
 * Builds an HTML page as text by appending fragments to a WebCanvasBuffer; the first print with no
 * buffer set creates an in-memory one. beginForm records a form name that add(HTMLTag) stamps on
 * every tag until endForm clears it, so tags must be added between those two calls to belong to
 * the form. add(Panel) wraps the panel's children in a div, and getHTML reads back everything
 * printed so far.
 */
package com.lemon.uiformer;

import com.lemon.uiformer.util.WebCanvasBuffer;

public class WebCanvas {	
	protected String sError = "";
	boolean bDebug = false;
	protected String sFormName = "";
	/**
	 * Output sink shared by all print calls; stays null until setOutput or the first print.
	 */
	protected WebCanvasBuffer output = null;

	public void setOutput(WebCanvasBuffer output) {
		this.output = output;	
	}
	
	/**
	 * Lazily creating the default buffer here lets callers print without calling setOutput.
	 */
	public void print(String sHtml) {
		if (output == null)
			output = new DefaultWebCanvasBuffer();
		output.print(sHtml);
	
	}

	public void println(String sHtml) {
		this.print(sHtml);
		this.print("<BR>");
	}

	/**
	 * An empty sLib gives only the loader script tag; a name such as "grid" adds a second script
	 * calling include("grid").
	 */
	public static String getInitScript(String sLib) {
		String sHTML = "<script language=javascript src=\"/_web_api/web_api_wapper.js\"></script>\n";
		
		if (sLib.length() > 0)
			sHTML += "<script language=javascript>$wapper.api.include(\"" + sLib + "\")</script>\n";
			
		return sHTML;
	}
	
	public void beginForm() {
		beginForm("form1","");
	}
	
	/**
	 * The name is written as both name and id, and sFormAttr is appended raw inside the tag.
	 */
	public void beginForm(String sFormName,String sFormAttr) {
		this.print("<form name=\"" + sFormName +"\" id=\"" + sFormName + "\" " + sFormAttr + ">");
		this.sFormName = sFormName;
	}
		
	public void endForm() {
		this.print("</form>");
		sFormName = "";
	}

	public void beginScript() {
		beginScript("javascript");
	}

	public void beginScript(String sLang) {
		this.print("<script language=" + sLang + ">\n");
	}

	public void endScript() {
		this.print("</script>\n");
	}
	
	/**
	 * The tag takes the current form name, which is "" outside beginForm/endForm.
	 */
	public void add(HTMLTag obj) {
		obj.setOwnerForm(sFormName);
		this.print(obj.getOuterHTML());
	}
	
	
	public void add(Panel pan) {
		// The canvas is handed to the panel before its attributes and children are rendered.
		pan.setCanvas(this);	
		this.print("<div " + pan.getAttributes() + ">");
		
		for (int i = 0;i < pan.getObjectCount();i++)
			add(pan.getObject(i));
			
		this.print("</div>");
	}
	
	
	public String getError() {
		return sError;
	}

	public String getHTML() {
		return output.getOutput();
	}
	
	/**
	 * Replaces everything printed so far with sHtml.
	 */
	public void setHTML(String sHtml) {
		output.reset();
		output.print(sHtml);
	}
	
	public void setDebug(boolean bDebug) {
		this.bDebug = bDebug;
	}
	
	public boolean getDebug() {
		return bDebug;
	}
	
	private class DefaultWebCanvasBuffer implements WebCanvasBuffer {
		StringBuffer sbuff = new StringBuffer();
		
		public String getOutput() {
			return sbuff.toString();	
		}
		
		public void print(String sHtml) {
			sbuff.append(sHtml);
		}
		
		public void reset() {
			sbuff.setLength(0);	
		}
		
		public StringBuffer getStringBuffer() {
			return sbuff;
		}

	}

}
