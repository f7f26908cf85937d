package com.lemon.sql.mysql;

import com.lemon.sql.Field;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

import java.util.Vector;

public class SQLStringImpl extends SQLString {
    String sVersion = "";

    public SQLStringImpl() {
    }

    public SQLStringImpl(String sVersion) {
        if (sVersion == null || sVersion.startsWith("4") ||
            sVersion.startsWith("3") || sVersion.startsWith("2")) {
            this.sVersion = "";
        }
        else {
            this.sVersion = sVersion;
        }
    }

    public String callProc(String procName, String args) {
        return "";
    }

    public String charIndex(String str, String sub, int start) {
        return new StringBuffer().append("LOCATE(").append(sub).append(",").
            append(str).append(",").append(start).append(")").toString();
    }

    public String indexOf(String str, String sub, int start) {
        return new StringBuffer().append("LOCATE(").append(sub).append(",").
            append(str).append(",").append(start).append(")").toString();
    }

    public String concat(String first, String second) {
        return new StringBuffer().append("CONCAT(CONVERT(").append(first).
            append(",char),CONVERT(").append(second).append(",char))").
            toString();
    }

    public String dateAdd(String date, String amount, int unit) {
        String units[] = {
            "second", "minute", "hour", "day", "month", "year"};
        return new StringBuffer().append(date).append("+ INTERVAL ").
            append(amount).append(" ").append(units[unit - 1]).
            toString();
    }

    public String dateDiff(String start, String end, int type) {
        if (type == 4) {
            return new StringBuffer().append("TO_DAYS(").append(end).
                append(")-TO_DAYS(").append(start).append(")").toString();
        }
        else if (type == 2) {
            return new StringBuffer().append("(UNIX_TIMESTAMP(").append(end).
                append(")-UNIX_TIMESTAMP(").append(start).append("))/60").
                toString();
        }
        else if (type == 1) {
            return new StringBuffer().append("UNIX_TIMESTAMP(").append(end).
                append(")-UNIX_TIMESTAMP(").append(start)
                .append(")")
                .toString();
        }
        return "";
    }

    public String delimiter() {
        return ";\n";
    }

    public String emptyClob() {
        return "''";
    }

    public String formatString(String value, boolean escapeBackslash) {
        String result = StringUtil.replace(value, "\'", "\'\'");
        if (escapeBackslash) {
            result = StringUtil.replace(result, "\\", "\\\\");
        }
        return result;
    }

    public String getCreateSQL(Table table, boolean dropFirst) {
        String prefix = "";
        if (dropFirst) {
            prefix += new StringBuffer().append("drop table ").append(table.
                getName()).append(delimiter()).toString();
        }
        String sCreate = new StringBuffer().append(prefix).append(
            "create table IF NOT EXISTS ").append(table.getName()).append("( \n").
            toString();
        Field field = null;
        for (int i = 0; i < table.getFieldsCount(); i++) {
            field = table.getField(i);
            String sField = new StringBuffer().append(sCreate).append(field.
                getName()).
                append(" ").
                append(getFieldTypeSQL(field)).
                append(field.getAllowNull() ? "" : " NOT NULL").toString();
            sCreate = new StringBuffer().append(sField).
                append( (i == table.getFieldsCount() - 1) ? "" : ",").
                append("\n").toString();
        }

        // 主键
        if (table.getPrimaryKeyName().length() > 0) {
            sCreate = new StringBuffer().append(sCreate).append(",").append(
                "primary key(").append(table.getPrimaryKeyName()).append(
                ") \n").
                toString();
        }
        String sEnd = new StringBuffer().append(sCreate).append(")").append(
            delimiter()).
            toString();
        return new StringBuffer().append(sEnd).append(super.
            getCreateIndexSQL(table)).toString();
    }

    public String isNull(String value, String defaultValue) {
        return new StringBuffer().append("ifnull(").append(value).append(",").
            append(defaultValue).append(")").toString();
    }

    public String length(String value) {
        return new StringBuffer().append("LENGTH(").append(value).append(")").
            toString();
    }

    public String lpad(String str, char padChar, String length) {
        return new StringBuffer().append("LPAD(").append(str).append(",").
            append(length).append(",'").append(padChar).append("')").toString();
    }

    public String rpad(String str, char padChar, String length) {
        return new StringBuffer().append("RPAD(").append(str).append(",").
            append(length).append(",'").append(padChar).append("')").toString();
    }

    public String round(String value, String precision, String extra) {
        return new StringBuffer().append("round(").append(value).append(",").
            append(precision).append(")").toString();
    }

    public String selectTopNFrom(String sql, String count) {
        if (!Convertor.isInt(count)) {
            return "";
        }
        return new StringBuffer().append(sql).append(" limit 0,").append(count).
            toString();
    }

    public String selectTopNRandom(String sql, int count) {
        sql = sql.trim();
        int firstSpace = sql.indexOf(" ");
        return new StringBuffer().append("select rand() as _tmp_field_rnd_value_,").
            append(sql.substring(firstSpace))
            .append(" order by _tmp_field_rnd_value_ limit 0,").append(count)
            .
            toString();
    }

    public String sysdate() {
        return "NOW()";
    }

    public String substring(String str, String start, String length) {
        return new StringBuffer().append("SUBSTRING(").append(str).append(",").
            append(start).append(",").append(length).append(")").toString();
    }

    public String toBinary(String value, boolean lowerCase) {
        return new StringBuffer().append("cast(").append(value).
            append(" as binary)").toString();
    }

    public String toChar(String value, int length) {
        return new StringBuffer().append("concat(").append("CONVERT(")
            .
            append(value).append(",char)").append(")").toString();
    }

    public String toDate(String value) {
        if (value.length() == 0) {
            return "NULL";
        }
        else if (value.equalsIgnoreCase(sysdate())) {
            return sysdate();
        }
        else {
            if (DateUtil.isDate(value) ||
                DateUtil.isDate(new StringBuffer().append(value).append(":00").toString()) || DateUtil.isDate(new StringBuffer().append(value).append(":00:00").toString())) {
                value = DateUtil.getDateString(value, "YY-MM-DD HH24:MI:SS");
                return new StringBuffer().append("'").append(value).
                    append("'").toString();
            }
        }
        return new StringBuffer().append("cast(").append(value).
            append(" as datetime)")
            .toString();
    }

    public String toInt(String value) {
        return new StringBuffer().append("cast(").append(value).
            append(" as signed integer)").toString(); //int
    }

    public String variableName(String name) {
        return new StringBuffer().append("@").append(name).toString();
    }

    public String getAlterSQL(Table table, String addFields,
                              String modifyFields,
                              String dropFields) {
        String sAdd = "";
        String sModify = "";
        String sDrop = "";
        Field field = null;

        if (addFields != null && addFields.length() > 0) {

            String sAlter = new StringBuffer().append("ALTER TABLE ").append(
                table.getName()).append(" ").toString();

            for (int i = 0; i < table.getFieldsCount(); i++) {
                field = table.getField(i);
                if (("," + addFields.toUpperCase() + ",").indexOf("," + field.getName().
                    toUpperCase() + ",") !=
                    -1 || addFields.equals("*")) {
                    if (!sAlter.endsWith(" ")) {
                        sAlter = new StringBuffer().append(sAlter).append(",").
                            toString();
                    }
                    sAlter = new StringBuffer().append(sAlter).append("ADD ").
                        toString();
                    sAlter = new StringBuffer().append(sAlter).
                        append(field.getName()).append(" ").
                        append(getFieldTypeSQL(field)).toString();

                    if (!field.getAllowNull()) {
                        sAlter = new StringBuffer().append(sAlter).
                            append(" NOT NULL").
                            toString();
                    }
                }
            }

            sAdd = new StringBuffer().append(sAlter).append(";\n").toString();
        }

        if (modifyFields != null && modifyFields.length() > 0) {
            String sAlter = new StringBuffer().append("ALTER TABLE ").append(
                table.getName()).append(" ").toString();

            for (int i = 0; i < table.getFieldsCount(); i++) {
                field = table.getField(i);
                if (("," + modifyFields.toUpperCase() + ",").indexOf("," + field.getName().
                    toUpperCase() + ",") !=
                    -1 || modifyFields.equals("*")) {
                    if (!sAlter.endsWith(" ")) {
                        sAlter = new StringBuffer().append(sAlter).append(",").
                            toString();
                    }
                    sAlter = new StringBuffer().append(sAlter).append("MODIFY ").
                        append(field.getName()).append(" ").append(
                        getFieldTypeSQL(field)).toString();
                    if (!field.getAllowNull()) {
                        sAlter = new StringBuffer().append(sAlter).append(
                            " NOT NULL").toString();
                    }
                }
            }
            sModify = new StringBuffer().append(sAlter).append(";\n").toString();
        }

        if (dropFields != null && dropFields.length() > 0) {
            String sAlter = new StringBuffer().append("ALTER TABLE ").append(
                table.getName()).append(" ").toString();

            for (int i = 0; i < table.getFieldsCount(); i++) {
                field = table.getField(i);
                if (("," + dropFields.toUpperCase() + ",").indexOf("," + field.getName().
                    toUpperCase() + ",") !=
                    -1 || dropFields.equals("*")) {
                    if (!sAlter.endsWith(" ")) {
                        sAlter = new StringBuffer().append(sAlter).append(",").
                            toString();
                    }
                    sAlter = new StringBuffer().append(sAlter).append("drop ").
                        append(field.getName()).toString();
                }
            }
            sDrop = new StringBuffer().append(sAlter).append(";\n").toString();
        }
        return new StringBuffer().append(sAdd).append(sModify).append(
            sDrop).toString();
    }

    /**
     * 返回对应于此域的SQL类型描述
     */
    public String getFieldTypeSQL(Field field) {
        String s = "";
        switch (field.getType()) {
            case 0:
                if (field.
                    getLength() > 10) {
                    s = new StringBuffer().
                        append(s).append(" bigint").toString();
                }
                else {
                    s = new StringBuffer().
                        append(s).append(" integer").toString();
                }
                break;
            case 9:
                s = new StringBuffer().
                    append(s).append(" bigint").toString();
                break;
            case 1:
                if (sVersion.equals("")) {
                    s = new StringBuffer().append(s).
                        append("varchar(").
                        append(field.getLength() > 255 ? 255 : field.getLength()).append(")").
                        toString();
                }
                else {
                    s = new StringBuffer().append(s).append("varchar(").
                        append(field.getLength()).append(")").toString();
                }
                break;
            case 5:
                s = new StringBuffer().append(s).append("longtext").toString();
                break;
            case 6:
                s = new StringBuffer().append(s).append("longtext").toString();
                break;
            case 4:
                s = new StringBuffer().append(s).append("double(").
                    append(field.getLength()).
                    append(",").
                    append(field.getLength2()).
                    append(")").
                    toString();
                break;
            case 7:
                s = new StringBuffer().append(s).append("tinyint").toString();
                break;
            case 2:
                s = new StringBuffer().append(s).append("date").toString();
                break;
            case 3:
                s = new StringBuffer().append(s).append("datetime").toString();
                break;
        }
        return s;
    }

    /**
     * SELECT NOW();
     * SELECT DATE_FORMAT(NOW(),'%Y-%m-%d %H:%i:%s');
     * SELECT HOUR(NOW());
     */
    public String getDatePart(String date, int part) {
        String datePart[] = {
            "second", "minute", "hour", "day", "month", "year", "dayofweek"};
        return new StringBuffer().append(datePart[part - 1]).append("(")
            .append(date).append(")")
            .toString();
    };

    /**
     * 去除左边的空格
     * @return String
     */
    public String ltrim(String value) {
        return new StringBuffer().append("trim(leading from ").append(value).
            append(")").toString();
    }

    /**
     * 去除右边的空格
     * @return String
     */
    public String rtrim(String value) {
        return new StringBuffer().append("trim(trailing from ").append(value).
            append(")").toString();
    }

    /**
     * 去除两边的空格
     * @return String
     */
    public String trim(String value) {
        return new StringBuffer().append("trim(").append(value).append(")").
            toString();
    }

    /**
     * 转换为double类型
     * @param value String
     * @return String
     */
    public String toDouble(String value) {
        return new StringBuffer().append("cast(").append(value).
            append(" as DOUBLE)").toString(); //double
    }

    /**
     * 把一条 select ... from ... where ... 语句改写为MySQL的多表update语句：
     * from与where之间的部分作为update的表连接部分，
     * select与from之间的各个值依次赋给fieldList中的字段（字段前加表别名），
     * where及其后面的部分原样保留。
     */
    public String updateFrom(String tableRef, String fieldList, String sql) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        //为了要找到正确的where语句开始位置，所以必须要，
        //没有的话，就需要自己添加一个where条件语句
        int fromPos = sql.toLowerCase().replace('\n', ' ').indexOf(" from ");
        int wherePos = sql.toLowerCase().replace('\n', ' ').indexOf(" where ");
        buffer.append(sql.substring(fromPos + 6, wherePos)); //追加from与where之间的部分
        String[] fields = StringUtil.split(fieldList, ",");
        //取出select与from之间的值列表，只按不在括号和单引号内的逗号分割
        char[] args = sql.substring(6, fromPos).toCharArray();
        Vector vFields = new Vector();
        StringBuffer field = new StringBuffer();
        //括号的层数
        int bcount = 0;
        //是否在单引号字符串内
        boolean isStart = false;
        for (int i = 0; i < args.length; i++) {
            char c = args[i];
            if (c == '\'') {
                isStart = (!isStart); //只要再次出现一次单引号，就变换状态。
            }
            if (isStart == false && '(' == c) {
                bcount++;
            }
            if (isStart == false && ')' == c) {
                bcount--;
            }
            if (isStart == false && 0 == bcount && ',' == c) {
                vFields.add(field.toString());
                field.setLength(0); //重设为初始值
                continue;
            }
            field.append(c);
        }
        //加入最后一个值
        if (field.length() > 0) {
            vFields.add(field.toString());
        }

        String[] tmpFields = new String[vFields.size()];
        vFields.toArray(tmpFields);
        //取出表别名，没有的话就用全表名
        int indexBlank = tableRef.indexOf(32);
        String tableKey = (indexBlank == -1) ? tableRef :
            tableRef.substring(indexBlank + 1);

        //整理语句。
        buffer.append(" set ");
        for (int i = 0; i < fields.length && i < tmpFields.length; i++) {
            buffer.append( (i == 0) ? "" : ",");
            buffer.append(new StringBuffer().append(tableKey).append(".").
                          append(fields[i]).
                          append("=").
                          append(tmpFields[i]).toString());
        }
        //追加where后面的部分
        buffer.append(sql.substring(wherePos));
        return buffer.toString();
    }

}
