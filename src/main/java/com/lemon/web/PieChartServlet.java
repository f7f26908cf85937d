/*
 * Supplies ChartServlet with a pie chart built wholly from request parameters: comma-separated
 * label and value pairs, width, height, title and a style that picks 3D by default.
 */
package com.lemon.web;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PieChartServlet extends ChartServlet
{
    @Override
    public String[][] getChartData(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String sDataStr = StringUtil.nullValue(request.getParameter("data"));
        String[] aData = StringUtil.split(sDataStr, ",");

        // Integer division drops an unpaired trailing value, so five items give two slices.
        String[][] aRet = new String[aData.length/2][2];

        for (int i = 0; i < aRet.length; i++)
        {
            // Each slice takes two consecutive values, so "x,10,y,20" becomes {x,10} and {y,20}.
            aRet[i][0] = aData[2*i];
            aRet[i][1] = aData[2*i+1];
        }

        return aRet;
    }

    @Override
    public int getChartHeight(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        return Convertor.toInt(request.getParameter("height"));
    }


    @Override
    public String getChartTitle(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Returned as given, so a missing "title" parameter yields null.
        return request.getParameter("title");
    }

    @Override
    public int getChartType(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // pie chart
        return PIE_CHAR;
    }

    @Override
    public boolean get3DStyle(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // A missing "style" counts as "3d", and any value other than "3d" in any case gives a flat
        // chart.
        boolean b3D = StringUtil.nullValue(request.getParameter("style"), "3d")
            .equalsIgnoreCase("3d");
        return b3D;
    }

    @Override
    public int getChartWidth(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        return Convertor.toInt(request.getParameter("width"));
    }
}
