package com.lemon.web;

import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;

import org.junit.Test;

/**
 * The web application starts with its web.xml settings and answers a request.
 */
public class WebAppStartTest {
	@Test
	public void languageServletAnswersLanguage() throws Exception {
		String sAnswer = WebAppServer.fetch("/servlet/com.lemon.web.LanguageServlet?op=QL", null);
		assertTrue(sAnswer, sAnswer.contains("var sLanguage=\"zh\";") && sAnswer.contains("var sCountry=\"CN\";"));
	}
}
