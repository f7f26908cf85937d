package com.lemon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web application from src/main/webapp in an embedded Jetty on a free port, shared by all
 * tests. The calling thread gets the application's class loader, so WebConfig reads the web.xml
 * settings through JNDI as it does inside a request.
 */
public final class WebAppServer {
	private static Server server;
	private static WebAppContext context;

	private WebAppServer() {
	}

	public static synchronized WebAppContext start() throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			context = new WebAppContext();
			context.setContextPath("/");
			context.setBaseResource(new org.eclipse.jetty.util.resource.ResourceCollection(new String[] { "src/main/webapp", "stubs/webapp" }));
			context.setParentLoaderPriority(true);
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
			context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
					new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(),
					new PlusConfiguration(), new org.eclipse.jetty.annotations.AnnotationConfiguration(),
					new JettyWebXmlConfiguration() });
			// A DataSource the container binds, for the "jndi" connection mode: PostgreSQL, so a
			// query shows which path it took.
			org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
			ds.setUrl("jdbc:postgresql://127.0.0.1:5432/test");
			ds.setUser("postgres");
			new org.eclipse.jetty.plus.jndi.EnvEntry(server, "jdbc/lemon", ds, false);
			server.setHandler(context);
			server.start();
		}
		Thread.currentThread().setContextClassLoader(context.getClassLoader());
		return context;
	}

	/**
	 * Sets one WebConfig setting for the running tests, as a web.xml entry would; null restores
	 * the web.xml value.
	 */
	public static void setting(String sKey, String sValue) throws Exception {
		java.lang.reflect.Field field = com.lemon.web.WebConfig.class.getDeclaredField("map");
		field.setAccessible(true);
		java.util.Map map = (java.util.Map) field.get(com.lemon.web.WebConfig.getInstance());
		if (sValue == null)
			map.remove(sKey.toLowerCase());
		else
			map.put(sKey.toLowerCase(), sValue);
	}

	/**
	 * Loads the example tables of WEB-INF/demo.sql into MariaDB afresh.
	 */
	public static void loadDemo() throws Exception {
		start();
		com.lemon.sql.SQLCommand cmd = new com.lemon.sql.SQLCommand();
		if (!cmd.execute(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/webapp/WEB-INF/demo.sql")), "UTF-8")))
			throw new IllegalStateException(cmd.getError());
	}

	/**
	 * Starts the stand-in sequence service on a free port and points the setting at it; closing
	 * the socket stops it.
	 */
	public static java.net.ServerSocket startSeqService() throws Exception {
		start();
		java.net.ServerSocket service = new com.lemon.sql.sequences.SeqService().start(0);
		setting("database.sequences.service_port", "" + service.getLocalPort());
		return service;
	}

	public static String base() throws Exception {
		start();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * GET when sPost is null, else POST of the form body; the answer as UTF-8 text.
	 */
	public static String fetch(String sPath, String sPost) throws Exception {
		return new String(fetchBytes(sPath, sPost), "UTF-8");
	}

	public static byte[] fetchBytes(String sPath, String sPost) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + sPath).openConnection();
		if (sPost != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(sPost.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; in != null && (n = in.read(b)) != -1;)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
