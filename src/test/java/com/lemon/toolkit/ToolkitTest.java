/*
 * Tests DataParser for CSV and Excel read from strings, files and URLs, XMLParse and WebConfig's
 * other-config loading, ZipUtil including a refused entry, CommandUtil, and the StringUtil,
 * HTMLCoder, DESCoder and SimpleStringCoder helpers. Fixture files are served by
 * ServletsTest.Files under /toolkit-files on the running application. Temporary files come from a
 * JUnit rule and are removed after each test. rows() is the shared way a test reads a parser
 * through to its end.
 */
package com.lemon.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lemon.WebAppServer;
import com.lemon.encrypt.DESCoder;
import com.lemon.encrypt.SimpleStringCoder;
import com.lemon.web.HTMLCoder;
import com.lemon.web.ServletsTest;
import com.lemon.web.WebConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parsers, XML settings, zip, commands, string and HTML coding, and DES.
 */
public class ToolkitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Mounts the fixture servlet that serves utf8.csv and a.xls for the URL and Excel cases.
		WebAppServer.start().addServlet(new ServletHolder(new ServletsTest.Files()), "/toolkit-files/*");
	}

	/**
	 * Reads every row left after the current position, joining columns with "|" and ending each
	 * row with a newline. Column indexes start at 0. Because it consumes rows, a test that has
	 * already called next() sees only the remaining rows.
	 */
	private static String rows(DataParser parser) {
		StringBuffer sb = new StringBuffer();
		while (parser.next()) {
			for (int i = 0; i < parser.getColumnCount(); i++)
				sb.append(i == 0 ? "" : "|").append(parser.getString(i));
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void csvFromStringFileAndUrl() throws Exception {
		DataParser csv = DataParser.getInstance("csv");
		// With true, the first line is the column labels. The blank line and the "#" line are
		// skipped, and the quoted field with doubled quotes reads as a,"b".
		assertTrue(csv.open("id,name\n\n# a comment\n1,\"a,\"\"b\"\"\"\n2,c\n", DataParser.SOURCE_STRING, true));
		assertEquals(2, csv.getColumnCount());
		assertTrue(csv.next());
		// The label "name" is found as "NAME", so lookup by label ignores case.
		assertEquals("a,\"b\"", csv.getString("NAME"));
		// The explicit next() above has already taken row 1, so only row 2 is left.
		assertEquals("2|c\n", rows(csv));
		csv.close();
		// Empty labeled text has no columns and no rows.
		assertTrue(csv.open("", DataParser.SOURCE_STRING, true));
		assertFalse(csv.next());

		File file = tmp.newFile("a.csv");
		Files.write(file.toPath(), "x;y\n3;4\n".getBytes("UTF-8"));
		com.lemon.sql.csv.CSVParser semi = new com.lemon.sql.csv.CSVParser();
		semi.setDelimiter(';');
		// Labels are off here, so the "x;y" line counts as a data row.
		assertTrue(semi.open(file.getPath(), DataParser.SOURCE_FILE, false));
		assertEquals("x|y\n3|4\n", rows(semi));

		csv = DataParser.getInstance("csv");
		assertTrue(csv.open(WebAppServer.base() + "/toolkit-files/utf8.csv", DataParser.SOURCE_URL, true));
		// Column 1, the second column, reads its label as UTF-8 from the URL, and the quoted comma
		// stays inside the value.
		assertEquals("名称", csv.getColumnName(1));
		assertEquals("1|甲,乙\n", rows(csv));
	}

	@Test
	public void excelLabeledAndUnlabeled() throws Exception {
		DataParser excel = DataParser.getInstance("EXCEL");
		assertTrue(excel.open(WebAppServer.base() + "/toolkit-files/a.xls", DataParser.SOURCE_URL, false));
		// Without labels, the header row is returned as data, which makes 2 rows.
		assertEquals("编号|名称\n1|甲\n", rows(excel));
		assertEquals(2, excel.getRowCount());

		File file = tmp.newFile("a.xls");
		Files.write(file.toPath(), WebAppServer.fetchBytes("/toolkit-files/a.xls", null));
		excel = DataParser.getInstance("excel");
		assertTrue(excel.open(file.getPath(), DataParser.SOURCE_FILE, true));
		assertTrue(excel.next());
		assertEquals("甲", excel.getString("名称"));
		assertFalse(excel.next());

		// An empty sheet has no rows; a file that is not Excel does not open.
		jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(file);
		book.createSheet("empty", 0);
		book.write();
		book.close();
		assertTrue(excel.open(file.getPath(), DataParser.SOURCE_FILE, true));
		assertFalse(excel.next());
		Files.write(file.toPath(), "a,b\n".getBytes());
		// CSV text saved under an .xls name fails to open.
		assertFalse(excel.open(file.getPath(), DataParser.SOURCE_FILE, true));
	}

	@Test
	public void xmlSettingsAndOtherConfigFolder() throws Exception {
		File folder = tmp.newFolder("conf");
		Files.write(new File(folder, "webapp.xml").toPath(),
				"<config><database><host port=\"1\">h1</host></database><item>a</item><item>b</item></config>".getBytes("UTF-8"));
		Files.write(new File(folder, "database.xml").toPath(), "<config><vendor>mysql</vendor></config>".getBytes("UTF-8"));
		// Points the setting at the folder, calls the private loadOtherConfig by reflection, then
		// clears the setting. Each file's name becomes its top-level key: webapp.xml gives
		// webapp.* and database.xml gives database.*.
		WebAppServer.setting("webapp.other_config", folder.getPath());
		java.lang.reflect.Method load = WebConfig.class.getDeclaredMethod("loadOtherConfig");
		load.setAccessible(true);
		load.invoke(WebConfig.getInstance());
		WebAppServer.setting("webapp.other_config", null);
		// Reading database.xml after webapp.xml keeps the webapp/database keys.
		assertEquals("h1", WebConfig.getInstance().getValue("webapp.database.host"));
		// The slash form with @port reads an attribute instead of element text.
		assertEquals("1", XMLParse.getInstance().getValue("webapp/database/host/@port"));
		// Index 1 picks the second repeated item; getValues returns all of them in document order.
		assertEquals("b", XMLParse.getInstance().getValue("webapp.item", 1));
		assertArrayEquals(new String[] { "a", "b" }, XMLParse.getInstance().getValues("webapp.item"));
		assertEquals("mysql", XMLParse.getInstance().getValue("database.vendor"));

		Files.write(new File(folder, "webapp.xml").toPath(), "<config><item>c</item></config>".getBytes("UTF-8"));
		// Re-reading webapp.xml with true replaces the webapp keys, so host is gone. The database
		// keys read from the other file remain.
		assertTrue(XMLParse.getInstance().read(new File(folder, "webapp.xml").getPath(), true));
		assertEquals("c", XMLParse.getInstance().getValue("webapp.item", -1));
		assertEquals("", XMLParse.getInstance().getValue("webapp.database.host"));
		assertEquals("mysql", XMLParse.getInstance().getValue("database.vendor"));
		// A missing file returns false instead of throwing.
		assertFalse(XMLParse.getInstance().read("no_such_file.xml"));
	}

	@Test
	public void zipAndUnzipWithGuard() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "sub/a.txt").toPath(), "AAA".getBytes());
		Files.write(new File(src, "b.txt").toPath(), "BB".getBytes());
		ZipUtil zip = new ZipUtil();
		File zipFile = new File(tmp.getRoot(), "all.zip");
		// Zipping a folder includes its sub folder, and unzipping restores the relative paths
		// under out.
		assertTrue(zip.zip(src.getPath(), zipFile.getPath()));
		File out = tmp.newFolder("out");
		assertTrue(zip.unzip(zipFile.getPath(), out.getPath()));
		assertEquals("AAA", new String(Files.readAllBytes(new File(out, "sub/a.txt").toPath())));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The single-file stream variant stores the entry under its file name, which shows up in
		// the raw bytes.
		assertTrue(zip.zip(new File(src, "b.txt").getPath(), stream));
		assertTrue(new String(stream.toByteArray(), "ISO-8859-1").contains("b.txt"));

		File evil = new File(tmp.getRoot(), "evil.zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil));
		// An entry named "../escaped.txt" would land outside out. unzip must return false and
		// write nothing into the parent folder.
		zout.putNextEntry(new ZipEntry("../escaped.txt"));
		zout.write(1);
		zout.close();
		assertFalse(zip.unzip(evil.getPath(), out.getPath()));
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void commands() {
		// execCmd reports whether the command's output contains the expected text. A command that
		// cannot run gives false instead of throwing.
		assertTrue(CommandUtil.execCmd("echo hello-lemon", "hello-lemon"));
		assertFalse(CommandUtil.execCmd("echo other", "hello-lemon"));
		assertFalse(CommandUtil.execCmd("no-such-command-xyz", "hello-lemon"));
	}

	@Test
	public void stringAndHtmlCoding() {
		// encodeCHS writes UTF-8 bytes as lowercase %xx. A "%" with no hex digits after it decodes
		// unchanged.
		assertEquals("中文 a-b é", StringUtil.decodeCHS(StringUtil.encodeCHS("中文 a-b é")));
		assertEquals("%e4%b8%ad", StringUtil.encodeCHS("中"));
		assertEquals("100%", StringUtil.decodeCHS("100%"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.getMD5("abc").toLowerCase());
		// Tags are removed before measuring, and text that is cut ends in "...". Leading spaces
		// are kept.
		assertEquals("中...", StringUtil.getStrByLen("中<i>文</i>", 4));
		assertEquals("  ab", StringUtil.getStrByLen("  ab", 4));
		// An empty field between two commas still counts, so there are 3 parts.
		assertEquals(3, StringUtil.split("a,,b", ",").length);
		assertEquals("a,b", StringUtil.join(new String[] { "a", "b" }, ","));
		assertEquals("a\\\"b\\nc", HTMLCoder.jsStringEncode("a\"b\nc"));
		// The object-name helpers convert between underscored names and a prefixed camel-case
		// control name in both directions.
		assertEquals("txtStaffName", HTMLCoder.toHTMLObjName("staff_name", "txt"));
		assertEquals("STAFF_NAME", HTMLCoder.toDBObjName("txtStaffName").toUpperCase());
		assertTrue(HTMLCoder.textToHtml("a<b\nc").contains("&lt;"));
		// Highlighting keeps coded text coded; a '<' that is never closed ends the text.
		String[] aStyle = { "red", "yellow" };
		// Keywords inside already-coded entities are not wrapped. Only the plain x gets the font
		// tag.
		assertEquals("&lt;i&gt;<font style=\"color:red;background:yellow\">x</font>", HTMLCoder.highlightKeywords("&lt;i&gt;x", "x", aStyle));
		assertEquals("<font style=\"color:red;background:yellow\">x</font><a", HTMLCoder.highlightKeywords("x<a", "x", aStyle));
		assertEquals("x", HTMLCoder.getText("x<"));
	}

	@Test
	public void desAndJsCoding() throws Exception {
		byte[] key = "lemon-key".getBytes();
		byte[] data = "秘密 data".getBytes("UTF-8");
		// The ciphertext must not contain the plain bytes, and decoding with a different key
		// returns null instead of throwing.
		byte[] coded = DESCoder.encode(key, data);
		assertFalse(new String(coded, "ISO-8859-1").contains("data"));
		assertEquals("秘密 data", new String(DESCoder.decode(key, coded), "UTF-8"));
		assertNull(DESCoder.decode("other-key".getBytes(), coded));

		File plain = tmp.newFile("p.txt");
		Files.write(plain.toPath(), data);
		File enc = new File(tmp.getRoot(), "p.des");
		File dec = new File(tmp.getRoot(), "p.out");
		// The file-to-file variants must round-trip the same bytes.
		DESCoder.encode(key, plain.getPath(), enc.getPath());
		DESCoder.decode(key, enc.getPath(), dec.getPath());
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

		String s = "select * from t where a='x\"y' -- 中";
		// Applying jsEDFunc twice returns the input, so one function both codes and decodes.
		assertEquals(s, SimpleStringCoder.jsEDFunc(SimpleStringCoder.jsEDFunc(s)));
	}
}
