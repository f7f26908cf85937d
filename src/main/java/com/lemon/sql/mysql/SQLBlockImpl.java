/*
 * Writes MySQL user-variable assignments into the inherited block text, and joins the declarations
 * and body for output.
 */
package com.lemon.sql.mysql;

import com.lemon.sql.SQLBlock;

public class SQLBlockImpl extends SQLBlock {
    public SQLBlockImpl() {
    }

    public void setVariableValue(String sVariableName, String sValue) {
        append("set @" + sVariableName + "=" + sValue + "\n");
    }

    public void selectIntoVariable(String sVariableName, String sql) {
        sql = formatSQL(sql);
        append("set @" + sVariableName + "=(" + sql.trim() + ")");
    }

    public String getOutput() {
        // An empty block yields "" rather than a lone newline.
        if (sDeclare.length() == 0 && sBody.length() == 0) {
            return "";
        }
        return sDeclare + "\n" + sBody;
    }
}
