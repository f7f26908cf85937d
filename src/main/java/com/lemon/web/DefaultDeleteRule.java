/*
 * Default delete rule that returns the caller's delete method and filter unchanged and names no id
 * fields.
 */
package com.lemon.web;

/**
 * [功能]删除规则的默认实现<br>
 */
public class DefaultDeleteRule implements DeleteRule
{
	public int getDeleteMethod(String sTable, String sTableNameOrField, int nDeleteMethod) { return nDeleteMethod; }
	/**
	 * Refuses every check with one fixed message.
	 */
	public String onDeleteCheck(String sTableOrDbName,String sTableOrDbNameRelated,String sId) { return "删除失败，请先删除关联数据"; }
	public String getIdFields() { return ""; }
	public String getDeleteFilter(String sTableName, String sOriginalFilter) { return sOriginalFilter; }	
}
