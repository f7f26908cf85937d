/*
 * Holds one table name, passed in once through the constructor.
 */
package com.lemon.demo.sql.mapping;

/**
 * 保存数据表名的对象
 *
 */
public class DBObject
{

    String sTableName="";
	
    /**
     * 构造器
     *
     */
    public DBObject(String sTableName)
    {
        this.sTableName=sTableName;		
    }		

    
}
