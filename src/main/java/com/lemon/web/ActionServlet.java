/*
 * Dispatches each request to a public method of an ActionObject subclass. The "handler" parameter
 * names the class, and "op" names the method, converted from snake case to camel case. Unless
 * "_no_html" is true, the output is wrapped in an HTML page and the object's afterAction runs
 * after the action. A form or grid submission whose class has no method of that name falls back to
 * handleWebForm or handleWebGrid.
 */
package com.lemon.web;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.action_handler.WebFormHandler;
import com.lemon.web.action_handler.WebGridHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("UTF-8");
		PrintWriter out = null;
		
		// A missing "handler" defaults to ActionObject itself, while a missing "op" ends the
		// request with an empty response.
		String sHandler = StringUtil.nullValue(request.getParameter("handler"), ActionObject.class.getName());
		String sOp = StringUtil.nullValue(request.getParameter("op"), "");
		if( sHandler.length()==0 || sOp.length()==0 ) return;
		
		boolean bNoHTML = Convertor.toBool(request.getParameter("_no_html"));
		if( !bNoHTML ) {
			out = response.getWriter();
			out.println("<HTML>\n<HEAD>\n<meta HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;\" charset=\"utf-8\">\n</HEAD>\n<BODY>\n");
		}		
		
		try {
			String sActionMethod = toMethodName(sOp);
			// asSubclass makes a class outside the ActionObject hierarchy throw ClassCastException
			// before any instance is made, and the catch below reports it.
			Object object = Class.forName(sHandler, false, getClass().getClassLoader()).asSubclass(ActionObject.class).newInstance();
			boolean bAutoAction = false;
			if( WebFormHandler.isWebFromAction(request) || WebGridHandler.isWebGridAction(request) ) {
				bAutoAction = true;
				Method[] methods = object.getClass().getMethods();
				// Only the name is compared, so a same-named method with other parameters still
				// suppresses the fallback and then fails the lookup in invokeActionMethod.
				for(int i=0; i<methods.length; i++) if( methods[i].getName().equals(sActionMethod) ) {
					bAutoAction = false; break;
				}
			}
						
			
			if( bAutoAction ) {
				if( WebFormHandler.isWebFromAction(request) ) sActionMethod = toMethodName("handle_web_form");
				// When a request counts as both kinds, this check runs second, so the grid method
				// wins.
				if( WebGridHandler.isWebGridAction(request) ) sActionMethod = toMethodName("handle_web_grid");
			}
			invokeActionMethod(object, sActionMethod, request, response);
			if( !bNoHTML ) invokeActionMethod(object, "afterAction", request, response);
		} catch(Exception e) {
			e.printStackTrace();
			// The trace also goes into the response, so the failure shows up in the returned page.
			e.printStackTrace(response.getWriter());
		}
		
		if( !bNoHTML && out !=null ) out.println("</BODY>\n</HTML>\n");
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * getMethod finds only public methods, inherited ones included, with exactly the parameters
	 * (HttpServletRequest, HttpServletResponse); any other method raises NoSuchMethodException.
	 */
	private void invokeActionMethod(Object object, String sMethodName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Method method = object.getClass().getMethod(sMethodName, 
				new Class[] { HttpServletRequest.class , HttpServletResponse.class });
		method.invoke(object, new Object[]{request, response});
	}

	private String toMethodName(String sOp) {
		String sRet = "";
		// Example: "Handle_Web_Grid" is lowercased and split into handle, web and grid, then
		// joined as "handleWebGrid".
		String[] aParam = StringUtil.split(sOp.toLowerCase(), "_");
		sRet = aParam[0].toLowerCase();
		for(int i=1; i<aParam.length; i++) {
			sRet += aParam[i].substring(0,1).toUpperCase() + aParam[i].substring(1);
		}
		return sRet;
	}
}
