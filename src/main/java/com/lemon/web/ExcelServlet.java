/*
 * Builds an Excel workbook with Apache POI HSSF from data supplied by a subclass and writes it to
 * a download response or to any output stream. writeExcel pairs each data object with a sheet name
 * and an optional merge list by index. A WebGrid gets a title row, then its data rows, then any
 * CSV rows from onGridEnd, while a CSV string is copied record by record. Both attach overloads
 * store short numeric text as numbers and everything else as text, size columns from the content
 * and then apply the merged regions.
 */
package com.lemon.web;

import com.lemon.sql.csv.CSVParser;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DataParser;
import com.lemon.toolkit.PathUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.uiformer.WebGrid;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

public abstract class ExcelServlet extends HttpServlet {
	
	/**
	 * 返回要导出的数据对象.
	 */
	
	protected abstract Object[] getDataObject(HttpServletRequest req,HttpServletResponse resp);
	
	/**
	 * 返回合并单元格信息.
	 */
	
	protected Object[] getMergeCellsParams() {
		// Null means no merged cells. Otherwise element i serves sheet i and must be an int[][]
		// whose rows are {firstRow, firstColumn, lastRow, lastColumn}; for example, {{0,0,0,3}}
		// merges A1:D1 of that sheet.
		return null;
	}
	
	/**
	 * 返回要导出到哪个工作表.
	 */
	
	protected abstract String[] getSheetName(HttpServletRequest req,HttpServletResponse resp);
	
	/**
	 * 返回要导出的文件名.
	 */
	
	protected abstract String getFileName(HttpServletRequest req,HttpServletResponse resp);
	
	/**
	 * 自定义的onGridEnd代码(CSV格式),追加在表格数据之后.
	 */
	
	public String onGridEnd() {
		// The returned CSV text is parsed after the grid rows, and each record becomes one more
		// row of string cells; an empty string adds nothing.
		return "";
	}
	
	/**
	 * 导出Excel开始时的回调函数.
	 */
	
	public void beforeExport(HttpServletRequest req,HttpServletResponse resp) {}
	
	/**
	 * 导出Excel结束时的回调函数.
	 */
	
	public void afterExport(HttpServletRequest req,HttpServletResponse resp) {}

	// 功能描述：
	// 格式化输出一个WebGrid对象，向Excel文件表单中输出内容。

	private boolean attach(HSSFWorkbook workbook,WebGrid grid,String sheetName,Object mergeParams) {
		grid.setPageSize(-1);
		grid.setStyle(WebGrid.TBL_NORMAL);

		HSSFSheet sheet = workbook.createSheet(sheetName);

		HSSFRow row = sheet.createRow(0);
		HSSFCell cell = null;

		HSSFCellStyle style2 = workbook.createCellStyle();
		style2.setWrapText(true);
		style2.setVerticalAlignment((short) 0);
		int CR = 10;

		// Row 0 receives the column titles, and auto encoding is switched off on each column
		// before its values are read below.
		for (int i = 0; i < grid.getColumnCount(); i++) {
			cell = row.createCell((short) i);
			cell.setCellValue(grid.getColumn(i).getTitle());
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			grid.getColumn(i).setAutoEncoding(false);
		}

		int iRow = 1;
		String sChartHtml = "";

		while (grid.hasMoreRow()) {
			HSSFRow row2 = sheet.createRow(iRow++);
			for (int i = 0; i < grid.getColumnCount(); i++) {
				HSSFCell cell2 = row2.createCell((short) i);
				cell2.setCellStyle(style2);

				// A value is stored as a number only when Convertor accepts it and it is under 10
				// characters, so "12345" becomes 12345.0 while "1234567890" stays text.
				if (Convertor.isNumeric(grid.getColumn(i).getCellValue()) && StringUtil.nullValue(grid.getColumn(i).getCellValue()).length() < 10) {
					cell2.setCellValue(Convertor.toDouble(grid.getColumn(i)
							.getCellValue()));
					cell2.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
				} else {
					String sValue = StringUtil.nullValue(grid.getColumn(i).getCellValue());
					
					// A leading quote is removed unless the rest still contains a quote: "'007"
					// becomes "007", but "'it's" stays "'it's".
					if (sValue.indexOf("'") == 0) {
						sValue = sValue.substring(1);
						if (sValue.indexOf("'") != -1)
							sValue = "'" + sValue;
					}
						
					cell2.setCellValue(sValue.replace('\n', (char) CR));
					cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
				}
				
				// 对column width进行调整.
				
				short oldWidth = sheet.getColumnWidth((short) i);
				// The width is the largest of the current width and the value's and title's bit
				// length times 350, so columns only ever widen; a value of bit length 6 asks for
				// 2100.
				int newWidth = StringUtil.getBitLength(grid.getColumn(i).getCellValue()) * 350;
				int titleWidth = StringUtil.getBitLength(grid.getColumn(i).getTitle()) * 350;

				sheet.setColumnWidth((short) i, (short) Math.max(Math.max(oldWidth,newWidth),titleWidth));
			}
		}
		
		grid.closeRowSet();
		
		// 生成自定义生成的代码.
		
		String sAppCode = onGridEnd();
		
		if(sAppCode.length() > 0)
		{
			CSVParser p = new CSVParser();
			p.open(sAppCode,DataParser.SOURCE_STRING,false);
			
			while(p.next())
			{
				HSSFRow row2 = sheet.createRow(iRow++);
				for(int i = 0;i < p.getColumnCount();i++)
				{
					HSSFCell cell2 = row2.createCell((short) i);
					cell2.setCellStyle(style2);					
					cell2.setCellValue(p.getString(i).replace('\n', (char) CR));
					cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
				}
			}
			
			p.close();
		}
		
		// 合并单元格.
		
		if (mergeParams != null) {
			int params[][] = (int[][]) mergeParams;
			for (int i = 0; i < params.length; i++) {
				sheet.addMergedRegion(new Region(
						params[i][0],
						(short) params[i][1],
						params[i][2],
						(short) params[i][3]));
				// Because style2 is shared by every data cell of the sheet, this centering applies
				// to all of those cells.
				style2.setAlignment(HSSFCellStyle.ALIGN_CENTER);
				style2.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
				// The top-left cell of each region must already exist, so a region may only start
				// on a cell that the grid or onGridEnd filled.
				sheet.getRow(params[i][0]).getCell((short)params[i][1]).setCellStyle(style2);
			}
		}			
		
		// Success is judged by the grid reporting no error text.
		return grid.getError().length() == 0; 
	}
	
	// 功能描述：
	// 格式化输出一个CSV字符串，向Excel文件表单中输出内容。
	
	private boolean attach(HSSFWorkbook workbook,String sCSV,String sheetName,Object mergeParams) {
		HSSFSheet sheet = workbook.createSheet(sheetName);
		
		HSSFRow row =   null;
		HSSFCell cell = null;	
		
		HSSFCellStyle style2 = workbook.createCellStyle();
		style2.setWrapText(true);
		style2.setVerticalAlignment((short) 0);		
		CSVParser parser = new CSVParser();
		parser.open(sCSV,DataParser.SOURCE_STRING,false);
		int CR = 10;	
		int MAX_WIDTH = 50;
		int MIN_WIDTH = 10;
		int wWidth = 0;
		String sChartHtml = "";
		int iWidth,iMaxColumn = 0;
		
		while(parser.next()) {

			// Each record is placed at the parser's row count minus one.
			row = sheet.createRow(parser.getRowCount()-1);
			
			for(int i = 0;i < parser.getColumnCount();i++) {
				wWidth = StringUtil.getBitLength(parser.getString(i));
				cell = row.createCell((short) i);
				cell.setCellStyle(style2);
				if (Convertor.isNumeric(parser.getString(i)) && StringUtil.nullValue(parser.getString(i)).length() < 10) {
					cell.setCellValue(Convertor.toDouble(parser.getString(i)));
					cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
				} else {
					String sValue = StringUtil.nullValue(parser.getString(i));
					
					if (sValue.indexOf("'") == 0) {
						sValue = sValue.substring(1);
						if (sValue.indexOf("'") != -1)
							sValue = "'" + sValue;
					}
						
					cell.setCellValue(sValue.replace('\n', (char) CR));
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				}
				
				// The width is the bit length clamped to 10..50 plus 3, in POI units of 1/256 of a
				// character: bit length 4 gives 13*256 = 3328, and 80 gives 53*256 = 13568. Each
				// record overwrites the width, so the last record that has the column decides it.
				iWidth = wWidth;
				
				if (iWidth > MAX_WIDTH)
					iWidth = MAX_WIDTH;
				if (iWidth < MIN_WIDTH)
					iWidth = MIN_WIDTH;
	
				iWidth += 3;
				
				sheet.setColumnWidth((short) i, (short) (iWidth * 256));
			}
		}
						
		parser.close();
		
		if (mergeParams != null) {
			int params[][] = (int[][]) mergeParams;
			for (int i = 0;i < params.length;i++) {
				// Each region is printed to standard output before it is merged, and the same
				// rules apply as in the grid overload.
				System.out.println("params=(" + params[i][0] + "," + params[i][1] + "," + params[i][2] + "," + params[i][3] + ")\n");
				sheet.addMergedRegion(new Region(
						params[i][0],
						(short)params[i][1],
						params[i][2],
						(short)params[i][3]));
				style2.setAlignment(HSSFCellStyle.ALIGN_CENTER);
				style2.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
				sheet.getRow(params[i][0]).getCell((short)params[i][1]).setCellStyle(style2);
			}
		}
		
		return true;
	}
	
	// 功能描述：
	// 强制提供此SERVLET基于GET的API接口，实现导出文件的SERVLET功能。
	// param req 缺省的请求参数.
	// param resp 返回给客户浏览器端的响应参数.

	public void doGet(HttpServletRequest req,HttpServletResponse resp)
			throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setContentType("application/vnd.ms-excel;charset=UTF-8");
		
		String fileName = getFileName(req,resp);
		boolean isTrimmed = false;
		
		// The name is shortened one character at a time until its encoded form is under 2000
		// characters; when trimmed, "..." is added before .xls.
		while(PathUtil.encodeURL(fileName).length() >= 2000) {
			fileName = fileName.substring(0,fileName.length()-1);
			isTrimmed = true;
		}
		
		resp.addHeader("Content-Disposition","attachment; filename=" + "\""
				+ PathUtil.encodeURL(fileName) +
				(isTrimmed ? "..." : "") + ".xls\"");
		
		// Headers are set before beforeExport runs, and afterExport runs after the workbook has
		// been written to the response stream.
		beforeExport(req,resp);
		writeExcel(req,resp,resp.getOutputStream());
		afterExport(req,resp);
	}

	// 功能描述：
	// 强制提供此SERVLET基于POST的API接口，实现导出文件的SERVLET功能。
	// param req 缺省的请求参数.
	// param resp 返回给客户浏览器端的响应参数.

	public void doPost(HttpServletRequest req,HttpServletResponse resp) 
			throws ServletException, java.io.IOException {
		doGet(req,resp);
	}
	
	// 功能描述：
	// 执行生成Excel文件内容的过程.
	
	public void writeExcel(OutputStream os) {
		// The request and response are null here, so subclass hooks used this way must not rely on
		// them.
		writeExcel(null,null,os);
	}
	
	// 功能描述：
	// 执行生成Excel文件内容的过程.
	
	protected void writeExcel(HttpServletRequest req,
		HttpServletResponse resp,OutputStream os) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Object[] aData = getDataObject(req,resp);
		String[] aSheetName = getSheetName(req,resp);
		Object[] mergeParams  = getMergeCellsParams();

		// Nothing is exported unless the data and sheet-name arrays have the same length. Exact
		// class-name checks pick the overload, so any other object type, including a WebGrid
		// subclass, is skipped.
		for (int i = 0;i < aData.length && aData.length == aSheetName.length;i++) {
			if (aData[i].getClass().getName().equals("com.lemon.uiformer.WebGrid"))
				attach(workbook, (WebGrid) aData[i],aSheetName[i],mergeParams != null && mergeParams.length > i ? mergeParams[i] : null);
			if (aData[i].getClass().getName().equals("java.lang.String"))
				attach(workbook, (String)aData[i],aSheetName[i],mergeParams != null && mergeParams.length > i ? mergeParams[i] : null);
		}

		// 把xls文件写到用户浏览器里面

		try {
			// The workbook is built in memory and written at once, and write errors are only
			// printed.
			workbook.write(os);			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
}
