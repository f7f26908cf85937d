/*
 * Runs one web action per request and keeps what it produced: handleWebForm and handleWebGrid pass
 * the stored LoginInfo to a handler and, on failure, queue a JavaScript alert; afterAction then
 * writes that script, or the request's "script" parameter, into the response. setLoginInfo has to
 * run before the handle methods, because each passes the login field as it stands at that moment.
 */
package com.lemon.web;

import com.lemon.toolkit.StringUtil;
import com.lemon.web.action_handler.WebFormHandler;
import com.lemon.web.action_handler.WebGridHandler;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionObject {
	/**
	 * Script text that afterAction emits; an empty string means nothing has been queued.
	 */
	private String sAfterAction = "";
	private String sExecutedSQL = "";	
	private LoginInfo login = null;
	
	public void setLoginInfo(LoginInfo login) {
		this.login = login;		
	}
		
	/**
	 * On success, records the handler's executed SQL and returns its identity value. On failure,
	 * returns "" and queues an alert only if the handler reported a data error.
	 */
	public String handleWebForm(HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
		WebFormHandler handler = new WebFormHandler(request, response);
		if( handler.handleAction(login) ) {
			this.sExecutedSQL = handler.getExecutedSQL(); 
			return handler.getIdentityValue();
		} else {
			if( handler.getDataError().length() > 0 ) {
				this.setScript("alert(\"" + HTMLCoder.jsStringEncode(handler.getDataError()) + "\")");
			}
			return "";
		}
	}
	
	public void handleWebGrid(HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
		this.handleWebGrid(request, response, new DefaultDeleteRule());
	}
	public void handleWebGrid(HttpServletRequest request, HttpServletResponse response, DeleteRule rule) throws SQLException, IOException {
		WebGridHandler hdl = new WebGridHandler(request, response, rule);
		if( !hdl.handleDelete(login) ) {
			if( hdl.getPrompt().length() > 0 ) setScript("alert(\"" + HTMLCoder.jsStringEncode(hdl.getPrompt()) + "\")");
		}
	}
	
	public void setScript(String sAfterAction) {
		this.sAfterAction = sAfterAction;
	}
	
	public void afterAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A script queued by a handle method takes precedence; the request parameter is read only
		// when nothing is queued.
		if( this.sAfterAction.length()==0 ) this.sAfterAction = StringUtil.nullValue(request.getParameter("script"));
		if( this.sAfterAction.length()==0 ) return;
		
		response.getWriter().println("<script language=javascript>" + this.sAfterAction + ";</script>");
	}
	
	/**
	 * Delegates to handleWebForm, so an "op" of handle_web_from in ActionServlet reaches the same
	 * behaviour.
	 */
	public String handleWebFrom(HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
		return this.handleWebForm(request, response);
	}
	
	protected String getExecutedSQL() {
		return this.sExecutedSQL;
	}
}
