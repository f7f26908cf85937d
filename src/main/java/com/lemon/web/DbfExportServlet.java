/*
 * Builds dBase (.dbf) files from data supplied by a subclass and sends them to the browser as a
 * download. doGet asks the subclass for a file name, a list of Table layouts and a parallel list
 * of data objects. It writes each pair into a fresh temporary directory through a DBF JDBC
 * connection, then streams back either the single .DBF file or a zip of the directory. Each attach
 * overload creates one table from its Table fields and inserts one row per grid row or CSV record,
 * with bindValue choosing the parameter setter from the field type. The beforeExport hook runs
 * after the response headers are set, and afterExport runs after the content has been sent.
 */
package com.lemon.web;

import com.lemon.sql.Field;
import com.lemon.sql.Table;
import com.lemon.sql.csv.CSVParser;
import com.lemon.toolkit.DataParser;
import com.lemon.toolkit.FileUtil;
import com.lemon.toolkit.PathUtil;
import com.lemon.toolkit.StringUtil;
import com.lemon.toolkit.ZipUtil;
import com.lemon.uiformer.WebGrid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 功能描述:
// 导出Dbf数据的SERVLET类.

public abstract class DbfExportServlet extends HttpServlet
{
    /**
     * 返回要导出的数据对象.
     */

    protected abstract Object[] getDataObject(HttpServletRequest req,
            HttpServletResponse resp);
    
    /**
     * 返回与对象数据对应的表格表述.
     */
    protected abstract Table[] getTables(HttpServletRequest req,
            HttpServletResponse resp);
    
    /**
     * 返回要导出的dbf表的文件名字.
     */
    protected abstract String getFileName(HttpServletRequest req,
            HttpServletResponse resp);
    
    /**
     * 导出dbf开始时的回调函数.
     */
    
    public void beforeExport(HttpServletRequest req,HttpServletResponse resp) {}
    
    /**
     * 导出dbf结束时的回调函数.
     */
    
    public void afterExport(HttpServletRequest req,HttpServletResponse resp) {}

    // 功能描述：
    // 按字段类型绑定一个插入参数的值.

    private void bindValue(PreparedStatement ps,int index,int type,String sValue)
            throws SQLException
    {
        // Text fields (code 1) are bound as strings even when empty. For other codes, an empty or
        // null value becomes a NULL typed NUMERIC for 0 and 4, TIMESTAMP for 2 and 3, and VARCHAR
        // otherwise. Numeric text is trimmed before parsing, so " 12.50 " binds as 12.50, and text
        // that is not a number throws a NumberFormatException, which the attach methods turn into
        // an IOException. Dates and any other codes are passed through as the raw string.
        if(type == 1)
            ps.setString(index,StringUtil.nullValue(sValue));
        else if(sValue == null || sValue.length() == 0)
            ps.setNull(index,(type == 0 || type == 4) ? Types.NUMERIC :
                       (type == 2 || type == 3) ? Types.TIMESTAMP : Types.VARCHAR);
        else if(type == 0 || type == 4)
            ps.setBigDecimal(index,new BigDecimal(sValue.trim()));
        else
            ps.setString(index,sValue);
    }

    // 功能描述：
    // 格式化输出一个WebGrid对象，向DBF表中输出内容。
    // 字段类型: 1 字符, 0/4 数值, 2/3 日期时间.

    private boolean attach(Table table,WebGrid grid,Connection conn)
            throws IOException
    {
        // The grid is reconfigured before its rows are read by the hasMoreRow loop below.
        grid.setPageSize(-1);
        grid.setStyle(WebGrid.TBL_NORMAL);
        String sql = "";
        String sValue = "";
        
        try
        {
            Statement stmt = conn.createStatement();
            // Every field becomes a column: a string NAME of length 20 and a double AMT of 10,2
            // give "create table T( \nNAME character(20),\nAMT numberic(10,2)\n)". A field of any
            // other type gets its name with no type after it.
            sql = "create table " + table.getName() + "( \n";
            for(int i = 0;i < table.getFieldsCount();i ++)
            {
                sql += (i == 0 ? "" : ",\n") + table.getField(i).getName()
                +" ";
                if(table.getField(i).getType() == Field.TYPE_STRING)
                    sql += "character(" +
                           table.getField(i).getLength() + ")";
                else if(table.getField(i).getType() == Field.TYPE_INT ||
                        table.getField(i).getType() == Field.TYPE_DOUBLE)
                    sql += "numberic(" +
                           table.getField(i).getLength() + "," +
                           table.getField(i).getLength2() + ")";
                else if(table.getField(i).getType() == Field.TYPE_DATE ||
                        table.getField(i).getType() == Field.TYPE_DATETIME)
                    sql += "datetime";
            }
            sql += "\n)";
            // doGet gives each request its own new directory, so table names only need to be
            // unique within one export.
            stmt.execute(sql);
        
            // One INSERT is built and prepared per row. It lists only the first min(field count,
            // column count) fields, so with 5 fields and 3 grid columns it names fields 0 to 2 and
            // the other two are left out of the row.
            while(grid.hasMoreRow())
            {
                sql = "insert into " + table.getName() + "(";
                sValue = "";
                for(int i = 0;i < table.getFieldsCount() &&
                    i < grid.getColumnCount();i ++)
                    sql += (i == 0 ? "" : ",") + table.getField(i).getName() ;
                sql += ") \nvalues(";
                for(int i = 0;i < table.getFieldsCount() &&
                    i < grid.getColumnCount();i++)
                    sql += (i == 0 ? "" : ",") + "?";
                sql += ")";
                PreparedStatement ps = conn.prepareStatement(sql);
                for(int i = 0;i < table.getFieldsCount() &&
                    i < grid.getColumnCount();i++)
                {
                    // Grid column i feeds field i by position, and JDBC parameters are 1-based,
                    // hence i + 1.
                    sValue = grid.getColumn(i).getCellValue();
                    bindValue(ps,i + 1,table.getField(i).getType(),sValue);
                }
                ps.execute();
                ps.close();
            }
            
            stmt.close();
        }
        catch(Exception e)
        {
            // Any failure, including a bad number from bindValue, is printed and rethrown as an
            // IOException that carries only the message text. doGet then turns it into a
            // ServletException.
            e.printStackTrace();
            throw new IOException(e.toString());
        }
                
        return true;
    }

    // 功能描述：
    // 格式化输出一个Csv对象，向DBF表中输出内容。
    private boolean attach(Table table,String sCSV,Connection conn)
    throws IOException
    {
        // Each record returned by next() becomes one row, with CSV columns matched to fields by
        // position as in the grid overload.
        CSVParser csv = new CSVParser();
        csv.open(sCSV,DataParser.SOURCE_STRING,true);
        
        String sql = "";
        String sValue = "";
        
        try
        {
            Statement stmt = conn.createStatement();
            sql = "create table " + table.getName() + "( \n";
            for(int i = 0;i < table.getFieldsCount();i ++)
            {
                sql += (i == 0 ? "" : ",\n") + table.getField(i).getName()
                +" ";
                if(table.getField(i).getType() == Field.TYPE_STRING)
                    sql += "character(" +
                           table.getField(i).getLength() + ")";
                else if(table.getField(i).getType() == Field.TYPE_INT ||
                        table.getField(i).getType() == Field.TYPE_DOUBLE)
                    sql += "numberic(" +
                           table.getField(i).getLength() + "," +
                           table.getField(i).getLength2() + ")";
                else if(table.getField(i).getType() == Field.TYPE_DATE ||
                        table.getField(i).getType() == Field.TYPE_DATETIME)
                    sql += "datetime";
            }
            sql += "\n)";
            stmt.execute(sql);

            while(csv.next())
            {
                sql = "insert into " + table.getName() + "(";
                sValue = "";
                for(int i = 0;i < table.getFieldsCount() &&
                    i < csv.getColumnCount();i ++)
                    sql += (i == 0 ? "" : ",") + table.getField(i).getName() ;
                sql += ") \nvalues(";
                for(int i = 0;i < table.getFieldsCount() &&
                    i < csv.getColumnCount();i++)
                    sql += (i == 0 ? "" : ",") + "?";
                sql += ")";
                PreparedStatement ps = conn.prepareStatement(sql);
                for(int i = 0;i < table.getFieldsCount() &&
                    i < csv.getColumnCount();i++)
                {
                    sValue = csv.getString(i);
                    bindValue(ps,i + 1,table.getField(i).getType(),sValue);
                }
                ps.execute();
                ps.close();
            }
            
            stmt.close();
        }
        catch(Exception e)
        {
            // Unlike the grid overload, failures are not printed before being rethrown.
            throw new IOException(e.toString());
        }
                
        return true;
    }

    // 功能描述：
    // 强制提供此SERVLET基于GET的API接口，实现导出文件的SERVLET功能。
    // param req 缺省的请求参数.
    // param resp 返回给客户浏览器端的响应参数.

    public void doGet(HttpServletRequest req,HttpServletResponse resp)
            throws ServletException,IOException
    {
        req.setCharacterEncoding("UTF-8");    
        resp.setContentType("application/x-msdownload;charset=UTF-8");
        String sFileName = getFileName(req,resp);
        boolean bFileNameTooLong = false;
        
        /**
         * 检测文件名的长度.
         */
        
        while(PathUtil.encodeURL(sFileName).length() >= 100)
        {
            // Characters are dropped from the end until the encoded name is shorter than 100
            // characters, and the flag makes the header show "..." before the extension.
            sFileName = sFileName.substring(0,sFileName.length()-1);
            bFileNameTooLong = true;
        }
        
        Table[] aTable = getTables(req,resp);
        Object[] aData = getDataObject(req,resp);
        
        // The extension is dbf for exactly one table and zip otherwise, which matches the output
        // branch below.
        resp.addHeader("Content-Disposition",
            "attachment;inline; filename=" +
            "\"" + PathUtil.encodeURL(sFileName) +
                   (bFileNameTooLong ? "..." : "") + "." +
	               (aTable.length == 1 ? "dbf" : "zip" )+  
                   "\"");
    
        beforeExport(req,resp);
        
        String sExportPath = System.getProperty("java.io.tmpdir");
        // Each request writes into its own directory, <tmpdir>/_ebf_export/<8 random characters>,
        // which the DBF connection opens as its database, one file per table.
        String sRealPath = sExportPath
                         + "/_ebf_export/" +
                           StringUtil.randomString(8);
    
        // 创建临时目录.
    
        new File(sRealPath).mkdirs();
    
        // Backslashes from a Windows temp path are turned into forward slashes for the URL.
        String sDBUrl = "jdbc:dbf:/" + sRealPath.replace('\\','/');
        Connection conn = null;
        
        try
        {
            // The driver is loaded by class name so that DriverManager can resolve the jdbc:dbf
            // URL.
            Class.forName("com.hxtt.sql.dbf.DBFDriver" );        
            conn = DriverManager.getConnection(sDBUrl);
        
            // Tables and data objects are paired by index, and only the shorter length is used.
            // The type is tested by exact class name, so a WebGrid subclass matches neither
            // branch. A String entry ends the loop, so any later pairs are not written.
            for(int i = 0;i < aTable.length && i < aData.length;i++)
            {
                if(aData[i].getClass().getName().
                    equals("com.lemon.uiformer.WebGrid"))
                    attach(aTable[i],(WebGrid)aData[i],conn);
                if(aData[i].getClass().getName().
                    equals("java.lang.String"))
                    {
                        attach(aTable[i],(String)aData[i],conn);
                        break;
                    }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure stops the export with a ServletException, and the output step below is
            // then not reached.
            throw new ServletException(e);
        }
        
        /**
         * 把dbf文件写到用户浏览器里面.
         */
        
        try
        {
            if(conn != null)
                conn.close();
            // A single table is streamed back byte by byte from <name>.DBF, several as a zip; the
            // directory is deleted afterwards.
            if(aTable.length == 1)
            {
                System.out.println(sRealPath + "/" + aTable[0].getName() + ".DBF");
                // The table file is read back as the table name plus an upper-case .DBF extension.
                FileInputStream fis = new FileInputStream(sRealPath + "/" +
                                      aTable[0].getName() + ".DBF");
                
                while(true)
                {
                    int b = fis.read();
                    if(b < 0)
                        break;
                    resp.getOutputStream().write(b);
        }

                fis.close();
                
                FileUtil.delete(sRealPath);	
              }
            else
              {
                ZipUtil zip = new ZipUtil();
                // For several tables the whole temporary directory is zipped into the response, so
                // every file the driver created there is included.
                zip.zip(sRealPath,resp.getOutputStream());
                FileUtil.delete(sRealPath);
              }
        }
        catch(Exception e)
        {
            // Errors while sending are only printed, and afterExport still runs.
            e.printStackTrace();
        }
    
        afterExport(req,resp);
    }

    // 功能描述：
    // 强制提供此SERVLET基于POST的API接口，实现导出文件的SERVLET功能。
    // param req 缺省的请求参数.
    // param resp 返回给客户浏览器端的相应参数.

    public void doPost(HttpServletRequest req,HttpServletResponse resp)
            throws ServletException,IOException
    {
        // POST requests are handled exactly like GET.
        doGet(req,resp);
    }

}
