/*
 * Checks that ExcelServlet and DbfExportServlet, subclassed here and mounted on the embedded
 * server, turn data objects into files. The Excel subclass hands over a grid and a CSV text, and
 * the test expects each in its own sheet, named in the same order by getSheetName. The Dbf
 * subclass gives one table for a plain request and two when parameter n is 2; the test expects a
 * bare DBF for one table and a zip of DBF files for two, and checks that the export's temporary
 * folder is removed afterwards.
 */
package com.lemon.web;

import static org.junit.Assert.assertEquals;

import com.lemon.WebAppServer;
import com.lemon.sql.Field;
import com.lemon.sql.Table;
import com.lemon.uiformer.WebGrid;
import com.linuxense.javadbf.DBFReader;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The caller's subclasses of ExcelServlet and DbfExportServlet, registered in the running
 * application, export a grid of demo_staff and a CSV text.
 */
public class ExportTest {
	/**
	 * Both servlets share this grid: demo_staff under alias s, three columns, rows ordered by
	 * staff_id; the test finds the headers in row 0 and the first key, 101, in row 1.
	 */
	static WebGrid staffGrid(HttpServletRequest req, HttpServletResponse resp) {
		WebGrid grid = new WebGrid(req, resp);
		grid.bind("demo_staff s", "staff_id,staff_name,birthday", false);
		grid.setOrder("s.staff_id", false);
		grid.addDataColumn("编号", "staff_id", 0);
		grid.addDataColumn("姓名", "staff_name", 1);
		grid.addDataColumn("生日", "birthday", 2);
		return grid;
	}

	public static class Excel extends ExcelServlet {
		protected Object[] getDataObject(HttpServletRequest req, HttpServletResponse resp) {
			// One sheet per element; the CSV text has three columns per line, and the test expects
			// 2.5 in its second row to land as a numeric cell.
			return new Object[] { staffGrid(req, resp), "合计,,\n1,2.5,x" };
		}

		protected Object[] getMergeCellsParams() {
			// Entries pair with the data objects by index: null leaves the grid sheet alone and
			// the single array gives the CSV sheet the one merged region the test counts.
			return new Object[] { null, new int[][] { { 0, 0, 0, 2 } } };
		}

		protected String[] getSheetName(HttpServletRequest req, HttpServletResponse resp) {
			// Names pair with the data objects by index; the test looks both sheets up by these
			// names.
			return new String[] { "员工", "csv" };
		}

		protected String getFileName(HttpServletRequest req, HttpServletResponse resp) {
			return "员工";
		}
	}

	public static class Dbf extends DbfExportServlet {
		protected Object[] getDataObject(HttpServletRequest req, HttpServletResponse resp) {
			// With n=2 a CSV text is added as a second data object, which pairs with the second
			// table from getTables.
			return "2".equals(req.getParameter("n")) ? new Object[] { staffGrid(req, resp), "1,a,\n2,b,2024-01-05" }
					: new Object[] { staffGrid(req, resp) };
		}

		protected Table[] getTables(HttpServletRequest req, HttpServletResponse resp) {
			Table staff = new Table("staff");
			staff.addField(new Field("staff_id", Field.TYPE_INT, 10));
			staff.addField(new Field("name", Field.TYPE_STRING, 20));
			staff.addField(new Field("birthday", Field.TYPE_DATE));
			Table other = new Table("other");
			other.addField(new Field("id", Field.TYPE_INT, 10));
			other.addField(new Field("code", Field.TYPE_STRING, 5));
			other.addField(new Field("day", Field.TYPE_DATE));
			// Tables and data objects change together on the same parameter, so the counts stay
			// equal.
			return "2".equals(req.getParameter("n")) ? new Table[] { staff, other } : new Table[] { staff };
		}

		protected String getFileName(HttpServletRequest req, HttpServletResponse resp) {
			return "staff";
		}
	}

	@BeforeClass
	public static void register() throws Exception {
		WebAppServer.loadDemo();
		// Both servlets are mounted under /test, the paths the tests fetch.
		WebAppServer.start().addServlet(new ServletHolder(new Excel()), "/test/excel");
		WebAppServer.start().addServlet(new ServletHolder(new Dbf()), "/test/dbf");
	}

	@Test
	public void gridAndCsvSheetsInOneWorkbook() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(WebAppServer.fetchBytes("/test/excel", null)));
		HSSFSheet sheet = book.getSheet("员工");
		assertEquals("姓名", sheet.getRow(0).getCell((short) 1).getStringCellValue());
		assertEquals(101, sheet.getRow(1).getCell((short) 0).getNumericCellValue(), 0);
		assertEquals("Wang Wu", sheet.getRow(3).getCell((short) 1).getStringCellValue());
		HSSFSheet csv = book.getSheet("csv");
		assertEquals(2.5, csv.getRow(1).getCell((short) 1).getNumericCellValue(), 0);
		assertEquals(1, csv.getNumMergedRegions());
	}

	@Test
	public void oneTableAsDbfSeveralAsZip() throws Exception {
		// The DBF text fields are decoded as GBK so the name in the second field compares
		// correctly.
		DBFReader reader = new DBFReader(new ByteArrayInputStream(WebAppServer.fetchBytes("/test/dbf", null)), java.nio.charset.Charset.forName("GBK"));
		assertEquals(3, reader.getRecordCount());
		assertEquals("张三", ((String) reader.nextRecord()[1]).trim());
		reader.close();

		// Counting the temp export folder's entries before the request lets the check pass even
		// when older exports are left there.
		java.io.File exports = new java.io.File(System.getProperty("java.io.tmpdir"), "_ebf_export");
		int nBefore = exports.exists() ? exports.list().length : 0;
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(WebAppServer.fetchBytes("/test/dbf?n=2", null)));
		java.util.Set names = new java.util.TreeSet();
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			names.add(entry.getName().replace('\\', '/'));
		// The TreeSet sorts the names, so the check does not depend on entry order.
		assertEquals("[other.DBF, staff.DBF]", names.toString());
		// The export's folder is gone once the zip is sent (the servlet deletes it after the answer).
		for (int i = 0; i < 50 && exports.list().length > nBefore; i++)
			Thread.sleep(100);
		// The loop above polls at most 50 times at 100 ms, about five seconds, because deletion
		// happens only after the answer is sent.
		assertEquals(nBefore, exports.list().length);
	}
}
