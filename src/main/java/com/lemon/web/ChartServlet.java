/*
 * Renders one PNG chart per request. A subclass supplies type, size, title and data rows through
 * the abstract getters, and doGet checks the size, builds a pie, bar or line chart and streams it.
 * Pie rows are [name, value]; bar and line rows are [series, category, value]. The 3D style,
 * colour, axis label and no-data getters have defaults that subclasses may override. The bar chart
 * asks get3DStyle twice, and its renderer cast depends on both answers agreeing.
 */
package com.lemon.web;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.TextAnchor;

public abstract class ChartServlet extends HttpServlet {
	/**饼形图*/
	public static final int PIE_CHAR = 1;
	/**条形图*/
	public static final int BAR_CHART = 2;
	/**折线图*/
	public static final int LINE_CHART = 3;
	
	public abstract int getChartType(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	public abstract int getChartWidth(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	public abstract int getChartHeight(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	public abstract String getChartTitle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	public boolean get3DStyle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {return true;}
	public abstract String[][] getChartData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	/**
	 * Reads "color" as a "|"-separated list, where each entry is a colour name from below or an
	 * r,g,b triple. An empty parameter returns null, which leaves the library's default colours in
	 * place.
	 */
	public int[][] getChartColor(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String sColorStr = StringUtil.nullValue(request.getParameter("color"));
		if( sColorStr.length()==0 ) return null;
		
		String[] aColor = StringUtil.split(sColorStr, "|");
		int[][] aRet = new int[aColor.length][3];
		for(int i=0; i<aRet.length; i++) {
			if( aColor[i].equalsIgnoreCase("red") ) aColor[i] = "255,0,0";
			if( aColor[i].equalsIgnoreCase("white") ) aColor[i] = "255,255,255";
			if( aColor[i].equalsIgnoreCase("black") ) aColor[i] = "0,0,0";
			if( aColor[i].equalsIgnoreCase("blue") ) aColor[i] = "0,0,255";
			if( aColor[i].equalsIgnoreCase("green") ) aColor[i] = "0,255,0";
			if( aColor[i].equalsIgnoreCase("gray") ) aColor[i] = "160,160,160";
			if( aColor[i].equalsIgnoreCase("yellow") ) aColor[i] = "255,255,0";
			// Short entries are padded with zeros: "128" becomes 128,0,0 and "10,20" becomes
			// 10,20,0. An unlisted name gets the same padding and its first part goes through
			// Convertor.toInt.
			if( aColor[i].split(",").length==1 ) aColor[i] += ",0,0";
			if( aColor[i].split(",").length==2 ) aColor[i] += ",0";
			
			String[] aColorNum = aColor[i].split(",");
			aRet[i][0] = Convertor.toInt(aColorNum[0]);
			aRet[i][1] = Convertor.toInt(aColorNum[1]);
			// Parts beyond the third are ignored. java.awt.Color later throws
			// IllegalArgumentException for any part outside 0 to 255.
			aRet[i][2] = Convertor.toInt(aColorNum[2]);
		}
		return aRet;
	}
	public String getDomainLabel(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {return "";}
	public String getRangeLabel(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {return "";}
	/**
	 * Text the plot shows in place of a chart when its dataset holds no values.
	 */
	public String getNoDataMessage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {return "没有统计数据";}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		int nChartType = getChartType(request,response);
		JFreeChart chart = null;
		// A size out of this range would fail to draw or take all the memory.
		int nWidth = getChartWidth(request,response), nHeight = getChartHeight(request,response);
		if( nWidth<1 || nHeight<1 || nWidth>4096 || nHeight>4096 ) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "width and height must be 1 to 4096");
			return;
		}
		
		// The type is compared against each constant separately. A value matching none leaves
		// chart null, and the response is then sent with no content type and no body.
		if( nChartType == PIE_CHAR ) chart = getPieChart(request,response);
		if( nChartType == BAR_CHART ) chart = getBarChart(request,response);
		if( nChartType == LINE_CHART ) chart = getLineChart(request,response);
		
		if( chart!=null ) {
			chart.getPlot().setNoDataMessage(this.getNoDataMessage(request,response));
			response.setContentType("image/png");
			ChartUtilities.writeChartAsPNG(response.getOutputStream(), chart, nWidth, nHeight, null);
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}
	
	private JFreeChart getPieChart( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String[][] aChartData = getChartData(request, response);		
		DefaultPieDataset dataset = new DefaultPieDataset();
		// nMaxId and nData track the largest value. The strict comparison keeps the first row on
		// ties, and with no positive value both stay at 0.
		int nMaxId = 0;
		double nData = 0;
		double nAllData = 0;
		for(int i=0; aChartData!=null && i<aChartData.length; i++) {
			if( Convertor.toDouble(aChartData[i][1])>nData ) {
				nMaxId = i;
				nData = Convertor.toDouble(aChartData[i][1]);
			}
			nAllData += Convertor.toDouble(aChartData[i][1]);
			dataset.setValue(aChartData[i][0], Convertor.toDouble(aChartData[i][1]));
		}
		
		JFreeChart chart = null;
		// The three flags ask ChartFactory for a legend and tooltips but no URLs; the bar and line
		// builders pass the same flags.
		if( get3DStyle(request, response) ) chart = ChartFactory.createPieChart3D(this.getChartTitle(request,response), dataset, true, true, false); 
		else chart = ChartFactory.createPieChart(this.getChartTitle(request,response), dataset, true, true, false);
		chart.setBackgroundPaint(Color.white);
		PiePlot plot = (PiePlot) chart.getPlot();
		// Each section label shows the key, then its percentage, then the raw value in
		// parentheses.
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}:{2}({1})"));
		if( nAllData>0 ) {
			plot.setExplodePercent(aChartData[nMaxId][0], Convertor.toDouble(Convertor.toDouble(aChartData[nMaxId][1])/nAllData,1));
			plot.setSectionOutlinesVisible(false); 
		}
		
		int[][] paint = this.getChartColor(request, response);
		// Colours go to section names in row order; surplus colours or surplus rows are left
		// unpainted by this loop.
		if( paint!=null ) for(int i=0; aChartData!=null && i<aChartData.length && i<paint.length; i++) {
			 plot.setSectionPaint(aChartData[i][0], new Color(paint[i][0],paint[i][1],paint[i][2]));
		}
		
		TextTitle title = chart.getTitle();
		if( title!=null ) title.setFont(new Font("SansSerif", Font.BOLD, 14));
		return chart;
	}
	private JFreeChart getBarChart( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String[][] aChartData = getChartData(request, response);		
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Column 0 is the series and column 1 the category. In DefaultCategoryDataset a repeated
		// series and category pair overwrites the earlier value.
		for(int i=0; aChartData!=null && i<aChartData.length; i++) dataset.addValue(Convertor.toDouble(aChartData[i][2]), aChartData[i][0], aChartData[i][1]);
		
		JFreeChart chart = null;
		if( get3DStyle(request, response) ) chart = ChartFactory.createBarChart3D(this.getChartTitle(request,response), this.getDomainLabel(request,response), this.getRangeLabel(request,response), dataset, PlotOrientation.VERTICAL, true, true, false); 
		else chart = ChartFactory.createBarChart(this.getChartTitle(request,response), this.getDomainLabel(request,response), this.getRangeLabel(request,response), dataset, PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(Color.white);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		if( get3DStyle(request, response) ) {
			// The cast holds because createBarChart3D installs a BarRenderer3D, which needs
			// get3DStyle to answer the same here as above.
			BarRenderer3D render = (BarRenderer3D) plot.getRenderer();
			// Bars in a category touch, each takes at most a tenth of the available width, and
			// very small values still draw a short visible bar.
			render.setItemMargin(0);render.setMaximumBarWidth(0.1);render.setMinimumBarLength(0.2);
			render.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            render.setBaseItemLabelsVisible(true); // 设置数字显示
            render.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER)); // 设置数字位置
            render.setItemLabelAnchorOffset(2); // 设置偏移量
            
            int[][] paint = this.getChartColor(request, response);
            // Colour i goes to series i, up to the smaller of the data row count and the colour
            // count.
            if( paint!=null ) for(int i=0; aChartData!=null && i<aChartData.length && i<paint.length; i++) {
       			render.setSeriesPaint(i, new Color(paint[i][0],paint[i][1],paint[i][2]));
       		}
		} else {
			// The flat chart gets the same margins, labels and colours as the 3D branch.
			BarRenderer render = (BarRenderer) plot.getRenderer();
			render.setItemMargin(0);render.setMaximumBarWidth(0.1);render.setMinimumBarLength(0.2);
			render.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            render.setBaseItemLabelsVisible(true); // 设置数字显示
            render.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER)); // 设置数字位置
            render.setItemLabelAnchorOffset(2); // 设置偏移量
            
            int[][] paint = this.getChartColor(request, response);
            if( paint!=null ) for(int i=0; aChartData!=null && i<aChartData.length && i<paint.length; i++) {
       			render.setSeriesPaint(i, new Color(paint[i][0],paint[i][1],paint[i][2]));
       		}
		}
		
		TextTitle title = chart.getTitle();
		if( title!=null ) title.setFont(new Font("SansSerif", Font.BOLD, 14));
		return chart;
	}
	private JFreeChart getLineChart( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String[][] aChartData = getChartData(request, response);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Rows follow the same series, category, value layout as the bar chart.
		for(int i=0; aChartData!=null && i<aChartData.length; i++) dataset.addValue(Convertor.toDouble(aChartData[i][2]), aChartData[i][0], aChartData[i][1]);
		
		JFreeChart chart = null;
		if( get3DStyle(request, response) ) chart = ChartFactory.createLineChart3D(this.getChartTitle(request,response), this.getDomainLabel(request,response), this.getRangeLabel(request,response), dataset, PlotOrientation.VERTICAL, true, true, false); 
		else chart = ChartFactory.createLineChart(this.getChartTitle(request,response), this.getDomainLabel(request,response), this.getRangeLabel(request,response), dataset, PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(Color.white);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		// The cast relies on both line chart factories installing a LineAndShapeRenderer or a
		// subclass of it.
		LineAndShapeRenderer render = (LineAndShapeRenderer) plot.getRenderer();
		render.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        render.setBaseItemLabelsVisible(true); // 设置数字显示
        render.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER)); // 设置数字位置
        render.setItemLabelAnchorOffset(2); // 设置偏移量
        
        int[][] paint = this.getChartColor(request, response);
        if( paint!=null ) for(int i=0; aChartData!=null && i<aChartData.length && i<paint.length; i++) {
   			render.setSeriesPaint(i, new Color(paint[i][0],paint[i][1],paint[i][2]));
   		}
		
		TextTitle title = chart.getTitle();
		// A null title from getChartTitle leaves the chart without a title, so the font is set
		// only when one exists.
		if( title!=null ) title.setFont(new Font("SansSerif", Font.BOLD, 14));
		return chart;
	}
}
