package com.lemon.sql.postgresql;

import com.lemon.sql.SQLBlock;

public class SQLBlockImpl extends SQLBlock
{

	/**
	 * setVariableValue
	 * 
	 * @param sVariableName String
	 * @param sValue String
	 */
	public void setVariableValue(String sVariableName,String sValue)
	{
	}

	/**
	 * selectIntoVariable
	 * 
	 * @param sVariableName String
	 * @param sql String
	 */
	public void selectIntoVariable(String sVariableName,String sql)
	{
	}

	public String getOutput()
	{
		if (sDeclare.length() == 0 && sBody.length() == 0)
		{
			return "";
		}else{
			return sDeclare + "\n" + sBody;
		}
	}

}
