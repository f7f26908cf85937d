/*
 * Loads one table row into a map of column names to string values. findById builds the query from
 * DBMapping's field list for the table, runs it on a CachedRowSet, and fills the map; get then
 * reads a single column back.
 */
package com.lemon.demo.sql.object;

import com.lemon.lang.BaseObject;
import com.lemon.sql.ConnectionFactory;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.action_handler.DBMapping;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * 从数据表中取出一条记录的数据
 *
 */
public class DBObject extends BaseObject
{
    protected HashMap	map;// 查询到的结果
    protected String	sTableName;

    /**
     * 构造器
     *
     */
    public DBObject(String sTableName)
    {
        this.map=new HashMap();
        this.sTableName=sTableName;		
    }

    /**
     * 由关键词从数据表中取到对象
     * @param sId 关键字段
     * @return DBObject(取到的对象)
     */	
	public DBObject findById(String sId) throws SQLException
	{		
		// An empty table name or id skips the query and returns this object unchanged.
		if(sTableName==null||sTableName.length()==0) return this;
		if(sId==null||sId.length()==0) return this;

		String sFields=DBMapping.getValue(sTableName+".*");
		// 关键字段是db.properties中列出的第一个字段，其值作为参数传入
		CachedRowSet rs=RowSetProvider.newFactory().createCachedRowSet();
		// The first listed field is the key column, e.g. "id,name" gives where id=?.
		rs.setCommand("select "+sFields+" from "+sTableName+" where "+StringUtil.split(sFields,",")[0]+"=?");
		rs.setString(1,sId);
		Connection conn=null;
		try
		{
			conn=ConnectionFactory.getConnection();
			rs.execute(conn);
		}
		catch(Exception e)
		{
			throw new SQLException(e.getMessage(),e);
		}
		finally
		{
			if(conn!=null) conn.close();
		}
		// No matching row leaves the map unchanged, so get then returns null for unseen columns.
		if(rs.next()==false) return this;

		ResultSetMetaData rsmd = rs.getMetaData();
		for(int i=1;i<=rsmd.getColumnCount();i++)
		{
			map.put(rsmd.getColumnName(i),rs.getString(i));
		}
		return this;
	}

    /**
     * 由字段名取到属性值
     * @param sProperty 字段名
     * @return 属性值
     */	
    public String get(String sProperty)
    {
		String[] aProp=StringUtil.split(sProperty,".");
		// Only a name that splits into one part is looked up; any other yields null.
		if(aProp.length==1) return (String)map.get(aProp[0]);
		return null;
	}    
}
