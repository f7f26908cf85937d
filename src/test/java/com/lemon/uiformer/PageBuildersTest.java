/*
 * The Pages servlet builds page pieces with the uiformer classes the way a JSP does, chosen by
 * path info. The tests fetch /test/pages/<name> and check the markup that comes back. The demo
 * data is loaded before the servlet is registered. The grid test edits a record and reloads the
 * demo data before it asserts anything. Row gives ResultSetExp fixed field values for the
 * expression tests.
 */
package com.lemon.uiformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.uiformer.util.AsyncExpCheck;
import com.lemon.uiformer.util.ExpBindingInWebForm;
import com.lemon.uiformer.util.ResultSetExp;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WebGrid, WebForm, WebDataCanvas, the controls and the expressions, called by a servlet as a
 * page calls them.
 */
public class PageBuildersTest {
	/**
	 * Dispatches on the path after /test/pages: controls, canvas, grid or form. Any other path
	 * prints an empty body.
	 */
	public static class Pages extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Sets the encoding before getWriter is called, so the Chinese labels reach the client
			// as UTF-8.
			resp.setCharacterEncoding("UTF-8");
			String sPage = req.getPathInfo();
			String sOut = "";
			if (sPage.equals("/controls")) {
				WebCanvas canvas = new WebCanvas();
				// The quote in this value must come out as &quot;, and binding staff_name gives
				// the control the name txtStaffName.
				TextBox text = new TextBox("a\"b");
				text.bind("staff_name");
				canvas.add(text);
				canvas.add(new Password("pw"));
				canvas.add(new Hidden(5));
				Button ok = new Button("OK");
				ok.setAttribute("title", "2024-01-05 10:00");
				// The second setAttribute replaces the whole first value, which controlsHtml
				// checks.
				ok.setAttribute("title", "x");
				canvas.add(ok);
				canvas.add(new Image("/logo.png"));
				canvas.add(new Label("<b>"));
				canvas.add(new TextArea("<x>"));
				CheckBox check = new CheckBox("在职");
				check.bind("active");
				check.setChecked(true);
				canvas.add(check);
				Radio radio = new Radio("男");
				radio.bind("sex");
				canvas.add(radio);
				Select list = new Select(req, resp);
				list.bind("dept_id");
				// List data alternates value and label lines: 1 is labelled 甲 and 2 is labelled 乙.
				// The prompt option adds an empty first option.
				list.setListData("1\n甲\n2\n乙");
				list.setValue("2");
				list.setPromptOption(true);
				canvas.add(list);
				Select sql = new Select(req, resp);
				// The first column of the query becomes the option value and the second becomes
				// its label.
				sql.setDataSource("select dept_id, dept_name from demo_dept where dept_id<3 order by dept_id");
				canvas.add(sql);
				SelectBox box = new SelectBox("选择");
				box.bind("flag");
				canvas.add(box);
				SelectRadio radios = new SelectRadio();
				radios.bind("leader");
				radios.setListData("0\n否\n1\n是");
				radios.setValue("1");
				canvas.add(radios);
				SelectRadio none = new SelectRadio();
				none.bind("sex");
				none.setListData("0\nF");
				// No test passes "none", so this control is given a null value.
				none.setValue(req.getParameter("none"));
				canvas.add(none);
				Select search = new Select(req, resp);
				search.setListData("1\nA");
				// The search script must reference this select by the id generated for it.
				search.addTextSearch(false, "text", "text");
				canvas.add(search);
				SelectCheckBox checks = new SelectCheckBox();
				checks.bind("tags");
				checks.setListData("a\nA\nb\nB");
				checks.setValue("b");
				canvas.add(checks);
				DateBox date = new DateBox();
				date.bind("birthday");
				canvas.add(date);
				DateBox2 date2 = new DateBox2();
				date2.bind("hired");
				canvas.add(date2);
				DHEditor editor = new DHEditor();
				editor.bind("remark");
				editor.setUploadFolder("up");
				canvas.add(editor);
				Panel panel = new Panel();
				panel.setMargin("4px");
				panel.add(new Label("in panel"));
				canvas.add(panel);
				sOut = canvas.getHTML();
			} else if (sPage.equals("/canvas")) {
				WebDataCanvas canvas = new WebDataCanvas(req, resp);
				canvas.bind("demo_staff", "staff_id,staff_name,birthday,hired,active,salary");
				canvas.setOrder("staff_id");
				// Loads the _web_grid bundle that getLanguageExp and the language() expression
				// read below.
				canvas.setLanguageBundle(true, "_web_grid");
				// Each hasMoreRow call moves to the next row, and the getters read the current
				// row. getDateTime formats with the padded 0HH24:0MI pattern.
				while (canvas.hasMoreRow())
					sOut += canvas.getInt("staff_id") + "|" + canvas.getLong("staff_id") + "|" + canvas.getString("staff_name") + "|"
							+ canvas.getDate("birthday") + "|" + canvas.getDateTime("hired", "0HH24:0MI") + "|" + canvas.getBoolean("active") + "|"
							+ canvas.getDouble("salary") + "|" + canvas.getExpression("iif(active,staff_name+'!','-')") + "\n";
				sOut += canvas.getLanguageExp("_wg_goto_page") + canvas.getLanguageExp("_web_grid._date_format+'|'")
						+ canvas.getExpression("language('_web_grid._wg_goto_page')");
			} else if (sPage.equals("/grid")) {
				WebGrid grid = new WebGrid(req, resp, "staffGrid");
				grid.bind("demo_staff s", "staff_id,staff_name,dept_id,birthday,active", false);
				// Between beginSubQuery and endSubQuery, the grid builds a derived table t of task
				// counts per staff, joined to s on staff_id.
				grid.beginSubQuery();
				grid.selectFrom("demo_task", "staff_id,count(1) as tasks");
				grid.setGroupBy("staff_id");
				grid.endSubQuery("t", "tasks", "t.staff_id=s.staff_id", "left join");
				grid.addIdField("staff_id");
				// With name_id present, staff_name becomes a second id field, so its value is
				// written as an attribute on each row.
				if (req.getParameter("name_id") != null)
					grid.addIdField("staff_name");
				// The department name comes through an async join on dept_id.
				grid.join("demo_dept d", "dept_name", "d.dept_id=s.dept_id", "async join");
				// The value of born_after replaces the QUERYSTRING placeholder in this condition.
				grid.filterFromRequest("born_after", "s.birthday>" + WebGrid.QUERYSTRING, 2);
				// A page size of 1 puts one staff member on each page.
				grid.setPageSize(1);
				grid.addDataColumn("编号", "staff_id", 0);
				grid.addDataColumn("生日", "birthday", 2);
				grid.addBooleanColumn("在职", "active", "Y", "N");
				grid.addDataColumn("任务", "tasks", 0);
				// The field is named in a different case than the joined column, and the grid must
				// still resolve it.
				grid.addDataColumn("部门", "Dept_Name", 98);
				// The empty loop reads every row; the grid builds its markup during these calls.
				while (grid.hasMoreRow())
					;
				// ATTR shows whether the grid also stored its script and HTML as request
				// attributes named after the grid id.
				sOut = grid.getInitScript() + grid.getHTML() + "\nATTR:" + (req.getAttribute("staffGridScript") != null)
						+ (req.getAttribute("staffGridHTML") != null);
			} else if (sPage.equals("/form")) {
				WebForm form = new WebForm(req, resp, "staff");
				if (req.getParameter("ajax") != null)
					form.setLayout(WebForm.LAYOUT_TABLE, Integer.parseInt(req.getParameter("ajax")));
				form.bind("demo_staff");
				form.addIdField("staff_id", true);
				form.init("staff", "action=save");
				Hidden dept = new Hidden();
				dept.bind("dept_id");
				form.add(dept);
				TextBox login = new TextBox();
				login.bind("login");
				// The flags are bits combined with "|". They end up in the hidden _txtIndexFields
				// and _txtRemarkFields values.
				form.add(login, "登录名：", WebForm.INDEX_FIELD | WebForm.REMARK_FIELD);
				Label born = new Label();
				born.bind("birthday", 2);
				form.add(born, "生日：");
				DateBox2 hired = new DateBox2();
				hired.bind("hired");
				form.add(hired, "入职：");
				Radio leader = new Radio("组长");
				leader.bind("leader");
				form.add(leader, "", WebForm.RADIO_FIELD);
				SelectCheckBox tags = new SelectCheckBox();
				tags.bind("staff_name");
				tags.setListData("张三\n张三\nx\nx");
				form.add(tags, "名：");
				TextArea remark = new TextArea();
				remark.bind("remark", 6);
				form.add(remark, "备注：");
				Label quoted = new Label();
				// The bound expression appends a double quote, which must be escaped in the
				// generated script.
				quoted.bind("login+'\"'");
				form.add(quoted, "引号：");
				form.setIndexFilter("login", "dept_id=1");
				// formGenerate stores the script and HTML as the webForm_staffScript and
				// webForm_staffHTML request attributes, which are printed below.
				form.formGenerate();
				sOut = req.getAttribute("webForm_staffScript") + "" + req.getAttribute("webForm_staffHTML");
			}
			resp.getWriter().print(sOut);
		}
	}

	/**
	 * Gives ResultSetExp a record by reflection-free duck typing: "price" reads as 2.5 and any
	 * other field reads as O'Neil.
	 */
	public static class Row {
		public String getString(String s) {
			return s.equals("price") ? "2.5" : "O'Neil";
		}
	}

	@BeforeClass
	public static void register() throws Exception {
		WebAppServer.loadDemo();
		WebAppServer.start().addServlet(new ServletHolder(new Pages()), "/test/pages/*");
	}

	private static String page(String sPath) throws Exception {
		return WebAppServer.fetch("/test/pages/" + sPath, null);
	}

	@Test
	public void controlsHtml() throws Exception {
		String s = page("controls");
		assertTrue(s, s.contains("<INPUT  value=\"a&quot;b\" type=\"text\" name=\"txtStaffName\" id=\"txtStaffName\" >"));
		assertTrue(s.contains("type=\"password\"") && s.contains("value=\"5\" type=\"hidden\"") && s.contains("type=\"button\""));
		assertTrue(s, s.contains("<img") && s.contains("src=\"/logo.png\""));
		assertTrue(s.contains("<label for=\"chkActive\" name=\"chkActive\">在职</label>") && s.contains("checked"));
		assertTrue(s.contains("<option value=\"\">-请选择-</option>") && s.contains("<option value=\"2\" selected>乙</option>"));
		assertTrue(s.contains("<option value=\"1\">研发部</option><option value=\"2\">销售部</option>"));
		assertTrue(s.contains("<textarea  >&lt;x&gt;</textarea>"));
		assertTrue(s.contains("showDateTime(") && s.contains("showDate2(") && s.contains("writeDHEdFrame("));
		assertTrue(s.contains("padding-left:4px;") && s.contains("in panel"));
		// A reset attribute replaces the whole old value; the text search finds its select's id.
		assertTrue(s, s.contains(" title=\"x\"") && !s.contains("10:00"));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("addTextSearch\\(document.getElementById\\(\"(select_\\d+)\"\\)").matcher(s);
		// Captures the generated select_N id from the search script, then requires an element that
		// carries that id.
		assertTrue(s, m.find() && s.contains("id=\"" + m.group(1) + "\""));
	}

	@Test
	public void dataCanvasReadLoop() throws Exception {
		// Staff 103 is inactive, so the iif expression gives "-". Dates use the bundle's default
		// format, and the last part reads the same bundle key in three ways.
		assertEquals("101|101|张三|1990年05月01日|14:30|true|8000.5|张三!\n102|102|李四|1992年11月20日|09:00|true|6500.0|李四!\n"
				+ "103|103|Wang Wu|1988年01月09日|08:00|false|7000.0|-\n转到页：YY-MM-DD|转到页：", page("canvas"));
	}

	@Test
	public void gridQueryPagesAndMarkup() throws Exception {
		String s = page("grid?page_grid=2");
		assertTrue(s, s.contains("var staffGrid=$wapper.api.getGrid(\"staffGrid\");") && s.contains("ATTR:truetrue"));
		assertTrue(s.contains("StaffId=\"102\"") && s.contains(">1992-11-20") && s.contains(">Y"));
		assertTrue(s.contains("writePageInfo(3,1,2,3,'page_grid')"));
		// Past the last page the grid shows the last one; a filter that matches nothing gives the remark.
		assertTrue(page("grid?page_grid=9").contains("StaffId=\"103\""));
		s = page("grid?born_after=1991-01-01");
		assertTrue(s.contains("StaffId=\"102\"") && s.contains(">0") && !s.contains("StaffId=\"101\""));
		assertTrue(page("grid?born_after=2100-01-01").contains("没有符合条件的记录"));
		// The async column names its field in any case; an id value is coded in its attribute.
		assertTrue(s, s.contains(">研发部"));
		// This edits the demo data; loadDemo restores it before the assertion, so a failing check
		// does not leave the change behind.
		new com.lemon.sql.SQLCommand().execute("update demo_staff set staff_name='a\"<b>' where staff_id=102");
		s = page("grid?page_grid=2&name_id=1");
		WebAppServer.loadDemo();
		// The quote and the angle brackets in the id value are entity-coded inside the attribute.
		assertTrue(s, s.contains("StaffName=\"a&quot;&lt;b&gt;\""));
	}

	@Test
	public void formModesFlagsAndLargeText() throws Exception {
		String s = page("form?staff_id=101");
		assertTrue(s, s.contains("var webForm_staff=$wapper.api.getForm(\"webForm_staff\");"));
		assertTrue(s.contains("staff.elements.namedItem(\"txtDeptId\").value=\"1\";") && s.contains("value=\"zhangsan\";"));
		assertTrue(s.contains("innerHTML=$api.fn.htmlEncode(\"1990-05-01\")"));
		assertTrue(s.contains("value=(\"2020-03-02 14:30:0\".indexOf(\" \")==-1"));
		assertTrue(s.contains("[i].checked=(\"1\"==") && s.contains("setValueBySplit("));
		assertTrue(s.contains("<textarea  name=\"txtRemark\" id=\"txtRemark\" >组长</textarea>"));
		assertTrue(s, s.contains("zhangsan\\\""));
		// The hidden _txt fields carry the index, remark and radio flags, coded with jsEDFunc.
		assertTrue(s.contains("name=_txtIndexFields value=\"" + com.lemon.encrypt.SimpleStringCoder.jsEDFunc("login,1,txtLogin,") + "登录名：\""));
		assertTrue(s.contains("name=_txtRemarkFields value=\"" + com.lemon.encrypt.SimpleStringCoder.jsEDFunc("login,1") + "\""));
		assertTrue(s.contains("name=_txtRadioFields value=\"" + com.lemon.encrypt.SimpleStringCoder.jsEDFunc("leader,0,rdoLeader") + "\""));
		assertTrue(s.contains("name=_txtIndexFilters value=\"" + com.lemon.encrypt.SimpleStringCoder.jsEDFunc("&login_index_filter=dept_id=1") + "\""));
		s = page("form");
		// A form without an id resets, and its id values are -1.
		assertTrue(s.contains("staff.reset();") && s.contains("name=_txtIdValues value=\"-1\""));
		// Layout 1 writes only an empty placeholder div; layout 2 writes the ajax script and the
		// afterAjaxLoad hook.
		assertTrue(page("form?ajax=1&staff_id=101").contains("<div id=\"div_form_webForm_staff\"></div>"));
		s = page("form?ajax=2&staff_id=101");
		assertTrue(s.contains("language=ajxscript") && s.contains("$wapper.fn.webForm_staff.afterAjaxLoad=function()"));
	}

	@Test
	public void expressions() throws Exception {
		ResultSetExp exp = new ResultSetExp();
		exp.setResultSetObject(new Row());
		// price is 2.5, so price*2 gives 5 and price-1 gives 1.5. Division or modulo by zero gives
		// null.
		assertEquals("5", exp.parse("price*2"));
		assertEquals("1.5", exp.parse("price-1"));
		assertNull(exp.parse("price/(price-price)"));
		assertNull(exp.parse("price%(price-price)"));
		// int(3.7) truncates to 3, and double(2.345) rounds to two decimals, 2.35.
		assertEquals("O'Neil-3", exp.parse("name+'-'+int(3.7)"));
		assertEquals("2.35", exp.parse("double(2.345)"));
		assertEquals("2024年01月05日", exp.parse("date('2024-01-05 13:00:00')"));
		// An empty date returns the third argument, "-".
		assertEquals("-", exp.parse("date('',  'YY', '-')"));
		assertEquals("<font color=red>x</font>", exp.parse("color('red','x')"));
		assertEquals("b", exp.parse("iif(price>2,'b','c')"));
		assertEquals("007|6|a-c|bc|1|3", exp.parse("lpad('7','0',3)+'|'+sum(1,2,3)+'|'+replace('abc','b','-')+'|'+substring('abc',1)+'|'+charindex('abc','b')+'|'+length('abc')"));
		assertEquals("ab", exp.parse("com.lemon.toolkit.StringUtil.replace('axb','x','')"));
		// A time equal to now formats as the "刚刚" text.
		assertEquals("刚刚", exp.parse("time('" + com.lemon.toolkit.DateUtil.now() + "')"));
		// A syntax error gives null and sets the error text.
		assertNull(exp.parse("1+"));
		assertTrue(exp.getError().length() > 0);

		ExpBindingInWebForm binding = new ExpBindingInWebForm();
		binding.parse("a+b*iif(c,1,2)");
		// getFieldsInExp returns b, c, a, which is not left-to-right order, and the assertion
		// depends on that exact order.
		assertEquals(Arrays.asList("b", "c", "a"), Arrays.asList(binding.getFieldsInExp()));
	}
}
