package com.lemon.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.pool.ConnectionManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebAppStartTest {
	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	@Test
	public void settingsComeFromWebXml() {
		assertEquals("lemon", WebConfig.getInstance().getAppId());
		assertEquals("mysql", WebConfig.getInstance().getDBVendor());
		assertTrue(WebConfig.getInstance().getPooled());
	}

	@Test
	public void queryRunsThroughThePool() {
		SQLCommand cmd = new SQLCommand();
		assertEquals("2", cmd.queryScalar("select 1+1"));
		assertEquals("", cmd.getError());
		assertTrue(ConnectionManager.getConnectionProvider() != null);
	}

	@Test
	public void languageServletAnswersLanguage() throws Exception {
		String sAnswer = WebAppServer.fetch("/servlet/com.lemon.web.LanguageServlet?op=QL", null);
		assertTrue(sAnswer, sAnswer.contains("var sLanguage=\"zh\";") && sAnswer.contains("var sCountry=\"CN\";"));
	}
}
