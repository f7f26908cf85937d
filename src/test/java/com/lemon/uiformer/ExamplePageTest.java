/*
 * Fetches demo.jsp over the demo data with different query parameters and checks the grid and form
 * markup in the returned HTML. The demo tables are reloaded once for the class.
 */
package com.lemon.uiformer;

import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The README's example page: WebGrid and WebForm on the demo tables.
 */
public class ExamplePageTest {
	@BeforeClass
	public static void load() throws Exception {
		WebAppServer.loadDemo();
	}

	@Test
	public void gridPagesSortsAndJoinsAsync() throws Exception {
		String sPage = WebAppServer.fetch("/demo.jsp?page=2", null);
		assertTrue(sPage, sPage.contains(">Wang Wu") && sPage.contains(">销售部") && sPage.contains(">拜访客户"));
		assertTrue(sPage.contains("$wapper.api.writePageInfo(3,2,2,2,'page')"));
		sPage = WebAppServer.fetch("/demo.jsp?order=s.staff_name%20desc", null);
		// Page 1 by name, descending: 李四 then 张三, each with its birthday.
		int[] aPos = { sPage.indexOf(">李四"), sPage.indexOf(">1992-11-20"), sPage.indexOf(">张三"), sPage.indexOf(">1990-05-01") };
		assertTrue(sPage, aPos[0] > 0 && aPos[0] < aPos[1] && aPos[1] < aPos[2] && aPos[2] < aPos[3] && !sPage.contains(">Wang Wu"));
		sPage = WebAppServer.fetch("/demo.jsp?name=" + java.net.URLEncoder.encode("张", "UTF-8"), null);
		// The name filter "张" keeps only 张三, and the row shows 张三's task text.
		assertTrue(sPage.contains(">张三") && !sPage.contains(">李四") && sPage.contains(">设计、评审"));
	}

	@Test
	public void formIsFilledWithTheRecord() throws Exception {
		String sPage = WebAppServer.fetch("/demo.jsp?staff_id=101", null);
		// With staff_id=101, the page fills each control from the record by script. The checkbox
		// compares its value with "1", and the save URL carries the id.
		assertTrue(sPage, sPage.contains("form1.elements.namedItem(\"txtStaffName\").value=\"张三\";"));
		assertTrue(sPage.contains("form1.elements.namedItem(\"chkActive\").checked=(\"1\"==\"1\");"));
		assertTrue(sPage.contains("op=edit_staff&web_form_action=1&_encrypt=1&staff_id=101"));
		sPage = WebAppServer.fetch("/demo.jsp", null);
		// Without an id, the form is reset and posts as a new record.
		assertTrue(sPage.contains("form1.reset();") && sPage.contains("op=new_staff"));
	}
}
