/*
 * Drives the registered servlets over HTTP against demo data reloaded before every test, since
 * several tests insert, update or delete rows. Handler is an ImportAction that ActionServlet
 * reaches by class name and op, and Files serves the CSV and Excel files the import reads back by
 * URL. formFields and post replay a WebForm page: they lift the form's action and hidden _txt
 * fields from the page and send them back with the user's values. The other tests call chart,
 * language, proxy and combo data servlets and check the shape of their answers, including error
 * text for bad input.
 */
package com.lemon.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.encrypt.HmacSigner;
import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.DataParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The registered servlets through HTTP: dispatch, form save, grid delete, charts, language,
 * proxy, CSV data and import.
 */
public class ServletsTest {
	/**
	 * Opened once for the class and closed in stop, which also clears the port setting.
	 */
	private static ServerSocket seqService;

	/**
	 * The tests reach doIt with op=do_it and readFile with op=read_file through ActionServlet.
	 */
	public static class Handler extends ImportAction {
		public void doIt(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print("done " + request.getParameter("x"));
			// The test expects this script in the page, wrapped in a script tag with a trailing
			// ';'.
			setScript("parent.x=1");
		}

		/** Reads the uploaded file named by "file": rows as "a|b" lines. */
		public void readFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The file name's suffix picks the parser: .xls opens Excel, anything else CSV.
			DataParser parser = request.getParameter("file").endsWith(".xls") ? openExcel(request) : openCSV(request);
			StringBuffer sb = new StringBuffer();
			// Each line holds only the first two columns of one row.
			while (parser.next())
				sb.append(parser.getString(0)).append('|').append(parser.getString(1)).append('\n');
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print(sb);
		}
	}

	/** Serves the files that ImportAction opens by URL. */
	public static class Files extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The path after /files/ names the file; .xls gets a small workbook built in memory,
			// any other name gets CSV text.
			String sName = request.getPathInfo();
			byte[] aData;
			if (sName.endsWith(".xls")) {
				jxl.write.WritableWorkbook book = null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					book = jxl.Workbook.createWorkbook(out);
					jxl.write.WritableSheet sheet = book.createSheet("s", 0);
					sheet.addCell(new jxl.write.Label(0, 0, "编号"));
					sheet.addCell(new jxl.write.Label(1, 0, "名称"));
					sheet.addCell(new jxl.write.Label(0, 1, "1"));
					sheet.addCell(new jxl.write.Label(1, 1, "甲"));
					// The workbook reaches the byte buffer only on write, so write comes before
					// close and before toByteArray.
					book.write();
					book.close();
				} catch (Exception e) {
					// jxl's checked exceptions are wrapped so doGet can throw only IOException.
					throw new IOException(e);
				}
				aData = out.toByteArray();
			} else
				aData = "编号,名称\n1,\"甲,乙\"\n".getBytes(sName.contains("gbk") ? "GBK" : "UTF-8");
			response.getOutputStream().write(aData);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start().addServlet(new ServletHolder(new Files()), "/files/*");
		seqService = WebAppServer.startSeqService();
	}

	@AfterClass
	public static void stop() throws Exception {
		seqService.close();
		WebAppServer.setting("database.sequences.service_port", null);
	}

	@Before
	public void loadDemo() throws Exception {
		// Runs before every test so each starts from the same demo rows.
		WebAppServer.loadDemo();
	}

	private static String action(String sQuery, String sPost) throws Exception {
		return WebAppServer.fetch("/servlet/com.lemon.web.ActionServlet?" + sQuery, sPost);
	}

	@Test
	public void actionDispatch() throws Exception {
		String sAnswer = action("handler=" + Handler.class.getName() + "&op=do_it&x=5", null);
		assertTrue(sAnswer, sAnswer.startsWith("<HTML>") && sAnswer.contains("done 5")
				&& sAnswer.contains("<script language=javascript>parent.x=1;</script>"));
		// With _no_html=1 only the handler's own output comes back, without the page and script.
		assertEquals("done 5", action("handler=" + Handler.class.getName() + "&op=do_it&x=5&_no_html=1", null));
		// A handler without op writes nothing.
		assertEquals("", action("handler=" + Handler.class.getName(), null));
		// after_action needs no handler and writes the given script back with a ';' added.
		assertTrue(action("op=after_action&script=parent.y=2", null).contains("parent.y=2;"));
		assertTrue(action("handler=no.such.Handler&op=do_it", null).contains("ClassNotFoundException"));
		// Only an ActionObject is made from the handler's name.
		assertTrue(action("handler=java.lang.Object&op=to_string", null).contains("ClassCastException"));
	}

	/** The form's action and hidden fields as WebForm wrote them. */
	private static Map formFields(String sPage) {
		// A LinkedHashMap keeps the fields in page order; _action holds the form's URL rather than
		// a field.
		Map map = new LinkedHashMap();
		Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(sPage);
		// find is not checked: a page without an action attribute makes group throw
		// IllegalStateException.
		m.find();
		map.put("_action", m.group(1));
		// Only hidden inputs named _txt… are taken, and &quot; is turned back into '"' so each
		// value is posted as the form wrote it.
		m = Pattern.compile("<input type=hidden name=(_txt\\w+) value=\"([^\"]*)\">").matcher(sPage);
		while (m.find())
			map.put(m.group(1), m.group(2).replace("&quot;", "\""));
		return map;
	}

	private static String post(Map fields, String sValues) throws Exception {
		// The body starts with the user's values, then each hidden field URL-encoded; _action is
		// skipped because it is the target URL.
		StringBuffer sBody = new StringBuffer(sValues);
		for (java.util.Iterator it = fields.keySet().iterator(); it.hasNext();) {
			String sKey = (String) it.next();
			if (!sKey.equals("_action"))
				sBody.append('&').append(sKey).append('=').append(URLEncoder.encode((String) fields.get(sKey), "UTF-8"));
		}
		return WebAppServer.fetch((String) fields.get("_action"), sBody.toString());
	}

	private static String row(String sSQL) {
		// Columns joined by '|' and rows by newline, as the expected strings show.
		return new SQLCommand().queryCSV(sSQL, "", "|", "\n");
	}

	@Test
	public void formSaveInsertsUpdatesAndChecks() throws Exception {
		// Without staff_id the page gives a form for a new row.
		Map fields = formFields(WebAppServer.fetch("/demo.jsp", null));
		String sAnswer = post(fields, "txtStaffName=" + URLEncoder.encode("赵六", "UTF-8")
				+ "&txtLogin=zhaoliu&selDeptId=2&txtBirthday=2000-02-29&chkActive=1&remark=x");
		// The new key comes back as returnValue, 1 here, and is read back next; remark is not
		// among the saved columns.
		assertTrue(sAnswer, sAnswer.contains("parent.returnValue=\"1\""));
		assertEquals("赵六|zhaoliu|2|2000-02-29|1", row("select staff_name,login,dept_id,birthday,active from demo_staff where staff_id=1"));

		// A duplicate login is refused with the index field's label.
		sAnswer = post(fields, "txtStaffName=x&txtLogin=lisi&selDeptId=2");
		assertTrue(sAnswer, sAnswer.contains("alert(\"添加失败，因为 登录名 不能重复\")"));

		fields = formFields(WebAppServer.fetch("/demo.jsp?staff_id=102", null));
		// Empty birthday is stored as no value and the missing chkActive as 0, as the next row
		// shows.
		sAnswer = post(fields, "txtStaffName=Li+Si&txtLogin=lisi&selDeptId=1&txtBirthday=&chkLeader=1");
		assertTrue(sAnswer, sAnswer.contains("parent.returnValue=\"102\""));
		assertEquals("Li Si|lisi|1||0|1", row("select staff_name,login,dept_id,birthday,active,leader from demo_staff where staff_id=102"));
		// The leader flag is cleared in the other rows that the radio filter selects.
		assertEquals("101|0\n102|1", row("select staff_id,leader from demo_staff where dept_id=1 order by staff_id"));
		// Settings changed in the browser are refused.
		fields.put("_txtTableName", SimpleStringCoder.jsEDFunc("demo_dept"));
		sAnswer = post(fields, "txtStaffName=x&txtLogin=lisi&selDeptId=1");
		// The test expects the changed _txtTableName to be rejected with the form-settings
		// message.
		assertTrue(sAnswer, sAnswer.contains("alert(\"表单设置已被修改\")"));
	}

	@Test
	public void gridDeleteCascades() throws Exception {
		// The table name is coded with jsEDFunc, as _encrypt=1 asks, then URL-encoded for the
		// query.
		String sObject = URLEncoder.encode(SimpleStringCoder.jsEDFunc("demo_staff"), "UTF-8");
		action("op=delete_staff&_webgrid_delete_action=1&_encrypt=1&_object=" + sObject + "&_id_fields=staff_id&staff_id=101", null);
		assertEquals("0", row("select count(1) from demo_staff where staff_id=101"));
		// Only task 3 remains and department 1 has no manager left, so the delete reached related
		// rows.
		assertEquals("3", row("select task_id from demo_task"));
		assertEquals("", row("select manager_id from demo_dept where dept_id=1"));

		sObject = URLEncoder.encode(SimpleStringCoder.jsEDFunc("demo_dept"), "UTF-8");
		// Two ids in one list; the whole delete is refused while department 1 still has related
		// rows, so the count stays 3.
		String sAnswer = action("op=delete_dept&_webgrid_delete_action=1&_encrypt=1&_object=" + sObject + "&_id_fields=dept_id&dept_id=1,3", null);
		assertTrue(sAnswer, sAnswer.contains("alert(\"删除失败，请先删除关联数据\")"));
		assertEquals("3", row("select count(1) from demo_dept"));
		// Department 3 alone deletes.
		action("op=delete_dept&_webgrid_delete_action=1&_encrypt=1&_object=" + sObject + "&_id_fields=dept_id&dept_id=3", null);
		assertEquals("2", row("select count(1) from demo_dept"));
	}

	@Test
	public void chartsArePng() throws Exception {
		String[] aCharts = { "Bar", "Line", "Pie" };
		for (int i = 0; i < aCharts.length; i++) {
			// Pie data is label,value pairs; bar and line take series,category,value triples.
			String sData = aCharts[i].equals("Pie") ? "a,30,b,70" : "s1,Q1,10,s1,Q2,15,s2,Q1,12";
			byte[] aPng = WebAppServer.fetchBytes("/servlet/com.lemon.web." + aCharts[i] + "ChartServlet?data=" + sData
					+ "&width=300&height=200&title=T&style=2d&color=red|0,0,255", null);
			// Bytes 1 to 3 of a PNG signature read "PNG".
			assertEquals(aCharts[i], "PNG", new String(aPng, 1, 3, "ISO-8859-1"));
		}
		// Empty data still gives an image.
		byte[] aPng = WebAppServer.fetchBytes("/servlet/com.lemon.web.PieChartServlet?data=&width=300&height=200&title=T", null);
		assertEquals("PNG", new String(aPng, 1, 3, "ISO-8859-1"));
		// A chart needs no title, but a size.
		aPng = WebAppServer.fetchBytes("/servlet/com.lemon.web.BarChartServlet?data=s1,Q1,10&width=300&height=200", null);
		assertEquals("PNG", new String(aPng, 1, 3, "ISO-8859-1"));
		// Without width and height the answer is text naming them instead of an image.
		assertTrue(WebAppServer.fetch("/servlet/com.lemon.web.BarChartServlet?data=s1,Q1,10&title=T", null).contains("width and height"));
	}

	@Test
	public void languageAsScript() throws Exception {
		// Both the LanguageAction path and LanguageServlet answer with script variable
		// declarations.
		assertTrue(WebAppServer.fetch("/LanguageAction?base_name=_web_grid", null).contains("var sNoRowsRemark = \"没有符合条件的记录\";"));
		assertTrue(WebAppServer.fetch("/servlet/com.lemon.web.LanguageServlet?base_name=_uiformer", null).contains("var sUiformerSelectOptions = \"-请选择-\";"));
	}

	@Test
	public void urlProxyHops() throws Exception {
		String sTarget = URLEncoder.encode(WebAppServer.base() + "/LanguageAction?base_name=_uiformer", "UTF-8");
		assertTrue(WebAppServer.fetch("/servlet/com.lemon.web.URLProxy?url=" + sTarget, null).contains("-请选择-"));
		String sHost = WebAppServer.base().substring(7);
		assertTrue(WebAppServer.fetch("/URLProxyAction?host=" + sHost + "&url=" + sTarget + "&charset=UTF-8", null).contains("-请选择-"));
		String sQL = URLEncoder.encode(WebAppServer.base() + "/LanguageAction", "UTF-8");
		// The posted op=QL is expected to return the language variable.
		assertTrue(WebAppServer.fetch("/URLProxyAction?url=" + sQL, "op=QL").contains("var sLanguage=\"zh\";"));
		// An upstream that does not answer is an error, not an empty page.
		assertTrue(WebAppServer.fetch("/servlet/com.lemon.web.URLProxy?url=http%3A%2F%2F127.0.0.1%3A1%2F", null).contains("502"));
	}

	@Test
	public void comboDataSourceCsv() throws Exception {
		String sPlain = "select staff_id, staff_name, hired from demo_staff where staff_id<103 order by staff_id";
		// The signature is made over the plain query while sql carries the coded text; both go in
		// the URL.
		String sSQL = URLEncoder.encode(SimpleStringCoder.jsEDFunc(sPlain), "UTF-8") + "&sign=" + HmacSigner.sign(sPlain);
		// format's third entry formats the third column as a date and time; the first row is the
		// header.
		assertEquals("staff_id,staff_name,hired\n101,张三,2020年03月02日14点30分0秒\n102,李四,2021年07月15日9点0分0秒",
				WebAppServer.fetch("/servlet/com.lemon.uiformer.ComboDataSource?format=,,datetime&sql=" + sSQL, null).trim());
		// A query the server did not sign does not run.
		assertTrue(WebAppServer.fetch("/servlet/com.lemon.uiformer.ComboDataSource?sql="
				+ URLEncoder.encode(SimpleStringCoder.jsEDFunc(sPlain.replace("103", "104")), "UTF-8") + "&sign=" + HmacSigner.sign(sPlain), null).contains("not signed"));
		// Signed correctly, so this query does run and fails in the database.
		sSQL = URLEncoder.encode(SimpleStringCoder.jsEDFunc("select nothing from demo_staff"), "UTF-8") + "&sign=" + HmacSigner.sign("select nothing from demo_staff");
		// A failing query answers with the database's own error.
		assertTrue(WebAppServer.fetch("/servlet/com.lemon.uiformer.ComboDataSource?sql=" + sSQL, null).contains("Unknown column"));
	}

	@Test
	public void importDetectsCharset() throws Exception {
		// file points at the Files servlet on this server; each call appends a name.
		String sHandler = "handler=" + Handler.class.getName() + "&op=read_file&_no_html=1&file=" + WebAppServer.base() + "/files/";
		// labeled=1 skips the header row; the UTF-8 CSV decodes to the quoted two-character field.
		assertEquals("1|甲,乙\n", action(sHandler + "utf8.csv&labeled=1", null));
		// Without labeled the header is a row too; the GBK bytes still decode.
		assertEquals("编号|名称\n1|甲,乙\n", action(sHandler + "gbk.csv", null));
		assertEquals("1|甲\n", action(sHandler + "data.xls&labeled=1", null));
		// Unlabeled Excel is only checked for some output.
		assertFalse(action(sHandler + "data.xls", null).isEmpty());
		// Only a file on this server is opened.
		assertTrue(action(sHandler.replace("127.0.0.1", "localhost") + "utf8.csv", null).contains("not a file of this server"));
		// A request that came through a proxy on port 80 names no port; the file is still read from this server.
		URL url = new URL(WebAppServer.base());
		// A raw HTTP/1.0 request allows a Host header and a file URL without a port, which a
		// URL-based client would add.
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			socket.getOutputStream().write(("GET /servlet/com.lemon.web.ActionServlet?" + sHandler.replace(":" + url.getPort(), "")
					+ "utf8.csv&labeled=1 HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
			// The \A delimiter reads the whole stream; the body follows the blank line after the
			// headers.
			assertTrue(new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next().endsWith("\r\n\r\n1|甲,乙\n"));
		}
	}
}
