/*
 * Checks two cookie-backed helpers through small servlets on the embedded server. LoginServlet
 * sets login values through a LoginInfo subclass when user_id is given and otherwise only reads
 * them back, so a second request carrying the returned cookie shows what survived. IPServlet sets
 * up IPSubstitution from parameters on the first request and later rebuilds it from cookies alone.
 * The tests replay Set-Cookie values by hand as Cookie headers, and also send changed or no
 * cookies to see the empty case.
 */
package com.lemon.web;

import static org.junit.Assert.assertEquals;

import com.lemon.WebAppServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login values go into the <webapp.id>_COOKIE cookie through AuthorizationClient and come back
 * on the next request.
 */
public class LoginCookieTest {
	/**
	 * hasPerm allows every key, so permissions play no part in these tests.
	 */
	public static class UserLogin extends LoginInfo {
		public UserLogin(HttpServletRequest request, HttpServletResponse response) {
			super(request, response);
		}

		public boolean hasPerm(String sKey) {
			return true;
		}
	}

	public static class LoginServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			UserLogin login = new UserLogin(request, response);
			// Only a request with user_id writes values; the login name holds '=' and a space to
			// check that the cookie keeps such characters intact.
			if (request.getParameter("user_id") != null) {
				login.setUserId(request.getParameter("user_id"));
				login.setLoginName("zhang=san co");
				login.setUserName("张三");
				login.setUserType("admin");
			}
			// The encoding is set before getWriter, since the servlet API applies it only then, so
			// the user name arrives as UTF-8.
			response.setCharacterEncoding("UTF-8");
			// Five fields joined by '|'; with no valid cookie the tests expect empty strings, not
			// "null", for the first four.
			response.getWriter().print(login.getUserId() + "|" + login.getLoginName() + "|" + login.getUserName() + "|"
					+ login.getUserType() + "|" + login.getIpAddr());
		}
	}

	/** init stores the prefix and replacements; a later request turns content both ways. */
	public static class IPServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			IPSubstitution ip = new IPSubstitution(request, response);
			// Settings are taken from parameters only when ip_exp_prefix is present; otherwise
			// IPSubstitution has to find them in the cookies.
			if (request.getParameter("ip_exp_prefix") != null)
				ip.init();
			// The configured URL is replaced by the prefix plus its name, HOST, and
			// getDisplayFormat turns that back.
			String sSaved = ip.getSaveFormat("<img src=http://10.0.0.5/a.png>");
			response.getWriter().print(sSaved + "|" + ip.getDisplayFormat(sSaved));
		}
	}

	@BeforeClass
	public static void register() throws Exception {
		WebAppServer.start().addServlet(new ServletHolder(new LoginServlet()), "/test/login");
		WebAppServer.start().addServlet(new ServletHolder(new IPServlet()), "/test/ip");
	}

	@Test
	public void ipSubstitutionFromCookies() throws Exception {
		// %24 is '$' and %0A a newline separating the URL to replace from its name HOST.
		HttpURLConnection con = (HttpURLConnection) new URL(WebAppServer.base()
				+ "/test/ip?ip_exp_prefix=%24IP_&ip_replace_exp=http%3A%2F%2F10.0.0.5%0AHOST").openConnection();
		StringBuffer sCookies = new StringBuffer();
		// Every Set-Cookie is cut to its name=value part before the first ';' and the parts are
		// joined with "; " into one Cookie header.
		java.util.List aCookies = con.getHeaderFields().get("Set-Cookie");
		for (int i = 0; i < aCookies.size(); i++) {
			String sCookie = (String) aCookies.get(i);
			sCookies.append(i == 0 ? "" : "; ").append(sCookie.substring(0, sCookie.indexOf(';')));
		}
		assertEquals("<img src=$IP_HOST/a.png>|<img src=http://10.0.0.5/a.png>", new String(readAll(con), "UTF-8"));
		con = (HttpURLConnection) new URL(WebAppServer.base() + "/test/ip").openConnection();
		// The replayed request has no parameters, so the same answer shows the settings came back
		// from the cookies.
		con.setRequestProperty("Cookie", sCookies.toString());
		assertEquals("<img src=$IP_HOST/a.png>|<img src=http://10.0.0.5/a.png>", new String(readAll(con), "UTF-8"));
		// A visitor without the settings gets the content as it is.
		con = (HttpURLConnection) new URL(WebAppServer.base() + "/test/ip").openConnection();
		assertEquals("<img src=http://10.0.0.5/a.png>|<img src=http://10.0.0.5/a.png>", new String(readAll(con), "UTF-8"));
	}

	@Test
	public void valuesComeBackFromTheCookie() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebAppServer.base() + "/test/login?user_id=42").openConnection();
		String sCookie = con.getHeaderField("Set-Cookie");
		// Closing the stream completes the request after the cookie header has been read.
		con.getInputStream().close();
		// The cookie is named after the web app id plus _COOKIE, here lemon.
		assertEquals("lemon_COOKIE", sCookie.substring(0, sCookie.indexOf('=')));

		con = (HttpURLConnection) new URL(WebAppServer.base() + "/test/login").openConnection();
		con.setRequestProperty("Cookie", sCookie.substring(0, sCookie.indexOf(';')));
		// The test expects getIpAddr to report this header rather than the socket address.
		con.setRequestProperty("X-Real-IP", "10.1.2.3");
		String sAnswer = new String(readAll(con), "UTF-8");
		assertEquals("42|zhang=san co|张三|admin|10.1.2.3", sAnswer);
		// A cookie changed in the browser gives no values.
		con = (HttpURLConnection) new URL(WebAppServer.base() + "/test/login").openConnection();
		// Changing 42 to 43 alters the cookie value; all four values come back empty and the
		// address falls back to the loopback peer, since no header is sent.
		con.setRequestProperty("Cookie", sCookie.substring(0, sCookie.indexOf(';')).replace("42", "43"));
		assertEquals("||||127.0.0.1", new String(readAll(con), "UTF-8"));
	}

	/**
	 * Reads the body byte by byte up to end of stream; the caller decodes it.
	 */
	private static byte[] readAll(HttpURLConnection con) throws IOException {
		java.io.InputStream in = con.getInputStream();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int n; (n = in.read()) != -1;)
			out.write(n);
		return out.toByteArray();
	}
}
