/*
 * Contract for adjusting deletes per table: pick one of four delete-method codes, rewrite the
 * delete filter, supply id fields, and answer delete checks with a message.
 */
package com.lemon.web;

/**
 * [功能]删除规则<br>
 */
public interface DeleteRule
{
	
	public static final int DELETE_IGNORE  = 0;
	
	public static final int DELETE_ALL     = 1;
	
	public static final int DELETE_SET_NULL= 2;
	
	public static final int DELETE_CHECK   = 3;
	public String getDeleteFilter(String sTableName, String sDeleteFilter);	
	public int getDeleteMethod(String sTableOrDbName,String sTableOrDbNameRelated, int nDeleteMethod);
	public String onDeleteCheck(String sTableOrDbName,String sTableOrDbNameRelated,String sId);
	public String getIdFields();
}
