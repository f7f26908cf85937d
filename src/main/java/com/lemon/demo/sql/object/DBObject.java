package com.lemon.demo.sql.object;

import com.lemon.lang.BaseObject;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.action_handler.DBMapping;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.RowSet;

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
		if(sTableName==null||sTableName.length()==0) return this;
		if(sId==null||sId.length()==0) return this;

		String sFields=DBMapping.getValue(sTableName+".*");
		SQLCommand sqlCmd=new SQLCommand();
		RowSet rs=sqlCmd.queryRowSet("select "+sFields+" from "+sTableName);
		if(rs==null||rs.next()==false) return this;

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
		if(aProp.length==1) return (String)map.get(aProp[0]);
		return null;
	}    
}
