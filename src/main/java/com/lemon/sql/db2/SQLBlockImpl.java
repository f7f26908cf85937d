package com.lemon.sql.db2;

import com.lemon.sql.Field;
import com.lemon.sql.SQLBlock;

/**
 * 针对DB2定制的类
 * 
 */
public class SQLBlockImpl extends SQLBlock
{
	/**
	 * 变量声明
	 * 
	 * @param sName
	 *            变量名称
	 * @param nType
	 *            变量类型, 可以为: 0(整数), 1(字符串), 2(日期), 4(浮点数)
	 * @param nLength
	 *            变量长度, 字符串类型有效
	 * @param nScale
	 *            小数位长度, 数字类型有效
	 */
	public void declare( String sName, int nType, int nLength, int nScale )
	{
		if( nType == Field.TYPE_STRING )
			sDeclare += sName + " varchar(" + nLength + ") ;\n" ;
		if( nType == Field.TYPE_INT )
			sDeclare += sName + " integer(" + nLength + ") ;\n" ;
		if( nType == Field.TYPE_DOUBLE )
			sDeclare += sName + " double(" + nLength + "," + nScale + ") ;\n" ;
		if( nType == Field.TYPE_DATE )
			sDeclare += sName + " date;\n" ;
	}

	/**
	 * 为变量赋值
	 * 
	 * @param sName
	 *            变量名称
	 * @param sExpression
	 *            变量值表达式
	 */
	public void setVariableValue( String sName, String sExpression )
	{
		append( "select " + sExpression + " into " + sName + " from SYSIBM.SYSDUMMY1;\n" );
	}

	/**
	 * 查询变量赋值
	 * 
	 * @param sName
	 *            变量名称
	 * @param sSQL
	 *            要执行的SQL语句(查询语句, 只能包含一个字段)
	 */
	public void selectIntoVariable( String sName, String sSQL )
	{
		sSQL = formatSQL( sSQL );
		
		// 取"select"后的第一个词作为字段, 在其后插入"into 变量名"
		int nStart = sSQL.indexOf( " " );
		int nEnd = sSQL.indexOf( " " , nStart + 1 );
		
		append( "select " + sSQL.substring(nStart + 1 , nEnd) + " into " + sName + " " + sSQL.substring(nEnd) );
	}

	/**
	 * 条件判读和循环中开始IF判断语句
	 * 
	 * @param sCondition
	 *            逻辑表达式, 如"id.length>0"
	 */
	public void beginIf( String sCondition )
	{
		append( "if " + sCondition + " then \n", false );
		nArrayIndex ++ ;
		aSQLStack[nArrayIndex] = "" ;
	}

	/**
	 * 条件判读和循环中开始ELSE判断语句
	 * 
	 */
	public void beginElse()
	{
		String sEndIf = aSQLStack[nArrayIndex];
		sEndIf += "else \n" ;
		nArrayIndex -- ;
		append( sEndIf , false );
		nArrayIndex ++ ;
		aSQLStack[nArrayIndex] = "" ;
	}

	/**
	 * 条件判读和循环中结束IF判断语句, 必须跟beginIf()配对出现
	 * 
	 */
	public void endIf()
	{
		String sEndIf = aSQLStack[nArrayIndex];
		sEndIf += "end if;\n" ;
		nArrayIndex -- ;
		append( sEndIf , false );
	}

	/**
	 * 获取最终添加的SQL语句
	 */
	public String getOutput()
	{
		if( sBody.length() == 0 )
			return "" ;
		
		String sOutput = "" ;
		if( sDeclare.length() > 0 )
		{
			sOutput += "declare \n" ;
			sOutput += sDeclare ;
		}
		sOutput += sBody + "\n" ;
		
		return sOutput ;
	}
}
