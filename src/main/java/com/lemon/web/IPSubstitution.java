/*
 * Rewrites text in both directions using a prefix and a list of replacement pairs. init takes both
 * from request parameters and stores them as cookie data through an AuthorizationClient. The
 * format methods read that cookie data back whenever a field is still empty. getDisplayFormat
 * turns prefixed saved forms into display forms, and getSaveFormat does the reverse.
 */
package com.lemon.web;

import com.lemon.toolkit.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IPSubstitution {
	AuthorizationClient client = null;
	HttpServletRequest request = null;
	HttpServletResponse response = null;
	private String sPrefix = "";
	private String sIPReplaceExp = "";
	/**
	 * Static, so it is shared by all instances; it is set once, on first construction, to the
	 * configured app id plus "_" and namespaces every cookie key.
	 */
	private static String sAppId = "";

	public IPSubstitution(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;

		if (sAppId.length() == 0) {
			sAppId = WebConfig.getInstance().getAppId() + "_";
		}
	}

	public void init(AuthorizationClient client) {
		this.client = client;

		sPrefix = StringUtil.nullValue(request.getParameter("ip_exp_prefix"));
		client.setCookieData(sAppId + "ip_exp_prefix", sPrefix);

		sIPReplaceExp = StringUtil.nullValue(request.getParameter("ip_replace_exp"));
		client.setCookieData(sAppId + "ip_replace_exp", sIPReplaceExp);
	}

	public void init() {
		if (client == null) {
			client = new AuthorizationClient();
			client.setRequest(request);
			client.setResponse(response);
		}

		sPrefix = StringUtil.nullValue(request.getParameter("ip_exp_prefix"));
		client.setCookieData(sAppId + "ip_exp_prefix", sPrefix);

		sIPReplaceExp = StringUtil.nullValue(request.getParameter("ip_replace_exp"));
		client.setCookieData(sAppId + "ip_replace_exp", sIPReplaceExp);
	}

	public String getDisplayFormat(String sContent) {
		if (client == null) {
			client = new AuthorizationClient();
			client.setRequest(request);
			client.setResponse(response);
		}
		// Cookie data is read only when a field is empty, so values set by init in the same
		// request win.
		if (sPrefix.length() == 0) {
			sPrefix = StringUtil.nullValue(client.getCookieData(sAppId + "ip_exp_prefix"));
		}
		if (sIPReplaceExp.length() == 0) {
			sIPReplaceExp = StringUtil.nullValue(client.getCookieData(sAppId + "ip_replace_exp"));
		}
		// Lines pair up: even index is the display form, the next is the saved form without
		// prefix. An odd line count skips the loop and returns the content unchanged. With "a\nb"
		// and prefix "p", "pb" becomes "a".
		String[] aReplaceInEditor = StringUtil.split(sIPReplaceExp, "\n");
		int i = 0;
		for (; aReplaceInEditor.length % 2 == 0 && i < aReplaceInEditor.length; i += 2) {
			sContent = StringUtil.replace(sContent, sPrefix + aReplaceInEditor[i + 1], aReplaceInEditor[i]);
		}
		return sContent;
	}

	public String getSaveFormat(String sContent) {
		if (client == null) {
			client = new AuthorizationClient();
			client.setRequest(request);
			client.setResponse(response);
		}
		if (sPrefix.length() == 0) {
			sPrefix = StringUtil.nullValue(client.getCookieData(sAppId + "ip_exp_prefix"));
		}
		if (sIPReplaceExp.length() == 0) {
			sIPReplaceExp = StringUtil.nullValue(client.getCookieData(sAppId + "ip_replace_exp"));
		}
		String[] aReplaceInEditor = StringUtil.split(sIPReplaceExp, "\n");
		int i = 0;
		// Mirror of getDisplayFormat: with "a\nb" and prefix "p", "a" becomes "pb".
		for (; aReplaceInEditor.length % 2 == 0 && i < aReplaceInEditor.length; i += 2) {
			sContent = StringUtil.replace(sContent, aReplaceInEditor[i], sPrefix + aReplaceInEditor[i + 1]);
		}
		return sContent;
	}
}
