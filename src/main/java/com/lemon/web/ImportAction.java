package com.lemon.web;

import com.lemon.sql.csv.CSVParser;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DataParser;
import com.lemon.toolkit.ExcelParser;
import com.lemon.toolkit.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.intl.chardet.CharsetDetector;

public class ImportAction extends ActionObject {

	/**
	 * to open the csv file,only for import the wizard data to database
	 * @param request HttpServletRequest
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public CSVParser openCSV(HttpServletRequest request)
			throws IOException, MalformedURLException {
		return this.openCSV(request, "");
	}

	/**
	 * to open the csv file, only for import the wizard data to database
	 * @param request HttpServletRequest
	 * @param sServerPort the real server port
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private CSVParser openCSV(HttpServletRequest request, String sServerPort)
			throws IOException, MalformedURLException {
		return (CSVParser) this.openCSV(request, sServerPort, "csv");
	}

	/**
	 * to open the excel file, only for import the wizard data to database
	 * @param request HttpServletRequest
	 * @return ExcelParser
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public ExcelParser openExcel(HttpServletRequest request)
			throws IOException, MalformedURLException {
		return this.openExcel(request, "");
	}

	/**
	 * to open the excel file, only for import the wizard data to database
	 * @param request HttpServletRequest
	 * @param sServerPort the real server port
	 * @return ExcelParser
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private ExcelParser openExcel(HttpServletRequest request, String sServerPort)
			throws IOException, MalformedURLException {
		return (ExcelParser) this.openCSV(request, sServerPort, "excel");
	}

	/**
	 * to open the csv file, only for import the wizard data to database
	 * @param request HttpServletRequest
	 * @param sServerPort the real server port
	 * @param sType type
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public DataParser openCSV(HttpServletRequest request, String sServerPort, String sType)
			throws IOException, MalformedURLException {
		DataParser csv = DataParser.getInstance(sType);
		String sLocation = request.getRequestURL().toString();
		String sFile = request.getParameter("file");
		String sHost1 = this.getHostName(sLocation);
		String sHost2 = this.getHostName(sFile);
		if (sHost1.equals(sHost2)) { // current server, as the request's Host header names it
			// so the file is read from this server itself at its real port, never from the host that header gives
			String sPort = sServerPort.length() > 0 ? sServerPort : String.valueOf(request.getLocalPort());
			sFile = "http://127.0.0.1:" + sPort + "/" + sFile.substring(sFile.indexOf("/",7) + 1);
		} else // only a file uploaded to this server is opened
			throw new IOException("not a file of this server: " + sFile);
		CharsetDetector charsetDetector = new CharsetDetector();
		String sCharSet = charsetDetector.detectCharset(new URL(sFile));
		if(sCharSet!=null && sCharSet.length()>0){
			if (!"UTF-8".equals(sCharSet)) {
				sCharSet = "GBK";
			}
			csv.setCharset(sCharSet);
		}
		csv.open(sFile, DataParser.SOURCE_URL, Convertor.toBool(request.getParameter("labeled")));
		return csv;
	}

	public String[]getSelectedField(HttpServletRequest request){
		return StringUtil.split(request.getParameter("csv_fields"),",");
	}

	public String[]getOriginalField(HttpServletRequest request){
		return StringUtil.split(request.getParameter("original_fields"),",");
	}

	public void printLog(String sLog, HttpServletResponse response) throws IOException {
		response.getWriter().println(
				"<script language=javascript>parent.w_main.document.getElementById(\"txtLogs\").value=\""
				+ HTMLCoder.jsStringEncode(sLog) + "\";</script>");
	}

	private String getHostName(String sUrl){
		int nPos = sUrl.indexOf("/", 7);
		return sUrl.substring(7, nPos);
	}

}
