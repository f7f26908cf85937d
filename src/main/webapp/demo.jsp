<%@ page contentType="text/html;charset=UTF-8" import="com.lemon.uiformer.*,com.lemon.sql.Field" %>
<%--
	Example page: a grid of demo_staff (WEB-INF/demo.sql) and a form for a new row or the row named
	by ?staff_id=... Saving and deleting go through /servlet/com.lemon.web.ActionServlet.
--%>
<%
	request.setCharacterEncoding("UTF-8");
	WebGrid grid = new WebGrid(request, response);
	grid.bind("demo_staff s", "staff_id,staff_name,dept_id,birthday,hired,active", false);
	grid.join("demo_dept d", "dept_name", "d.dept_id=s.dept_id", "async join");
	grid.addIdField("staff_id");
	grid.filterFromRequest("name", "s.staff_name like '%" + WebGrid.QUERYSTRING + "%'");
	grid.setOrder("s.staff_id", false);
	grid.setPageSize(2);
	grid.addDataColumn("编号", "staff_id", Field.TYPE_INT, "", "", "s.staff_id");
	grid.addDataColumn("姓名", "staff_name", Field.TYPE_STRING, "", "", "s.staff_name");
	grid.addDataColumn("生日", "birthday", Field.TYPE_DATE);
	grid.addDataColumn("入职", "hired", Field.TYPE_DATETIME);
	grid.addBooleanColumn("在职", "active", "是", "否");
	grid.addDataColumn("部门", "dept_name", Field.TYPE_ASYNC);
	int nTasks = grid.addColumn("任务");
	DataCellBlock tasks = new DataCellBlock();
	tasks.selectFrom("demo_task t", "staff_id,task_name");
	grid.getColumn(nTasks).addDataCellBlock(tasks, new Field("t.staff_id as staff_id", Field.TYPE_INT), new DataBlockOutput() {
		public String onRowChange(String sRow) {
			return sRow + (sRow.length() == 0 ? "" : "、") + getString("task_name");
		}
	});
	while (grid.hasMoreRow())
		;

	WebForm form = new WebForm(request, response);
	form.bind("demo_staff");
	form.addIdField("staff_id", true);
	form.init("form1", "action=\"/servlet/com.lemon.web.ActionServlet?op=" + (form.isNewRecord() ? "new" : "edit")
			+ "_staff&web_form_action=1&_encrypt=1&staff_id=" + com.lemon.toolkit.Convertor.toInt(request.getParameter("staff_id"), -1) + "\"");
	TextBox name = new TextBox();
	name.bind("staff_name");
	form.add(name, "姓名：");
	TextBox login = new TextBox();
	login.bind("login");
	form.add(login, "登录名：", WebForm.INDEX_FIELD);
	Select dept = new Select();
	dept.bind("dept_id", Field.TYPE_INT);
	dept.setDataSource("select dept_id, dept_name from demo_dept order by dept_id");
	form.add(dept, "部门：");
	DateBox birthday = new DateBox();
	birthday.bind("birthday");
	form.add(birthday, "生日：");
	CheckBox active = new CheckBox("在职");
	active.bind("active");
	form.add(active, "状态：");
	// One leader in the 研发部: saving a leader clears the flag in that department's other rows.
	CheckBox leader = new CheckBox("组长");
	leader.bind("leader");
	form.add(leader, "", WebForm.RADIO_FIELD);
	form.setRadioFilter("leader", "dept_id=1");
	Label salary = new Label();
	salary.bind("salary", Field.TYPE_DOUBLE);
	form.add(salary, "工资：");
	Button save = new Button("保存");
	save.setAttribute("onclick", "form1.submit()");
	form.add(save, " ");
	form.formGenerate();
%>
<html>
<head><meta charset="UTF-8"><title>com.lemon example</title></head>
<body>
<%= grid.getInitScript() %>
<%= grid.getHTML() %>
<%= form.getInitScript() %>
<%= form.getHTML() %>
</body>
</html>
