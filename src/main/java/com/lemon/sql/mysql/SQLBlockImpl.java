package com.lemon.sql.mysql;

import com.lemon.sql.SQLBlock;

public class SQLBlockImpl extends SQLBlock {
    public SQLBlockImpl() {
    }

    public void setVariableValue(String sVariableName, String sValue) {
        append("select @" + sVariableName + ":=" + sValue + "\n");
    }

    public void selectIntoVariable(String sVariableName, String sql) {
        sql = formatSQL(sql);
        int pos1 = sql.indexOf(" ");
        int pos2 = sql.indexOf(" ", pos1 + 1);
        append("select @" + sVariableName + ":=" + sql.substring(pos1 + 1,
                                                                 pos2) +
               " " + sql.substring(pos2));
    }

    public String getOutput() {
        if (sDeclare.length() == 0 && sBody.length() == 0) {
            return "";
        }
        return sDeclare + "\n" + sBody;
    }
}
