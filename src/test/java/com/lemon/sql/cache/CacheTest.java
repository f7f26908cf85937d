/*
 * Tests CacheClient against the ProxyCacheAction servlet of the running application. The cache
 * timeout is shortened to 1500 ms so that expiry can be seen within the test. Both tests share
 * sHost, the application's host and port.
 */
package com.lemon.sql.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Values set and read through the ProxyCacheAction servlet of the running web application.
 */
public class CacheTest {
	private static String sHost;

	@BeforeClass
	public static void start() throws Exception {
		// Strips the scheme from the base URL, leaving host:port for the proxycache address and
		// the CacheClient constructor.
		sHost = WebAppServer.base().substring("http://".length());
		WebAppServer.setting("cache.service.timeout", "1500");
	}

	@Test
	public void setThenGetUntilTimeout() throws Exception {
		CacheClient client = CacheClient.getInstance("proxycache://" + sHost + "?user=cache&password=cache");
		assertTrue(client.setCacheData("k1", "值 one"));
		assertEquals("值 one", client.getCacheData("k1"));
		assertEquals("", client.getError());
		// 1700 ms is past the 1500 ms timeout, so the value has expired. An expired key reads as
		// "" with no error text, unlike a key that was never set.
		Thread.sleep(1700);
		assertEquals("", client.getCacheData("k1"));
		assertEquals("", client.getError());
		// A key never set answers the error text.
		assertEquals("", client.getCacheData("never"));
		assertTrue(client.getError().length() > 0);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// With a wrong password, the write fails with "Login Error" and reads return "".
		CacheClient client = new CacheClient(sHost, "cache", "wrong");
		assertFalse(client.setCacheData("k2", "v"));
		assertEquals("Login Error", client.getError());
		assertEquals("", client.getCacheData("k2"));
	}
}
